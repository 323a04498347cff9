package cydarex.jrun;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * An abstract base class for implementing servlet services.
  *
  * @see	GenericService
  */
public abstract class ServletService extends GenericService
	implements ServletConfig, Servlet
{
	protected ServletConfig servletConfig;
	private Logger logger;

	static public final String SERVICE_PREFIX = "cydarex.jrun.service.";

	public ServletService() {
	}

	public void init(ServletConfig config) throws ServletException {
		servletConfig = config;
		try {
			// The adapter exposes this service as a ServiceContext, so init(ServiceContext) runs
			// with the servlet's own configuration; any failure is rethrown as a ServletException.
			init(new ServletConfigAdapter(config, this));
                }
                catch (Exception e) {
                        throw new ServletException(e);
                }
	}

	public void init(ServiceContext ctx) throws Exception {
		super.init(ctx);

                // Runs after super.init, so the parameter can come from the servlet config or,
                // failing that, from the servlet context.
                String loggerName = getInitParameter("logger.name");
                if (loggerName == null)
                        loggerName = getServiceName();
                // Falls back first to a registered "jrun.Logger" service and then to a
                // DefaultLogger, so logger is never null once init has run.
                logger = LogManager.getLogger(loggerName);
                if (logger == null) {
                        logger = (Logger)findService("jrun.Logger");
                        if (logger == null)
                                logger = new DefaultLogger();
                }

                // Listing the parameters costs an enumeration, so it is only done when debug
                // output is on.
                if (logger.isDebugEnabled()) {
                        logger.logDebug("init parameters:");

                        Enumeration e = ctx.getInitParameterNames();
                        while (e.hasMoreElements()) {
                                String name = (String)e.nextElement();
                                String value = ctx.getInitParameter(name);
                                logger.logDebug(name + "=" + value);
                        }
                }

		// Subclasses override the no-argument init; by then the logger and the service context are
		// ready.
		init();
	}

	public void init() throws Exception {
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public ServletContext getServletContext() {
		return servletConfig.getServletContext();
	}

	public String getServletName() {
		return getServiceName();
	}

	/**
	 * A servlet parameter shadows a context parameter of the same name; only a null value falls
	 * through.
	 */
	public String getInitParameter(String name) {
		String value = servletConfig.getInitParameter(name);
		if (value == null)
			value = getServletContext().getInitParameter(name);
		return value;
	}

	/**
	 * Convenience method to get an integer initialization parameter.
	 *
	 * @param name The parameter name to look up.
	 * @param defaultValue The default to use if the parameter is not
	 *	specified.
	 *
	 * @return The value of the specified parameter, or the specified
	 *	defaultValue if the parameter is not defined, or cannot be
	 *	converted to an integer.
	 *
	 */
	public int getIntegerParameter(String name, int defaultValue) {
		String val = getInitParameter(name);
		if (val != null) {
			try {
				// Surrounding whitespace is ignored, so " 42 " gives 42; NumberFormatException is
				// an IllegalArgumentException and gives the default.
				return Integer.parseInt(val.trim());
			}
			catch (IllegalArgumentException e) {
				if (getLogger().isDebugEnabled()) {
					getLogger().logDebug(
						RB.getString(this, "Service.InvalidValue", name,
							String.valueOf(defaultValue)));
				}	
			}
		}
		else
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(
					RB.getString(this, "Service.NoParameter", name,
						String.valueOf(defaultValue)));
			}
		return defaultValue;
	}	
	
	/**
	 * Convenience method to get an String initialization parameter.
	 *
	 * @param name The parameter name to look up.
	 * @param defaultValue The default to use if the parameter is not
	 *	specified.
	 *
	 * @return The value of the specified parameter, or
	 *	defaultValue if the parameter is not defined.
	 *
	 */
	public String getStringParameter(String name, String defaultValue) {
		String val = getInitParameter(name);
		if (val == null) {
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(
					RB.getString(this, "Service.NoParameter", name, defaultValue));
			}	
			return defaultValue;
		}
		else {
			return val;
		}
	}
	
	/**
	 * Convenience method to get a boolean initialization parameter.
	 *
	 * @param name The parameter name to look up.
	 * @param defaultValue The default to use if the parameter is not
	 *	specified.
	 *
	 * @return The value of the specified parameter, or the specified
	 *	defaultValue if the parameter is not defined.
	 *
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue) {
		String val = getInitParameter(name);
		if (val != null) {
			try {
				// Boolean.valueOf never throws on a string: anything other than "true" in any case
				// gives false, so the default is used only for a missing parameter.
				return Boolean.valueOf(val.trim()).booleanValue();
			}
			catch (IllegalArgumentException e) {
				if (getLogger().isDebugEnabled()) {
					getLogger().logDebug(
						RB.getString(this, "Service.InvalidValue", name,
							String.valueOf(defaultValue)));
				}	
			}
		}
		else
			if (getLogger().isDebugEnabled()) {
				getLogger().logDebug(
					RB.getString(this, "Service.NoParameter", name,
						String.valueOf(defaultValue)));
			}
		return defaultValue;
	}	
	
	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	public abstract String getServletInfo();

	public void service(ServletRequest request, ServletResponse response) 
		throws IOException, ServletException 
	{
		// Non-HTTP requests fail here with a ClassCastException.
		service((HttpServletRequest)request, (HttpServletResponse)response);
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
	}
}
