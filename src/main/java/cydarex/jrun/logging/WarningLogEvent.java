/*
 * Log event for the warning level, identified by the string "warning".
 */
package cydarex.jrun.logging;

public class WarningLogEvent extends LogEvent
{
	public WarningLogEvent(String msg)
	{
		super(msg);
	}

	public WarningLogEvent(String msg, Throwable t)
	{
		super(msg, t);
	}

	public String getIdentifier()
	{
		return "warning";
	}
}
