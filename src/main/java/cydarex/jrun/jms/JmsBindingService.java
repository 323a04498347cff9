/*
 * Looks up the JMS queue and topic connection factories in the EJIPT naming service, then binds
 * them and named queues and topics into the JRun naming context under java:comp/env/jms. init does
 * all the work in order: it opens sessions, reads the servlet init parameters into the qs and ts
 * name maps, binds, then closes the sessions and contexts. If either naming context cannot be
 * obtained, init returns without binding anything.
 */
package cydarex.jrun.jms;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * <p>Binds JMS Resources to the JNDI tree.  Reads servlet init parameters to determine what named 
 * resources should be bound.</p>
 */
public class JmsBindingService extends ServletService {

	/**
	 * Kinds of init parameter key, chosen by the text before the first dot.
	 */
	protected static final int UNSUPPORTED = 0;
	protected static final int QUEUE = 3;
	protected static final int TOPIC = 4;


	private int getType(String name) {
		String head = getHead(name);
		if ("queue".equalsIgnoreCase(head)) { return QUEUE; }
		if ("topic".equalsIgnoreCase(head)) { return TOPIC; }
		return UNSUPPORTED;
	}


	private String getHead(String name) {
		int ix = name.indexOf(".");
		if (ix == -1) { return null; }
		return name.substring(0, ix);
	}


	/**
	 * Returns the text after the first dot, or null; for example "orders.maxSize" gives "maxSize"
	 * and "orders." gives null.
	 */
	private String getTail(String name) {
		int ix = name.indexOf(".");
		if (ix == -1) { return null; } // no dot
		if (ix == name.length()-1) { return null; } // dot is last char
		return name.substring(ix+1);
	}


	//============================================================================

	Hashtable qs = new Hashtable();
	/**
	 * Map each queue or topic name to a Hashtable of property name to init parameter value, filled
	 * by init and emptied by destroy.
	 */
	Hashtable ts = new Hashtable();

	//============================================================================
	// overrides from GenericService

	public void init() throws Exception {

		super.init();

		QueueConnectionFactory qcf = null;
		QueueConnection qc = null;
		// These locals shadow the qs and ts fields, so the name maps are reached through this.qs
		// and this.ts while plain qs and ts mean the sessions.
		QueueSession qs = null;
		TopicConnectionFactory tcf = null;
		TopicConnection tc = null;
		TopicSession ts = null;
		InitialContext ejicx = null;
		InitialContext jrcx = null;

		try {
			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.ejipt.ContextFactory");
			String providerUrl = "ejipt://" 
				+ System.getProperty("ejipt.classServer.host") 
				+ ":" + System.getProperty("ejipt.classServer.port");
			env.put("java.naming.provider.url", providerUrl );	
			ejicx = new InitialContext(env);
			qcf = (QueueConnectionFactory) ejicx.lookup("javax.jms.QueueConnectionFactory");
			qc = qcf.createQueueConnection();
			qs = qc.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			tcf = (TopicConnectionFactory) ejicx.lookup("javax.jms.TopicConnectionFactory");
			tc = tcf.createTopicConnection();
			ts = tc.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		}
		catch(Exception e) {
			return; // without the EJIPT JMS factories there is nothing to bind
		}
		finally {
			// If the EJIPT context was never created, ejicx is null and the resulting exception is
			// swallowed here.
			try { ejicx.close(); } catch (Exception ignore) { } ejicx = null;
		}

		try {
			// System.getProperties returns the VM's own properties, so this put sets the default
			// factory for the whole VM.
			Properties 	env = System.getProperties();
			env.put(Context.INITIAL_CONTEXT_FACTORY,"cydarex.jrun.ContextFactory");
			jrcx = new InitialContext(env);
		}
		catch (Exception e) { 
			return; // no JRun naming context to bind into
		}

		Enumeration e = getInitParameterNames();  
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// The "class" parameter is not a queue or topic key.
			if ("class".equals(name)) { continue; }
			switch (getType(name)) {
				case QUEUE:
					// For "queue.orders.maxSize", q is "orders" and p is "maxSize". For
					// "queue.orders", getTail gives "orders", which has no dot, so q is null and
					// nothing is recorded. "queue.orders." records the queue with no property.
					String q = getHead(getTail(name));
					String p = getTail(getTail(name));
					if (q == null) { break; } // a key with no queue name records nothing
					if (q != null && ! this.qs.containsKey(q)) { this.qs.put(q, new Hashtable()); }
					Hashtable qts = (Hashtable) this.qs.get(q);
					if (p != null) { qts.put(p, getInitParameter(name)); }
					break;
				case TOPIC:
					String t = getHead(getTail(name));
					String s = getTail(getTail(name));
					if (t == null) { break; } // as for queues
					if (t != null && ! this.ts.containsKey(t)) { this.ts.put(t, new Hashtable()); }
					Hashtable ths = (Hashtable) this.ts.get(t);
					if (s != null) { ths.put(s, getInitParameter(name)); }
					break;
			}
		}
		// Both factory binds share one try, so if the queue factory bind fails, the topic factory
		// is not bound.
		try {
			jrcx.bind("java:comp/env/jms/QueueConnectionFactory", qcf);
			getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", "java:comp/env/jms/QueueConnectionFactory"));
			jrcx.bind("java:comp/env/jms/TopicConnectionFactory", tcf);
			getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", "java:comp/env/jms/TopicConnectionFactory"));
		}
		catch (Exception ignore) {
			getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", ignore.getMessage()));
		}

		// Each queue is created from the open session and bound in its own try, so one failed bind
		// is logged and the rest still run.
		e = this.qs.keys();
		while (e.hasMoreElements()) {
			String q = (String) e.nextElement();
			try {
				String jndiName = "java:comp/env/jms/" + q;
				jrcx.bind(jndiName, qs.createQueue(q));
				getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", jndiName));
			}
			catch (Exception ignore) {
				getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", ignore.getMessage()));
			}
		}

		e = this.ts.keys();
		while (e.hasMoreElements()) {
			String t = (String) e.nextElement();
			try {
				String jndiName = "java:comp/env/jms/" + t;
				jrcx.bind(jndiName, ts.createTopic(t));
				getLogger().logInfo(RB.getString(this, "JmsBindingService.info.bindok", jndiName));
			}
			catch (Exception ignore) {
				getLogger().logWarning(RB.getString(this, "JmsBindingService.warning.bindexception", ignore.getMessage()));
			}
		}

		// The sessions stay open until here because createQueue and createTopic above need them.
		try { qs.close(); } catch (Exception ignore) { }
		try { qc.close(); } catch (Exception ignore) { }
		try { ts.close(); } catch (Exception ignore) { }
		try { tc.close(); } catch (Exception ignore) { }
		try { jrcx.close(); } catch (Exception ignore) { }

	}

	/**
	 * Drops the name maps built by init before the superclass shuts down.
	 */
	public void destroy() {
		qs.clear();
		ts.clear();
		super.destroy();
	}

	public String getServletInfo() {
		return RB.getString(this, "JmsBindingService.name");
	}

}
