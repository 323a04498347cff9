package cydarex.jrun;

import cydarex.jrun.logging.GroupLogger;
import cydarex.jrun.logging.LogDelegate;
import cydarex.jrun.logging.LogEventListener;
import cydarex.jrun.logging.NamedLogger;
import cydarex.jrun.logging.NamedLoggerEntry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A helper class to help in routing log messages to the correct
 * <code>Logger</code> object.
 *
 */
public class LogManager
{
    static ServletService service = null;
    static Logger defaultLogger =  new DefaultLogger();
    static Hashtable groups = new Hashtable(); /* GroupLogger */
    static Hashtable loggers = new Hashtable(); /* NamedLoggerEntry */

	/*
	 * Getting a named logger means first searching for a NamedLoggerEntry with
	 * that name. If one is found, return a NamedLogger. Otherwise return a
	 * LogDelegate wrapping the logger currently returned by getLogger().
	 */
	static public Logger getLogger(String path)
	{
		// A null path falls back to the unnamed logger.
		if (path == null) return getLogger();

		boolean found = false;
		// Scans every entry by its name, because the table keys are "group$path" and cannot be
		// looked up by path alone. Linear in the number of named loggers.
		for(Enumeration e = LogManager.loggers.elements(); e.hasMoreElements(); )
		{
			NamedLoggerEntry logEntry = (NamedLoggerEntry) e.nextElement();
			if (logEntry.getName().equals(path))
			{ 
				found = true;
				break;
			}
		}

		Logger logger;
		if (found == true) logger = new NamedLogger(path, loggers, groups);
		else
		{
			// Wraps whichever logger is current at this moment; a later setService or
			// setDefaultLogger does not affect delegates already handed out.
			Logger defaultLogger = LogManager.getLogger();
			logger = new LogDelegate(defaultLogger, path);
		}
		
		return logger;
	}

	static public Logger getLogger()
	{
		Logger logger = null;
		// The servlet service's logger wins when it is set and not null; otherwise the static
		// default is used.
		if (LogManager.service != null) logger = LogManager.service.getLogger();
		if (logger == null) logger = LogManager.defaultLogger;
		return logger;
	}


	static public void setDefaultLogger(Logger logger) 
	{
		LogManager.defaultLogger = logger;
	}

	static public void setService(ServletService service) 
	{
		LogManager.service = service;
	}

	static public void addLogEventListener(String group, LogEventListener listener)
	{
		if (group == null) return;

		// Groups are created lazily when their first listener is added; this check-then-put is not
		// atomic across threads.
		GroupLogger logger = (GroupLogger) LogManager.groups.get(group);
		if (logger == null) 
		{
			logger = new GroupLogger();
			LogManager.groups.put(group, logger);
		}

		logger.addLogEventListener(listener);
	}

	static public void removeLogEventListener(String group, LogEventListener listener)
	{
		if (group == null) return;

		GroupLogger logger = (GroupLogger) LogManager.groups.get(group);
		if (logger == null) return;

		logger.removeLogEventListener(listener);
	}

	static public void removeGroup(String group) 
	{
		if (group == null) return;

		// Remove it from groups structure
		LogManager.groups.remove(group);

		// Remove any named loggers with the specified group name
		Enumeration entries = LogManager.loggers.keys();
		// Removing from the Hashtable while iterating its keys enumeration; the null check skips
		// keys that are already gone.
		while(entries.hasMoreElements())
		{
			String name = (String) entries.nextElement();
			NamedLoggerEntry entry = 
				(NamedLoggerEntry) LogManager.loggers.get(name);
			if (entry == null) continue;

			if (entry.getGroupName().equals(group)) 
			{
				LogManager.loggers.remove(name);
			}
		}
	}

	static public Enumeration getGroupNames()
	{
		return LogManager.groups.keys();
	}


	/**
	 * Check if the named group exists.
	 * <p>
	 * @param group The name of a group.
	 * @return true if the specified group exists
	 */
	static public boolean isGroup(String group) 
	{
		boolean isGroup = false;

		// A null group throws NullPointerException, since Hashtable rejects null keys.
		if (LogManager.groups.get(group) != null) 
		{
			isGroup = true;
		}
			
		return isGroup;
	}

	static public Enumeration getLoggerNames()
	{
		return LogManager.loggers.keys();
	}

	static public void addNamedLogger(String group, String pathName, String toName)
	{
		if (group == null || pathName == null) return;

		// Reusing a group and path replaces the earlier entry, because the key is built from those
		// two alone.
		NamedLoggerEntry entry = new NamedLoggerEntry(group, pathName, toName);
		LogManager.loggers.put(getNamedKey(group, pathName), entry);
	}

	static public void removeNamedLogger(String group, String pathName)
	{
		if (group == null || pathName == null) return;

		LogManager.loggers.remove(getNamedKey(group, pathName));
	}

	protected static String getNamedKey(String group, String pathName)
	{
		// Example: group "web" and path "/app" give the key "web$/app". A "$" inside either part
		// can make two different pairs collide.
		return new StringBuffer().append(group).append("$").append(pathName).toString();
	}
}
