/*
 * Carries metric properties as a log event; its variables merge them into the base event's
 * variables, and a custom format set on it can replace the message when a listener uses the
 * default format.
 */
package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.util.Enumeration;
import java.util.Properties;

public class MetricsLogEvent extends LogEvent
{
	Properties props;
	String format;

	public MetricsLogEvent(Properties props)
	{
		super("");
		this.props = props;
	}

	public String getIdentifier()
	{
		return "metrics";
	}

	public Properties getVariables()
	{
		Properties vars = super.getVariables();

		// With no base variables the metric properties object itself is returned, so callers who
		// change it change this event's data.
		if (vars == null)
			vars = props;

		else
		{
			if (props != null)
			{
				Enumeration e = props.keys();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					// Metric values overwrite any base variable with the same key.
					vars.put(key, props.get(key));
				}
			}

		}

		return vars;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public String format(String formatLine)
	{
		// Only a listener using the service-wide default format triggers expansion; any other
		// listener format ignores the custom format.
		if (formatLine.equals(LoggingService.getDefaultLogEventFormat()) && format != null)
		{
			this.msg = PropertiesUtil.expandDynamicVariables(format, getTimestamp(), getVariables());
		}

		return super.format(formatLine);
	}
}
