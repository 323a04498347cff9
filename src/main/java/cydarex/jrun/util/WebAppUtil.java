/*
 * Parses a web application deployment descriptor with SAX into a tree of DocumentElement nodes,
 * then flattens that tree into dotted property keys written into the caller's OrderedProperties.
 * The same props object is both input and output: the parse step reads its tag mapping from the
 * "webapp.dtd-mapping" children of props, and toProps then adds keys such as
 * "web-app.servlet.<name>.servlet-class" to it. toProps walks the tree recursively, giving known
 * children of web-app tailored keys and building generic keys from tag paths for everything else.
 * The getter methods read groups of those keys back, and getServletNames orders servlets by their
 * load-on-startup values. A static counter is shared by every call for naming unnamed web
 * resources.
 */
package cydarex.jrun.util;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

public class WebAppUtil
{

	// PUBLIC STATIC FUNCTIONS

	public static Vector[] deploymentDescriptorToProperties(
		String location, OrderedProperties props) throws Exception
	{
		// The string is handed to InputSource as its system ID, so it must be a URI the parser can
		// resolve, not the document text itself.
		return deploymentDescriptorToProperties(new InputSource(location), props);
	}

	public static Vector[] deploymentDescriptorToProperties(
		InputStream stream, OrderedProperties props) throws Exception
	{
		return deploymentDescriptorToProperties(new InputSource(stream), props);
	}

	public static Vector[] deploymentDescriptorToProperties(
		Reader reader, OrderedProperties props) throws Exception
	{
		return deploymentDescriptorToProperties(new InputSource(reader), props);
	}

	/**
	 * All three public overloads end here, differing only in how the InputSource is built.
	 */
	protected static Vector[] deploymentDescriptorToProperties(
		InputSource source, OrderedProperties props) throws Exception
	{
		// The SAXReader is configured from the mapping subset of the same props that will receive
		// the flattened descriptor.
		OrderedProperties XMLprops = PropertiesUtil.getChildren(props, "webapp.dtd-mapping");
		SAXReader reader = new SAXReader(XMLprops);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		// The SAX1 Parser is used directly, so the reader must act as document handler, error
		// handler and entity resolver at once.
		Parser XMLparser = parser.getParser();
		XMLparser.setDocumentHandler(reader);
		XMLparser.setErrorHandler(reader);
		XMLparser.setEntityResolver(reader);
		XMLparser.parse(source);
		// The first element collected by the reader is taken as the web-app root; if it collected
		// none, elementAt(0) throws ArrayIndexOutOfBoundsException.
		DocumentElement webAppElement = (DocumentElement)reader.getElements().elementAt(0);
		// Starting with an empty parent makes the root tag, normally "web-app", the first key
		// segment with no leading dot.
		new WebAppUtil().toProps(props, "", webAppElement);
		// The caller reads warnings from index 0 and errors from index 1.
		Vector[] warningsErrors = new Vector[2];
		warningsErrors[0] = reader.getWarnings();
		warningsErrors[1] = reader.getErrors();
		return warningsErrors;
	}

	/**
	 * Servlet names are recovered from keys written by toProps, e.g.
	 * "web-app.servlet.Foo.servlet-class" gives "Foo". The Hashtable keeps each name once even if
	 * both a class and a JSP key exist.
	 */
	public static java.util.Vector getServletNames(OrderedProperties props)
	{
		String base = "web-app.servlet.";
		String classString = ".servlet-class";
		String jspString = ".jsp-file";
		Hashtable servletNames = new Hashtable();
		Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.startsWith(base)) {
				String singleServ = key.substring(base.length());
				String servName = null;
				if (singleServ.endsWith(classString))
					servName = singleServ.substring(0, singleServ.length() - classString.length());
				else if (singleServ.endsWith(jspString))
					servName = singleServ.substring(0, singleServ.length() - jspString.length());
				if (servName != null) {
					String onStartupKey = base + servName + ".load-on-startup";
					// A missing load-on-startup key becomes the empty string, which the ordering
					// loop treats as unprioritized.
					String onStartup = props.getProperty(onStartupKey);
					if (onStartup == null)
						onStartup = "";
					servletNames.put(servName, onStartup);
				}
			}
		}
		// Builds the result by insertion: entries with an empty value are appended, positive
		// values go before the first entry with a larger value, an empty value or a negative
		// value. With Hashtable order "", 2, 1 the list grows [""], then [2,""], then [1,2,""].
		// The order among equal values follows the Hashtable's iteration order, which is
		// unspecified.
		Vector orderedServletNames = new Vector();
		keys = servletNames.keys();
		while (keys.hasMoreElements()) {
			String thisServletName = (String)keys.nextElement();
			String thisOnStartup = (String)servletNames.get(thisServletName);
			if (thisOnStartup.length() == 0) {
				orderedServletNames.addElement(thisServletName);
				continue;
			}
			// A non-numeric value parses as Integer.MAX_VALUE, so it counts as prioritized but
			// lands after every numeric priority.
			int thisOnStartupOrder = getLoadOnStartup(thisOnStartup);
			int insertionIndex = -1;
			// Zero or negative values leave insertionIndex at -1, so the name is appended at the
			// end.
			if (thisOnStartupOrder > 0) {			// non-positive means no priority
				for (int i = 0; i < orderedServletNames.size(); i++) {
					String testServletName = (String)orderedServletNames.elementAt(i);
					String testOnStartup = (String)servletNames.get(testServletName);
					if (testOnStartup.length() == 0) {
						insertionIndex = i;	// prioritized go before unprioritized
						break;
					} else {
						int testOnStartupOrder = getLoadOnStartup(testOnStartup);
						if (testOnStartupOrder < 0) {
							insertionIndex = i;	// prioritized go before unprioritized
							break;
						} else if (thisOnStartupOrder < testOnStartupOrder) {
							insertionIndex = i;
							break;
						}
					}
				}
			}
			if (insertionIndex >= 0)
				orderedServletNames.insertElementAt(thisServletName, insertionIndex);
			else
				orderedServletNames.addElement(thisServletName);
		}
		return orderedServletNames;
	}

	/**
	 * Any value parseInt rejects, including null or text with spaces, yields Integer.MAX_VALUE
	 * instead of throwing.
	 */
	private static int getLoadOnStartup(String value)
	{
		int result = Integer.MAX_VALUE;
		try {
			result = Integer.parseInt(value);
		} catch(Exception e) {}
		return result;
	}

	public static OrderedProperties getServletProperties(OrderedProperties props,
														 String servletName)
	{
		// Servlet Foo's keys all sit under "web-app.servlet.Foo", as built by toProps.
		return PropertiesUtil.getChildren(props, "web-app.servlet." + servletName);
	}

	public static OrderedProperties getServletInitParams(Properties servletProps)
	{
		// Takes the subset returned by getServletProperties, so the prefix is relative: toProps
		// writes init params as "<servlet base>.init-param.<param-name>".
		return PropertiesUtil.getChildren(servletProps, "init-param");
	}

	public static OrderedProperties getContextParams(OrderedProperties props)
	{
		return PropertiesUtil.getChildren(props, "web-app.context-param");
	}

	public static OrderedProperties getServletMappings(OrderedProperties props)
	{
		// Each mapping was stored with the URL pattern as the key suffix and the servlet name as
		// the value.
		return PropertiesUtil.getChildren(props, "web-app.servlet-mapping");
	}

	public static OrderedProperties getMimeMappings(OrderedProperties props)
	{
		return PropertiesUtil.getChildren(props, "web-app.mime-mapping");
	}


	// PROTECTED DATA
	protected static int webResourceNameCounter = 0;

	// PROTECTED FUNCTIONS
	protected void toProps(OrderedProperties props, String parent, DocumentElement el)
	{
		// parent is the dotted path of the element's ancestors; each branch matches one (parent,
		// tag) pair and writes its own key layout, and any unmatched element falls through to the
		// generic recursion at the end.
		String tag = el.getName();
		if (parent.equals("web-app") && tag.equals("servlet")) {
			DocumentElement servletName = el.getElement("servlet-name");
			if (servletName == null)
				return;
			// servlet-class is preferred; jsp-file is used only when no class is given, and a
			// servlet with neither is skipped.
			DocumentElement servletValue = el.getElement("servlet-class");
			if (servletValue == null) {
				servletValue = el.getElement("jsp-file");
				if (servletValue == null)	// no class or JSP file
					return;
			}
			String servletBase = parent + "." + tag + "." + servletName.getValue();
			// With servlet-name Foo and servlet-class a.B this writes
			// "web-app.servlet.Foo.servlet-class" = "a.B", the key shape getServletNames looks
			// for.
			addProp(props, servletBase, servletValue, true);
			// now add all the init params in this servlet
			Vector initParams = el.getElements("init-param");
			for (int i = 0; i < initParams.size(); i++) {
				DocumentElement curr = (DocumentElement)initParams.elementAt(i);
				DocumentElement name = curr.getElement("param-name");
				DocumentElement value = curr.getElement("param-value");
				// An init-param lacking either its name or its value is dropped.
				if (name == null || value == null)
					continue;
				String currBase = servletBase + "." + curr.getName() + "." + name.getValue();
				addProp(props, currBase, value);
			}
			// The MAX_VALUE default applies only when load-on-startup is present but empty; when
			// absent, no key is written and getServletNames sees "".
			addOptional(props, servletBase, el, "load-on-startup", Integer.toString(Integer.MAX_VALUE));
			addOptional(props, servletBase, el, "display-name");
			addOptional(props, servletBase, el, "description");
			DocumentElement icon = el.getElement("icon");
			// Icon keys land directly under the servlet base, e.g.
			// "web-app.servlet.Foo.small-icon".
			addIcon(props, servletBase, icon);
			Vector roleRefs = el.getElements("security-role-ref");
			for (int i = 0; i < roleRefs.size(); i++) {
				DocumentElement curr = (DocumentElement)roleRefs.elementAt(i);
				// Each role ref writes "<servlet base>.security-role-ref.role.<role-name>" =
				// role-link, while its description shares one key for the whole servlet.
				String currBase = servletBase + "." + curr.getName();
				addOptional(props, currBase, curr, "description");
				DocumentElement roleName = curr.getElement("role-name");
				DocumentElement roleLink = curr.getElement("role-link");
				if (roleName != null && roleLink != null) {
					addProp(props, currBase + ".role." + roleName.getValue(), roleLink);
				}
			}
		} else if (parent.equals("web-app") && tag.equals("icon")) {
			addIcon(props, parent, el);
		} else if (parent.equals("web-app") && tag.equals("display-name")) {
			addProp(props, parent, el, true);
		} else if (parent.equals("web-app") && tag.equals("description")) {
			addProp(props, parent, el, true);
		} else if (parent.equals("web-app") && tag.equals("login-config")) {
			// Form login pages are flattened into the login-config base, e.g.
			// "web-app.login-config.form-login-page".
			String base = parent + "." + tag;
			addOptional(props, base, el, "auth-method");
			addOptional(props, base, el, "realm-name");
			DocumentElement formLoginConfig = el.getElement("form-login-config");
			if (formLoginConfig != null) {
				addOptional(props, base, formLoginConfig, "form-login-page");
				addOptional(props, base, formLoginConfig, "form-error-page");
			}
		} else if (parent.equals("web-app") && tag.equals("security-role")) {
			DocumentElement roleName = el.getElement("role-name");
			if (roleName == null)
				return;
			// The stored value is the description when there is one, otherwise the role name
			// itself.
			String value = roleName.getValue();
			DocumentElement desc = el.getElement("description");
			if (desc != null)
				value = desc.getValue();
			props.put(parent + "." + tag + "." + roleName.getValue(), value);
		} else if (parent.equals("web-app.session-config") && tag.equals("session-timeout")) {
			addProp(props, parent, el, true);
		} else if (parent.equals("web-app") && tag.equals("distributable")) {
			el.setValue("true"); // the tag's presence alone marks the app distributable
			addProp(props, parent, el, true);
		} else if (parent.equals("web-app") && tag.equals("servlet-mapping")) {
			DocumentElement servletName = el.getElement("servlet-name");
			if (servletName == null)
				return;
			DocumentElement pattern = el.getElement("url-pattern");
			if (pattern == null)
				return;
			String base = parent + "." + tag + "." + pattern.getValue();
			addProp(props, base, servletName);
		} else if (parent.equals("web-app") && tag.equals("mime-mapping")) {
			DocumentElement extension = el.getElement("extension");
			if (extension == null)
				return;
			DocumentElement mimeType = el.getElement("mime-type");
			if (mimeType == null)
				return;
			// Keyed by extension, e.g. "web-app.mime-mapping.txt" = "text/plain".
			String base = parent + "." + tag + "." + extension.getValue();
			addProp(props, base, mimeType);
		} else if (parent.equals("web-app") && tag.equals("resource-ref")) {
			DocumentElement resRefName = el.getElement("res-ref-name");
			if (resRefName == null)
				return;
			String resourceBase = parent + "." + tag + "." + resRefName.getValue();
			addOptional(props, resourceBase, el, "description");
			addOptional(props, resourceBase, el, "res-type");
			addOptional(props, resourceBase, el, "res-auth");
		} else if (parent.equals("web-app") && tag.equals("security-constraint")) {
			// Each web-resource-collection gets its own base, but auth-constraint and
			// user-data-constraint are read from the enclosing security-constraint, so they are
			// copied under every collection's base.
			Vector elems = el.getElements("web-resource-collection");
			for (int i = 0; i < elems.size(); i++) {
				DocumentElement webResourceElem = (DocumentElement)elems.elementAt(i);
				DocumentElement webResourceName = webResourceElem.getElement("web-resource-name");
				DocumentElement authConstraintElem = null;
				// Without a web-resource-name the id comes from the static counter, which keeps
				// increasing across all parses, so generated names differ between descriptors.
				String idStr;
				// if the resource name doesn't exist, we just autogenerate a name
				if (webResourceName == null)
					idStr = "JRun-web-resource-name-" + webResourceNameCounter++;
				else
					idStr = webResourceName.getValue();
				String webResourceBase = parent + "." + tag + "." + idStr;
				addOptional(props, webResourceBase, webResourceElem, "description");
				// Multiple url-pattern children are joined with commas, e.g. "/a,/b"; an empty
				// result writes no key.
				String value = valuesToList(webResourceElem.getElements("url-pattern"));
				if (value.length() > 0) {
					props.put(webResourceBase + ".url-pattern-list", value);
				}
				value = valuesToList(webResourceElem.getElements("http-method"));
				if (value.length() > 0) {
					props.put(webResourceBase + ".http-method-list", value);
				}
				authConstraintElem = el.getElement("auth-constraint");
				if (authConstraintElem != null) {
					String authConstraintBase = webResourceBase + "." + authConstraintElem.getName();
					addOptional(props, authConstraintBase, authConstraintElem, "description");
					value = valuesToList(authConstraintElem.getElements("role-name"));
					if (value.length() > 0) {
						props.put(authConstraintBase + ".role-name-list", value);
					}
				}
				DocumentElement userData = el.getElement("user-data-constraint");
				if (userData != null) {
					String userDataBase = webResourceBase + "." + userData.getName();
					addOptional(props, userDataBase, userData, "description");
					addOptional(props, userDataBase, userData, "transport-guarantee");
				}
			}
		} else if (parent.equals("web-app.welcome-file-list") && tag.equals("welcome-file")) {
			// Welcome files accumulate into the single key "web-app.welcome-file-list" as a
			// comma-separated list in document order.
			String prop = props.getProperty(parent);
			if (prop == null) {
				props.put(parent, el.getValue());
			} else {
				props.replaceProperty(parent, prop + "," + el.getValue());
			}
		} else if (parent.equals("web-app") && tag.equals("context-param")) {
			DocumentElement paramName = el.getElement("param-name");
			if (paramName == null)
				return;
			// The value is stored at the bare key and the description at "<key>.description".
			String propName = parent + "." + tag + "." + paramName.getValue();
			DocumentElement paramValue = el.getElement("param-value");
			if (paramValue != null)
				addProp(props, propName, paramValue);
			addOptional(props, propName, el, "description");
		} else if (parent.equals("web-app") && tag.equals("error-page")) {
			DocumentElement errorCode = el.getElement("error-code");
			if (errorCode == null)
				errorCode = el.getElement("exception-type");
			if (errorCode == null)
				return;
			DocumentElement errorLocation = el.getElement("location");
			if (errorLocation == null)
				return;
			// The key records which child was found, e.g. "web-app.error-page.error-code.404";
			// error-code wins over exception-type.
			String propName = parent + "." + tag + "." + errorCode.getName() + "." + errorCode.getValue();
			addProp(props, propName, errorLocation);
		} else if (parent.equals("web-app") && tag.equals("taglib")) {
			DocumentElement taglibLocation = el.getElement("taglib-location");
			if (taglibLocation == null)
				return;
			DocumentElement taglibUri = el.getElement("taglib-uri");
			if (taglibUri == null)
				return;
			// The key uses the taglib-uri tag name, giving "web-app.taglib-uri.<uri>" = location.
			String propName = parent + "." + taglibUri.getName() + "." + taglibUri.getValue();
			addProp(props, propName, taglibLocation);
		} else if (parent.equals("web-app") && tag.equals("env-entry")) {
			DocumentElement envEntryName = el.getElement("env-entry-name");
			if (envEntryName == null)
				return;
			// An env-entry without a value still gets its description and type keys.
			String envEntryBase = parent + "." + tag + "." + envEntryName.getValue();
			DocumentElement envEntryValue = el.getElement("env-entry-value");
			if (envEntryValue != null)
				addProp(props, envEntryBase, envEntryValue);
			addOptional(props, envEntryBase, el, "description");
			addOptional(props, envEntryBase, el, "env-entry-type");
		} else if (parent.equals("web-app") && tag.equals("ejb-ref")) {
			DocumentElement ejbName = el.getElement("ejb-ref-name");
			if (ejbName == null)
				return;
			String ejbRefBase = parent + "." + tag + "." + ejbName.getValue();
			addOptional(props, ejbRefBase, el, "description");
			addOptional(props, ejbRefBase, el, "ejb-ref-type");
			addOptional(props, ejbRefBase, el, "home");
			addOptional(props, ejbRefBase, el, "remote");
			addOptional(props, ejbRefBase, el, "ejb-link");
		} else {
			// The generic branch extends the path with this tag and recurses, so nested unknown
			// elements become keys like "web-app.a.b".
			if (parent.length() > 0) {
				parent += ".";
			}
			parent += tag;
			Vector allChildren = el.getElements();
			// A null child list writes nothing, while an empty list marks a leaf whose text is
			// stored at the full path.
			if (allChildren == null)
				return;
			if (allChildren.size() == 0) {
				addProp(props, parent, el);
				return;
			}
			for (int i = 0; i < allChildren.size(); i++) {
				DocumentElement curr = (DocumentElement)allChildren.elementAt(i);
				toProps(props, parent, curr);
			}
		}
	}

	protected String valuesToList(Vector el)
	{
		// Returns "" for a null or empty Vector, which callers take as a signal to write no key.
		String result = "";
		if (el == null)
			return result;
		for (int i = 0; i < el.size(); i++) {
			if (result.length() > 0)
				result += ",";
			result += ((DocumentElement)el.elementAt(i)).getValue();
		}
		return result;
	}


	protected void addIcon(OrderedProperties props, String base, DocumentElement el)
	{
		// A missing icon element is allowed and writes nothing.
		if (el == null)
			return;
		addOptional(props, base, el, "small-icon");
		addOptional(props, base, el, "large-icon");
	}

	protected void addProp(OrderedProperties props, String propName, DocumentElement el)
	{
		addProp(props, propName, el, false);
	}

	protected void addProp(OrderedProperties props, String propName, DocumentElement el, boolean withTag)
	{
		// withTag appends the element's own tag name, so the key names which child supplied the
		// value.
		if (withTag)
			propName += "." + el.getName();
		String value = el.getValue();
		// An element with no text is stored as "", so a present-but-empty tag still yields a key.
		if (value == null)
			value = "";
		props.put(propName, value);
	}

	protected boolean addOptional(OrderedProperties props, String base, DocumentElement el, String name)
	{
		return addOptional(props, base, el, name, null);
	}

	protected boolean addOptional(OrderedProperties props, String base, DocumentElement el, String name, String defValue)
	{
		// Returns whether the child exists; a default only replaces a null value, and it does so
		// by changing the element itself. With no default the null stays and addProp stores "".
		DocumentElement optionalChild = el.getElement(name);
		if (optionalChild != null) {
			if (optionalChild.getValue() == null)
				optionalChild.setValue(defValue);
			addProp(props, base, optionalChild, true);
			return true;
		} else {
			return false;
		}
	}

	protected void dump(DocumentElement parent, int depth)
	{
		// Prints the tree to standard output, one element per line, indented by one space per
		// level using each element's toString.
		String depthStr = "";
		for (int i = 0; i < depth; i++)
			depthStr += " ";
		System.out.println(depthStr + parent);
		Vector v = parent.getElements();
		if (v == null)
			return;
		for (int i = 0; i < v.size(); i++) {
			DocumentElement curr = (DocumentElement)v.elementAt(i);
			dump(curr, depth + 1);
		}
	}

}
