/*
 * Routes the Ejipt container's log calls to a Logger; each method goes through getLogger, which
 * uses the static g_logger when the instance field is null.
 */
package cydarex.jrun.ejb;

import cydarex.ejipt.Ejipt;
import cydarex.jrun.Logger;

class EjbServer extends Ejipt {

    static Logger g_logger;

    /**
     * Captures g_logger at construction, so set g_logger first.
     */
    Logger logger = g_logger;

    EjbServer() throws Exception{
	super(true);
    }

    public void logMessage(String msg) {
	getLogger().logInfo(msg);
    }

    public void logWarning(String msg) {
	getLogger().logWarning(msg);
    }

    public void logException(Exception e) {
	getLogger().logError(e.getMessage(), e);
    }

    public void logException(String msg, Exception e) {
	getLogger().logError(msg,e);
    }

    public void logError(String msg) {
	getLogger().logError(msg);
    }

    Logger getLogger()
    {
	if( logger == null)
	    return g_logger;

	return logger;
    }
}
