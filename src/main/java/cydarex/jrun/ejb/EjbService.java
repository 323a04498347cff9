/*
 * Starts an Ejipt EJB container inside the server and publishes its UserTransaction for
 * components. init requires a jrun.License service, then prepares Ejipt, creates an EjbServer or
 * the class named by the ejipt.classname parameter, starts and exports it, and gives its stub
 * loader to JRunSE. It next fetches UserTransaction through the Ejipt context factory and rebinds
 * it as java:comp/UserTransaction through the JRun factory. destroy unexports and stops whatever
 * container init created.
 */
package cydarex.jrun.ejb;

import cydarex.ejipt.Ejipt;
import cydarex.jrun.GenericService;
import cydarex.jrun.License;
import cydarex.jrun.ServletService;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.servlet.JRunSE;
import cydarex.jrun.util.RB;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;

/**
 * EjbService acts as a wrapper class that instantiates and starts the Ejipt
 * container.
 * 
 */
public class EjbService extends ServletService {
    /**
     * Init parameter naming an Ejipt subclass to create instead of EjbServer; Class.newInstance
     * needs it to have an accessible no-argument constructor.
     */
    public static final String EJIPT_IMPL = "ejipt.classname";

    private Ejipt container;

    // Cached class used to look up the license error message.
	static Class networkServiceClass;

    public void init() throws Exception {
	super.init();

	try {
	    String containerClassname = getInitParameter(EJIPT_IMPL);        
    

        License license = (License) (findService("jrun.License"));
        // A missing license fails init with the localized NoLicense message, looked up against the
        // cached NetworkService class.
        if(license == null)
            throw new Exception(RB.getString(
                (networkServiceClass == null) ? (networkServiceClass = loadClass("cydarex.jrun.NetworkService")) : networkServiceClass,
                "NetworkService.NoLicense"));
		else if(((license instanceof JRun30License)) && (((JRun30License)license).getEditionCode() != "JR300E"))
		{
            if(getLogger().isWarningEnabled())
                getLogger().logWarning(RB.getString(this, "EjbService.NotEnterpriseKey"));
            // Returning here leaves container null, so no container runs and destroy has nothing
            // to stop.
            return;
        }

	    Ejipt.prepareEnvironment(true);
	    Ejipt.prepareProperties(null);

	    if (containerClassname == null) {
		// EjbServer copies g_logger into its instance field during construction, so it must be set
		// before new EjbServer().
		EjbServer.g_logger = getLogger();
		container = new EjbServer();
	    }
	    else {
		Class containerClass = Class.forName(containerClassname);
		container = (Ejipt) containerClass.newInstance();
	    }
	    container.start();
	    container.export(0);
	    
	    JRunSE.setServerClassLoader(container.getStubLoader());
            
	}
	catch (Exception e) {
	    // Any startup failure is printed and rethrown as a ServletException, so init fails.
	    e.printStackTrace();
	    throw new ServletException(e);
	}

	try {
	    Hashtable rt = new Properties();
	    rt.put(Context.INITIAL_CONTEXT_FACTORY, 
		   "cydarex.ejipt.ContextFactory");
	    rt.put(Context.PROVIDER_URL,"ejipt://"
		   + System.getProperty("ejipt.classServer.host") + ":"
		   + System.getProperty("ejipt.classServer.port"));
	    Context	iCtx = new InitialContext(rt);
	    Object	utxObj = iCtx.lookup("javax.transaction.UserTransaction");
	    iCtx.close();

	    rt.put(Context.INITIAL_CONTEXT_FACTORY, 
		   "cydarex.jrun.ContextFactory");
	    iCtx = new InitialContext(rt);
	    iCtx.bind("java:comp/UserTransaction", utxObj);
	    getLogger().logInfo(RB.getString(this,"EjbService.info.bindok"));
	    iCtx.close();
	}
	catch(Exception e) {
	    e.printStackTrace();
	    // A lookup or bind failure only warns; the container started above keeps running.
	    getLogger().logWarning(RB.getString(this,"EjbService.warning.bindexception", e.getMessage()), e );
	}
    }

    public void destroy() {
	super.destroy();

	    try{
		if(container != null) {
		    container.unexport();
		    container.stop();
		}   
	    }catch (Exception ex)
	    {   
	    	ex.printStackTrace();
	    }
	    finally {  
		    container = null;  
	    }      
    }

    public String getServletInfo() {
        return RB.getString(this,"EjbService.name");
    }

    static Class loadClass( String name )
    {
        try {
            return Class.forName( name );
        } catch(ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
              
        }    
    }
 
}
