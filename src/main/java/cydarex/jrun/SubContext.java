package cydarex.jrun;

import java.util.Enumeration;
import java.util.Properties;

/**
 * This is a wrapper around a ServiceContext that 
 * allows a service to create named subservices.
 */
public class SubContext extends Properties implements ServiceContext {

	private String name;
	private ServiceContext parent;

	public SubContext(String name, ServiceContext parent) {
		this.name = name;
		this.parent = parent;

		// A context named "db" takes "db.url" from the parent as "url"; the parent keys are read
		// once, at construction.
		String prefix = name.concat(".");
		Enumeration en = parent.getInitParameterNames();

		int plen = prefix.length();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			if (key.startsWith(prefix)) {
				// keep the parameter under its name without the prefix
				put(key.substring(plen), 
					parent.getInitParameter(key));
			}
		}
	}

    	/**
    	 * Services are shared with the parent, not scoped to this context.
    	 */
    	public void registerService(String name, Object service) {
		parent.registerService(name, service);
	}

	public Object findService(String name) {
		return parent.findService(name);
	}

	public String getInitParameter(String name) {
		// Local keys win; any other name is still looked up in the parent, though
		// getInitParameterNames lists only the local keys.
		String value = getProperty(name);
		if (value == null)
			value = parent.getInitParameter(name);
		return value;
	}

	public Enumeration getInitParameterNames() {
		return keys();
	}

	public String getServiceName() {
		return name;
	}
}
