/*
 * Stand-in for outside code that no package registry serves: the JNDI initial context factory
 * of the EJB container (cydarex.ejipt), named by string in EjbService, JmsBindingService and
 * LocalContext. The container itself is not rebuilt (see Ejipt).
 */
package cydarex.ejipt;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Hands out contexts over one flat table of names for the whole VM. Ejipt.start() binds
 * "javax.transaction.UserTransaction" and the JMS connection factories
 * "javax.jms.QueueConnectionFactory" and "javax.jms.TopicConnectionFactory".
 */
public class ContextFactory implements InitialContextFactory {

    /** Name to object, shared by every context of this factory. */
    static Hashtable bindings = new Hashtable();

    public Context getInitialContext(Hashtable env) throws NamingException {
        return new FlatContext(env);
    }

    /**
     * A context in which every name is a plain key of the shared table. Listing, renaming
     * and subcontexts are not supported.
     */
    static class FlatContext implements Context {
        private Hashtable env;

        FlatContext(Hashtable env) {
            this.env = (env == null) ? new Hashtable() : (Hashtable) env.clone();
        }

        public Object lookup(String name) throws NamingException {
            if (name.length() == 0)
                return new FlatContext(env);
            Object value = bindings.get(name);
            if (value == null)
                throw new NameNotFoundException(name);
            return value;
        }

        public void bind(String name, Object obj) throws NamingException {
            synchronized (bindings) {
                if (bindings.containsKey(name))
                    throw new NameAlreadyBoundException(name);
                bindings.put(name, obj);
            }
        }

        public void rebind(String name, Object obj) throws NamingException {
            bindings.put(name, obj);
        }

        public void unbind(String name) throws NamingException {
            bindings.remove(name);
        }

        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public void rebind(Name name, Object obj) throws NamingException {
            rebind(name.toString(), obj);
        }

        public void unbind(Name name) throws NamingException {
            unbind(name.toString());
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void rename(String oldName, String newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void rename(Name oldName, Name newName) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration list(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration list(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration listBindings(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NameParser getNameParser(String name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public NameParser getNameParser(Name name) throws NamingException {
            throw new OperationNotSupportedException();
        }

        public String composeName(String name, String prefix) throws NamingException {
            return (prefix.length() == 0) ? name : prefix + "/" + name;
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            return ((Name) prefix.clone()).addAll(name);
        }

        public Object addToEnvironment(String propName, Object propVal) throws NamingException {
            return env.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) throws NamingException {
            return env.remove(propName);
        }

        public Hashtable getEnvironment() throws NamingException {
            return (Hashtable) env.clone();
        }

        public void close() throws NamingException {
        }

        public String getNameInNamespace() throws NamingException {
            return "";
        }
    }
}
