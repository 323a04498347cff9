package cydarex.jrun.debug;

import javax.servlet.ServletResponse;

/*
 * Scope for accessing headers associated with response.
 * 
 */
class ResponseScope extends GenericScope {

    ServletResponse response;

    /**
     * Set by ServletFrame.init; loadScopeData reads nothing from it.
     */
    void init(ServletResponse response) {
        this.response = response;
    }

    protected void loadScopeData() {
        // not implemented.
    }
}
