/*
 * Stand-in for outside code that no package registry serves: the JNDI initial context factory
 * of the EJB container (cydarex.ejipt), named by string in EjbService, JmsBindingService and
 * LocalContext. The container itself is not rebuilt (see Ejipt).
 */
package cydarex.ejipt;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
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
        return new FlatContext();
    }

    /**
     * A context in which every name is a plain key of the shared table. Only lookup is
     * supported; the names are bound by Ejipt.
     */
    static class FlatContext implements Context {

        public Object lookup(String name) throws NamingException {
            Object value = bindings.get(name);
            if (value == null)
                throw new NameNotFoundException(name);
            return value;
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void close() throws NamingException {
        }

        public void bind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
        public void bind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
        public void rebind(String name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
        public void rebind(Name name, Object obj) throws NamingException { throw new OperationNotSupportedException(); }
        public void unbind(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public void unbind(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public Object lookupLink(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public Object lookupLink(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
        public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration list(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NamingEnumeration listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public NameParser getNameParser(String name) throws NamingException { throw new OperationNotSupportedException(); }
        public NameParser getNameParser(Name name) throws NamingException { throw new OperationNotSupportedException(); }
        public String composeName(String name, String prefix) throws NamingException { throw new OperationNotSupportedException(); }
        public Name composeName(Name name, Name prefix) throws NamingException { throw new OperationNotSupportedException(); }
        public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw new OperationNotSupportedException(); }
        public Object removeFromEnvironment(String propName) throws NamingException { throw new OperationNotSupportedException(); }
        public Hashtable getEnvironment() throws NamingException { throw new OperationNotSupportedException(); }
        public String getNameInNamespace() throws NamingException { throw new OperationNotSupportedException(); }
    }
}
