/*
 * Stand-in for outside code that no package registry serves: the EJB container class
 * (cydarex.ejipt.Ejipt) that ejb/EjbService starts and ejb/EjbServer extends. The container is
 * not rebuilt: this class deploys no beans, and only gives the server the calls it makes and
 * the names it looks up. The JMS service of the container is handed on to ActiveMQ's broker,
 * run inside this VM.
 */
package cydarex.ejipt;

import java.util.Properties;

import javax.naming.Reference;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * A container that starts and stops without beans. While started, the name
 * "javax.transaction.UserTransaction" of ContextFactory holds a Reference to that type (no
 * transaction manager stands behind it), and "javax.jms.QueueConnectionFactory" and
 * "javax.jms.TopicConnectionFactory" hold a connection factory of an in-VM, non-persistent
 * JMS broker that runs as long as the container.
 */
public class Ejipt {
    private static final String USER_TRANSACTION = "javax.transaction.UserTransaction";
    private static final String QUEUE_FACTORY = "javax.jms.QueueConnectionFactory";
    private static final String TOPIC_FACTORY = "javax.jms.TopicConnectionFactory";

    private BrokerService broker;

    /**
     * @param inServer true when the container runs inside the server's VM (not used here)
     */
    public Ejipt(boolean inServer) {
    }

    /**
     * The stand-in needs no class server: the naming provider URL built from its system
     * properties is not read by ContextFactory.
     */
    public static void prepareEnvironment(boolean inServer) {
    }

    /**
     * The server passes no settings (null).
     */
    public static void prepareProperties(Properties props) {
    }

    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("ejipt");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        ActiveMQConnectionFactory jms = new ActiveMQConnectionFactory("vm://ejipt?create=false");
        ContextFactory.bindings.put(QUEUE_FACTORY, jms);
        ContextFactory.bindings.put(TOPIC_FACTORY, jms);
        ContextFactory.bindings.put(USER_TRANSACTION, new Reference(USER_TRANSACTION));
        logMessage("EJB container stand-in started; no beans are deployed.");
    }

    public void stop() throws Exception {
        ContextFactory.bindings.remove(USER_TRANSACTION);
        ContextFactory.bindings.remove(QUEUE_FACTORY);
        ContextFactory.bindings.remove(TOPIC_FACTORY);
        if (broker != null)
            broker.stop();
        broker = null;
        logMessage("EJB container stand-in stopped.");
    }

    /**
     * Remote objects would be exported on this port (0: any); the stand-in has none.
     */
    public void export(int port) throws Exception {
    }

    public void unexport() throws Exception {
    }

    /**
     * The loader for bean stubs; without beans it is the loader of the container itself.
     */
    public ClassLoader getStubLoader() {
        return getClass().getClassLoader();
    }

    public void logMessage(String msg) {
        System.out.println(msg);
    }
}
