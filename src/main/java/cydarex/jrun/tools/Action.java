/*
 * Pairs an action code taken from the command line (deploy, redeploy or remove) with the
 * application resource it applies to; EarDeploy.deploy queues these in command-line order.
 */
package cydarex.jrun.tools;

import cydarex.jrun.ResourceContainer;

class Action {

    private int action;
    private ResourceContainer ear;
    
    public Action(int action, ResourceContainer ear)
    {
        this.action = action;
        this.ear = ear;
    }

    public int getAction()
    {
        return action;
    }
    public ResourceContainer getEAR()
    {
        return ear;
    }

}
