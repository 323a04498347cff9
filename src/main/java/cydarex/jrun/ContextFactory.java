package cydarex.jrun;

import cydarex.jrun.jndi.LocalContext;
import cydarex.jrun.util.RB;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * ContextFactory is used by the javax.naming.InitialContext to obtain
 * a Context. Every call returns the same shared {@link LocalContext}.
 * <p>
 * @see LocalContext
 */
public final class ContextFactory implements InitialContextFactory
{
	/**
	 * The default context that is returned every time a Context is returned.
	 */
	private static Context DEFAULT_CONTEXT = null;

	/**
	 * The Context returned when the no-args form of getInitialContext is
	 * called. It is set to DEFAULT_CONTEXT on first use.
	 */
	private static Context INITIAL_CONTEXT = null;

	/**
	 * Resource bundle.
	 */
	private static RB rb = new RB("cydarex/jrun/resource");

	/**
	 * If LocalContext construction fails the trace is printed and DEFAULT_CONTEXT stays null, so
	 * the synchronized block in getInitialContext would then throw NullPointerException.
	 */
	static 
	{
		try 
		{
			DEFAULT_CONTEXT = new LocalContext(new Properties());
		}
		catch(Throwable t) 
		{
			t.printStackTrace();
		}
	}

	/**
	 * Called by javax.naming.InitialContext when this class is configured as
	 * the initial context factory.
	 * @param env The Context properties passed in. Ignored.
	 * @return A Context. Always returns the value of DEFAULT_CONTEXT.
	 */
	public Context getInitialContext(Hashtable env) throws NamingException
	{
		// The environment is ignored, so every InitialContext shares one context whatever
		// properties it was given.
		return getInitialContext();
	}

	/**
	 * Return the shared {@link LocalContext} configured with no properties.
	 * <p>
	 * @return A Context. Always returns the value of DEFAULT_CONTEXT.
	 * @see LocalContext
	 */
	public static Context getInitialContext() throws NamingException
	{
		// Double-checked assignment locked on DEFAULT_CONTEXT; INITIAL_CONTEXT can only ever
		// become DEFAULT_CONTEXT, so the result is the same whichever thread wins.
		if (INITIAL_CONTEXT == null) 
		{
			synchronized(DEFAULT_CONTEXT) 
			{
				if (INITIAL_CONTEXT == null)
				{
					INITIAL_CONTEXT = DEFAULT_CONTEXT;
				}
			}
		}
	
		return INITIAL_CONTEXT;
	}

} // class
