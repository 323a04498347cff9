package cydarex.jrun.jndi;

import cydarex.jrun.ServletService;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 *	JNDIService installs the JRun context factory as the default initial
 *	context factory of the VM and creates an initial context.
 */
public class JNDIService extends ServletService {

	static Class contextFactoryClass;

	public void init() throws Exception {
		super.init();

		Properties properties = System.getProperties();
		// The factory class is loaded once per class loader and then reused across init calls.
		if ( contextFactoryClass == null ) {
			contextFactoryClass = loadClass("cydarex.jrun.ContextFactory");
		}
		// Changes the system properties, so every InitialContext created later in this VM without
		// its own environment uses the JRun factory.
		properties.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClass.getName());
		InitialContext jndi = new InitialContext();
	}

	public void destroy() {
		super.destroy();
	}

	public String getServletInfo() {
		return "JNDI Service";
	}

	/**
	 * Turns a missing class into an Error, so init fails with NoClassDefFoundError and no checked
	 * exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
