/*
 * Stand-in for outside code that no package registry serves: the EJB deployment tool of the
 * container (cydarex.ejipt.tools.Deploy) that tools/EarDeploy calls after extracting an EJB jar
 * and listing it in ejipt.ejbJars of deploy/deploy.properties.
 */
package cydarex.ejipt.tools;

/**
 * The container is a stand-in that runs no beans, so deploying only says so.
 */
public class Deploy {
    public void deployJars() {
        System.err.println("The server has no EJB container: the jars listed in ejipt.ejbJars are copied to the deploy directory but not deployed.");
    }

    public void redeployJars() {
        System.err.println("The server has no EJB container: the jars in ejipt.ejbJars are not redeployed.");
    }
}
