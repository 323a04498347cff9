package cydarex.jrun.mail;

import cydarex.jrun.GenericService;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Groups the init parameters by the prefix before the first "." and binds
 * one javax.mail Session per prefix under java:comp/env/mail/.
 */
public class MailBindingService extends ServletService {

    /**
     *  @return the part of the q before the first "."
     */
    private String getHead(String q) {
        // Only the first "." splits the key, so "smtp.host.name" gives head "smtp" and tail
        // "host.name".
        int index = q.indexOf(".");
        if (index == -1)
            return null;
	return q.substring(0, index);
    }

    /**
     *  @return the part of the q after the first "." (or null if no ".")
     */
    private String getTail(String q) {
        int index = q.indexOf(".");
        if (index == -1)
            return null;

        // A trailing "." such as "smtp." yields no tail, so the key still creates the group but
        // adds no property.
        if (index == (q.length() - 1))
            return null;
        return q.substring(index + 1);
    }


    /**
     * Maps each head prefix to the Properties later handed to Session.getInstance; cleared in
     * destroy.
     */
    Hashtable dsns = new Hashtable();

    public void init() throws Exception {
        super.init();

        Properties jndiProps = null;
	InitialContext ictx = null;
        try {
	    jndiProps = System.getProperties();
            // This overwrites the factory entry in the JVM-wide system properties, not in a
            // private copy, so every later InitialContext sees it.
            jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
	    ictx = new InitialContext(jndiProps);
	} catch (Exception e) { 
	    getLogger().logError(RB.getString(this, "MailBindingService.error.jndi", e.getMessage()));
	    // Without a context nothing can be bound, so init stops here and no mail sessions exist.
	    return; 
	}

        String key;
        //
        // first extract all properties within self
        //
        Enumeration e = getInitParameterNames();
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            //skip the class parameter
            if ("class".equals(key)) { continue; }

            String head = getHead(key);
            String tail = getTail(key);

            if (head != null) {
                if (!dsns.containsKey(head)) {
                    dsns.put(head, new Properties());
                }
            }
            // A key without a "." gives a null head and a null tail, so it adds no group and no
            // property.
            if (head == null) { continue; }
            Properties mailProps = (Properties) dsns.get(head);

            if (tail != null) {
                // Example: "smtp.host" = "relay" becomes "mail.host" = "relay" in the "smtp"
                // group.
                mailProps.put("mail." + tail, getInitParameter(key));
            }
        }

        Properties p = null;

        Enumeration e2 = dsns.keys();
        while (e2.hasMoreElements()) {
            String name = (String) e2.nextElement();
            p = (Properties) dsns.get(name);

            // Example: group "smtp" is bound as "java:comp/env/mail/smtp".
            String bindName = "java:comp/env/mail/" + name;
            try {
	        ictx.bind(bindName, Session.getInstance(p, null));
                getLogger().logInfo(RB.getString(this, "MailBindingService.info.bindok", bindName));
            } catch (Exception ex) {
                // A failed bind is only logged, so the remaining groups are still bound.
                getLogger().logWarning(RB.getString(this, "MailBindingService.warning.bindexception", ex.getMessage()));
            }
        }
	try { ictx.close(); } catch (Exception ie) { }
    }

    public void destroy() {
        dsns.clear();
        super.destroy();
    }

    public String getServletInfo() {
        return RB.getString(this, "MailBindingService.name");
    }
}
