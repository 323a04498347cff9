package cydarex.jrun.jndi;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

/**
 *	Implements a Context interface with the following capabilities:
 *
 *	1) lookup string and composite names identically
 *
 *	2) allow local (ie non-serializable) objects to be bound into the tree
 *
 *	3) provide a dump() method that prints the JNDI tree
 *
 *	4) a failed lookup in the root context falls back to the EJIPT context,
 *		so one tree can hold a combination of remote and local objects.
 *
 *	A root context is created with the java:comp/env subcontext, which itself
 *	holds the jdbc, ejb, jms, mail and url subcontexts.
 */
public class LocalContext implements Context, java.io.Serializable {
	static final String _CONTEXT$CLOSED = "Context invalid or closed";
	static final String _ENUMERATION$CLOSED = "Enumeration invalid or closed";
	static final String _REFERENCE$FAILED = "Failed to resolve reference";
	
	final Hashtable _entries = new Hashtable();
	Hashtable _environment;
	LocalContext _parent;
	static Context ejipt_context;
	String _myName;
	final NameParser _nameParser = new Parser();

	// so we can still connect to ejbs
	static {
		try {
			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
			ejipt_context = new InitialContext(env);
		}
		catch(Throwable t) {
			ejipt_context = null;
		}
	}

	public LocalContext(Hashtable environment) {
		_environment = environment;
		// The root holds only java:comp; env and its five children sit below it. "java:comp" is
		// stored as a single key, so a lookup that parses it as one component can find it.
		LocalContext java_comp = createLocalSubcontext("java:comp");
		LocalContext env = java_comp.createLocalSubcontext("env");
		LocalContext jdbc = env.createLocalSubcontext("jdbc");
		LocalContext ejb = env.createLocalSubcontext("ejb");
		LocalContext jms = env.createLocalSubcontext("jms");
		LocalContext mail = env.createLocalSubcontext("mail");
		LocalContext url = env.createLocalSubcontext("url");
	}

	protected LocalContext(Hashtable environment, String myName, LocalContext parentContext) {
		_environment = environment;
		_myName = myName;
		_parent = parentContext;
	}

	private LocalContext createLocalSubcontext(String name) {
		LocalContext rc = new LocalContext(new Hashtable(), name, this);
		this._entries.put(name, rc);
		return rc;
	}

	public String getNameInNamespace() throws NamingException {
		Name n = parseName("");
		// Walks up to the root, which has no name, and prepends each name; the result for the jms
		// context is java:comp/env/jms.
		for (LocalContext c = this; c != null && c._myName!=null; c = c._parent) {
			n.add(0, c._myName);
		}
		return n.toString();
	}

	public Object lookup(String name) throws NamingException {
		return lookup(new CompositeName(name));
	}

	public final Object lookup(Name _name) throws NamingException {

		Name name = null;
		Object rc = null;

		try {

			// 1) get the name
			name = parseName(_name);

			// 2) well, is the name empty?
			if (name.isEmpty()) { return this; }

			// 3) get the head value ( the first component of the name )
			String head = name.get(0);
			Object ipo = this._entries.get(head);

			// 4) if we can't turn one up, we're done
			if (ipo == null) { throw new NameNotFoundException(name + " not found"); }

			// 5) if the name is short (sizeof 1) then check to see whether it's a reference
			//		and if so, expand it; longer names are passed on to the subcontext
			if (name.size() == 1) {
				if (ipo instanceof Reference) {
					try {
						ipo =
							NamingManager.getObjectInstance(ipo, null, this, this._environment);
					}
					catch (Exception ex) {
						if (ex instanceof NamingException) { throw (NamingException)ex; }
						NamingException nx = new NamingException(_REFERENCE$FAILED);
						nx.setRootCause(ex);
						throw nx;
					}
				}
			}
			else {
				// Names with more than one component are resolved one level at a time, each
				// subcontext handling the remainder.
				if (ipo instanceof Context) {
					ipo = ((Context)ipo).lookup(name.getSuffix(1));
				}
				else 
				{
					throw new NamingException("Not a Context: "+_name.toString());
				}
			}

			rc = ipo;

		}
		catch( NamingException e ) {
			// Only the root context falls back to EJIPT, and it does so for any naming failure,
			// not only for a missing name. Any exception thrown by the EJIPT lookup goes to the
			// caller, replacing the original one.
			if (ejipt_context != null && this._parent == null ) {
				rc = ejipt_context.lookup(_name);
			}
			else {
				throw e;
			}
		}

		return rc;
	}


/**
 *	Lists the names bound in the named context.  An empty name lists this
 *	context; any other name is looked up and, if it is a context, its
 *	contents are listed.
 *
 *	If the name is bound to something that is not a context, a
 *	NotContextException is thrown.
 */
	public NamingEnumeration list( String name ) throws NamingException {
		return list(new CompositeName(name));
	}


	public final NamingEnumeration list( Name name ) throws NamingException {
		// An empty name lists this context; anything else must resolve to a Context.
		if (name.isEmpty()) {
			return new Names();
		}
		else {
			Object ctx = lookup(name);
			if (ctx instanceof Context) {
				return ((Context)ctx).list("");
			}
		}
		throw new NotContextException(name+" cannot be listed");
	}


	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(new CompositeName(name));
	}


	public final NamingEnumeration listBindings(Name name) throws NamingException {
		if (name.isEmpty()) {
			return new Bindings();
		}
		else {
			Object ctx = lookup(name);
			if (ctx instanceof Context) {
				return ((Context)ctx).listBindings("");
			}
		}
		throw new NotContextException(name+" cannot be listed");
	}


	public void rename(String _name1, String _name2) throws NamingException {
		rename(new CompositeName(_name1), new CompositeName(_name2));
	}


	public void rename(Name _name1, Name _name2) throws NamingException {
		if (_name1.isEmpty() || _name2.isEmpty()) { throw new IllegalArgumentException(); }
		// Rename is unbind followed by bind under the lock. If the bind fails, the old binding is
		// restored before the error is thrown again.
		synchronized(this._entries) {
			// can we locate _name1?
			Object obj = lookup(_name1);
			if (obj == null) {
				throw new NameNotFoundException(_name1.toString());
			}
			try {
				unbind(_name1);
				bind(_name2, obj);
			}
			catch (NamingException e) {
				// restore the original binding if the move failed
				bind(_name1, obj);
				throw e;
			}
		}
	}


	public void bind(String name, Object obj) throws NamingException {
		bind(new CompositeName(name), obj);
	}


	public final void bind(Name name, Object obj) throws NamingException {

		if (name.isEmpty() || obj == null) { throw new IllegalArgumentException(); }

		synchronized( this._entries ) {

			//	if the name specified already points to a valid object: error
			try { Object test = lookup(name); if (test != null) { throw new NameAlreadyBoundException(name.toString()); } }
			catch( NameNotFoundException e ) { }

			//	get head name
			Name test = parseName(name);
			// A single-component name is stored under its full string form; longer names are
			// passed on to the context bound under the first component.
			if (test.size() == 1) {
				this._entries.put(name.toString(), obj);
			}
			else {
				Object ix = lookup(test.get(0));
				if (!(ix instanceof Context)) { throw new NotContextException(test.get(0)); }
				((Context)ix).bind(test.getSuffix(1), obj);
			}
		}

	}




	public void rebind(String name, Object obj) throws NamingException {
		rebind(new CompositeName(name), obj);
	}


	/**
	 * Unlike bind, rebind takes no lock and replaces any existing entry, but it still requires the
	 * intermediate contexts to exist.
	 */
	public final void rebind(Name name, Object obj) throws NamingException {

		if (name.isEmpty() || obj == null) { throw new IllegalArgumentException(); }

		Name test = parseName(name);
		String head = test.get(0);
		if (test.size() == 1) {
			this._entries.put(head, obj);
		}
		else {
			Object ix = this._entries.get(head);
			if (ix == null) { throw new NameNotFoundException(head); }
			if (!(ix instanceof Context)) { throw new NotContextException(head); }
			((Context)ix).rebind(test.getSuffix(1), obj);
		}
	}


	public void unbind(String name) throws NamingException {
		unbind(new CompositeName(name));
	}


	public final void unbind(Name name) throws NamingException {
		if (name.isEmpty()) { throw new IllegalArgumentException(); }
		Name test = parseName(name);
		String head = test.get(0);
		if (test.size() == 1) {
			// Removing a name that is not bound is silently ignored; only a missing or non-context
			// intermediate is an error.
			this._entries.remove(head);
		}
		else {
			Object ix = this._entries.get(head);
			if (ix == null) { throw new NameNotFoundException(head); }
			if (!(ix instanceof Context)) { throw new NotContextException(head); }
			((Context)ix).unbind(test.getSuffix(1));
		}
	}


	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(new CompositeName(name));
	}


	public final Context createSubcontext(Name name) throws NamingException {
		// The new context's name is the full name passed in, so for a multi-level name
		// getNameInNamespace repeats the intermediate components.
		LocalContext rc = new LocalContext(new Hashtable(), name.toString(), this);
		this.bind(name, rc);
		return rc;
	}


	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(new CompositeName(name));
	}


	public final void destroySubcontext(Name name) throws NamingException {
		if (name.isEmpty()) { throw new IllegalArgumentException(); }
		unbind(name);
	}


	public Object lookupLink(String name) throws NamingException {
		return lookupLink(new CompositeName(name));
	}


	public final Object lookupLink(Name name) throws NamingException {
		// Links are not followed separately; this is an ordinary lookup.
		return lookup(name);
	}


	public NameParser getNameParser(String name) throws NamingException {
		return this._nameParser;
	}


	public final NameParser getNameParser(Name name) throws NamingException {
		return this._nameParser;
	}


	public String composeName(String name, String prefix) throws NamingException {
		// The composed name is the one component of the result, without CompositeName's quoting.
		return composeName(new CompositeName(name), new CompositeName(prefix)).get(0);
	}


	public final Name composeName( Name name, Name prefix ) throws NamingException {

		// we do not implement strongly typed i.e. neither of the arguments need be 
		// in any particular namespace

		name = parseName(name);
		prefix = parseName(prefix);

		if (name instanceof CompositeName || prefix instanceof CompositeName) {
			throw new OperationNotSupportedException("Cannot compose composite names");
		}

		// name is tacked on the end of prefix, dupes are kept

		Name rc = (Name)prefix.clone();
		rc.addAll(name);

		// since this is a monolithic namespace, we're free (and do) return a name in an
		// appropriate syntax

		return new CompositeName().add(rc.toString());

	}


	public final synchronized Hashtable getEnvironment() throws NamingException {
		// The environment table is created on first use, so this method never returns null.
		return (this._environment == null) ? this._environment = new Hashtable() : this._environment;
	}


	public final synchronized Object addToEnvironment(String name, Object value) throws NamingException {
		if (this._environment == null) { this._environment = new Hashtable(); }
		return this._environment.put(name, value);
	}


	public final synchronized Object removeFromEnvironment(String name) throws NamingException {
		return (this._environment == null) ? null : this._environment.remove(name);
	}


	public void close() throws NamingException { }

	class Names implements NamingEnumeration {

		/**
		 * The keys are taken when the enumeration is created, and each entry is read only when
		 * next is called. An entry removed in between yields a null value and makes next throw.
		 */
		Enumeration names = _entries.keys();

		public final boolean hasMoreElements() {
			if (names == null) { throw new IllegalStateException(_ENUMERATION$CLOSED); }
			return names.hasMoreElements();
		}

		public final boolean hasMore() throws NamingException { return this.hasMoreElements(); }

		public final Object nextElement() {
			// nextElement cannot throw NamingException, so a failed next comes back as null.
			try { return next(); }
			catch (NamingException e) { }
			return null;
		}

		public Object next() throws NamingException {

			if (names == null) { throw new IllegalStateException(_ENUMERATION$CLOSED); }
			String name = (String) names.nextElement();
			Object raw = _entries.get(name);
			// For a Reference the reported class name is the referenced class, not Reference
			// itself.
			String className = (raw instanceof Reference) ? 
				((Reference)raw).getClassName() : raw.getClass().getName();
			return new NameClassPair(name, className);
		}

		public final void close() { names = null; }
	}

	final class Bindings extends Names {
		public Object next() throws NamingException {

			if (names == null) { throw new IllegalStateException(_ENUMERATION$CLOSED); }
			String name = (String) names.nextElement();
			Object raw = _entries.get(name);
			// Bindings resolve References into object instances; Names only report class names.
			if (raw instanceof Reference) {
				Object instance = null;
				try { instance =
						NamingManager.getObjectInstance(raw, null, LocalContext.this, _environment);
				}
				catch (Exception ex) {
					if (ex instanceof NamingException) { throw (NamingException)ex; }
					NamingException nx = new NamingException(_REFERENCE$FAILED);
					nx.setRootCause(ex);
					throw nx;
				}
				return new Binding(name, ((Reference)raw).getClassName(), instance);
			}
			else {
				return new Binding(name, raw.getClass().getName(), raw);
			}
		}
	}


	/**
	 *	We assume/assert that context names will be expressed as Composite Names;
	 *	therefore we can make this a lot less intense then JNDI would have you
	 *	believe.
	 *
	 *	Syntax and parsing is monolithic and statically determined
	 */
	final class Parser implements NameParser {

		private final Properties syntax = new Properties();

		/**
		 * The syntax is fixed: names split on "/" from left to right, case matters, backslash
		 * escapes, and single quotes quote.
		 */
		Parser() {
			syntax.put("jndi.syntax.direction",	"left_to_right");
			syntax.put("jndi.syntax.separator",	"/");
			syntax.put("jndi.syntax.ignorecase", "false");
			syntax.put("jndi.syntax.escape",		"\\");
			syntax.put("jndi.syntax.beginquote", "'");
		}

		public Name parse(String name) throws NamingException {
			return new CompoundName(name, this.syntax);
		}

	}

	private Name parseName(Name _name) throws NamingException {
		Name rc = _name;
		// Every Name that is not already a CompoundName is reparsed from its string form with this
		// syntax, so string names and composite names resolve the same way.
		if (!( rc instanceof CompoundName)) {
			rc = parseName(rc.toString());
		}
		return rc;
	}

	private Name parseName(String name) throws NamingException {
		return this._nameParser.parse(name);
	}


	public String toString() { return this._myName == null ? "ROOT" : this._myName; }


	public static void dump(Context context, java.io.PrintWriter writer) throws NamingException {
		dump(context, 0, writer);
	}


	private static void dump(Context context, int level, java.io.PrintWriter writer) throws NamingException {
		String lead = "";
		// Adds one tab of indentation per level of nesting.
		for (int ix = 0; ix < level; ix++) { lead = lead + "\t"; }
		Enumeration names = context.list("");
		while (names.hasMoreElements()) {
			String name = ((NameClassPair)names.nextElement()).getName();
			Object value = context.lookup(name);
			writer.println(lead + name + ":-->" + value);
			// Recurses into every subcontext; a context bound inside itself would recurse without
			// end.
			if (value instanceof Context) {
				dump((Context)value, level+1, writer);
			}
		}
	}

}
