package cydarex.jrun.debug;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
 * Scope for session data in user application.
 */
class SessionScope extends GenericScope {

    HttpServletRequest request;

    void init(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Passing false means inspecting the scope never creates a session. Without a session the
     * scope stays empty.
     */
    protected void loadScopeData() {
        // Get the session. This might return null, which indicates that
        // a session is not active.
        HttpSession session = request.getSession(false);
        if ( session == null )
            return;

        // Get the list of named data members in this session.
        String[] valueNames = session.getValueNames();
        if ( valueNames == null )
            return;

        // Iterate over the names and resolve the named data values.
        for(int i=0; i<valueNames.length; i++) {
            String name = valueNames[i];
            // Null values show as "<null>" through bindName.
            super.bindName(name, session.getValue(name));
        }
    }
}
