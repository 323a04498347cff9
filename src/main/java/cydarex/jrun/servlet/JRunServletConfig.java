package cydarex.jrun.servlet;

import cydarex.jrun.ServiceConfig;
import cydarex.jrun.WorkerThread;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.WebAppUtil;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

/**
 * Container for config objects for servlets.
 *
 */
public class JRunServletConfig extends ServiceConfig
{
	/** time the servlet was loaded */
	private long loadTime;
    private long reqTime;

	public JRunServletConfig(String servletName, JRunSE engine,
		ServletConfig webapp_servlet_conf)
	{
		super (engine, servletName, null);
		// loadTime is stamped when this config is built; reqTime starts at 0 until setReqTime is
		// called.
		loadTime = WorkerThread.currentTimeMillis();
		reqTime = 0;

		setServletContext(engine);
		setServletName(servletName);

		// init params prefixed with the servlet name, keyed on
		// servletName.class being present
		String tempName = servletName + ".class";

		if (webapp_servlet_conf.getInitParameter(tempName) != null)
		{
			Enumeration listEnum =
				webapp_servlet_conf.getInitParameterNames();
			tempName = servletName + ".";

			while (listEnum.hasMoreElements())
			{
				String paramName = (String)listEnum.nextElement();
				if (paramName.startsWith(tempName)) {
					String paramValue =
						webapp_servlet_conf.getInitParameter(paramName);
					int index = tempName.length();
					// The prefix is stripped, so for "foo" the parameter "foo.debug" is stored as
					// "debug". Note that "foo.class" itself is copied as "class".
					put(paramName.substring(index), paramValue);
				}
			}
		}
		else
		{
			// otherwise use the init-param entries of the web app's servlet properties
			OrderedProperties props = WebAppUtil.getServletProperties(
				engine.webProps, servletName);

			if ( props != null )
			{
				Enumeration listEnum = props.keys();
				String paramPrefix = "init-param.";

				while (listEnum.hasMoreElements())
				{
					String paramName = (String)listEnum.nextElement();
					if (paramName.startsWith(paramPrefix)) {
						String paramValue = props.getProperty(paramName);
						paramName = paramName.substring(paramPrefix.length());
						put(paramName, paramValue);
					}
				}
			}
		}
	}

	/**
	* Get the time this servlet was loaded
	* @return long load time in msec
	*/
	protected long getLoadTime()
	{
		return loadTime;
	}

	protected void setReqTime(long l) {
		reqTime = l;
	}

	protected long getReqTime() {
		return reqTime;
	}
}
