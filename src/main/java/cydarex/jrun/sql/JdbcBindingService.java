/*
 * Reads the service's init parameters, groups them by the prefix before the first dot into one
 * settings table and one JDBC property table per data source, and binds a pooled or non-pooled
 * data source for each under java:comp/env/jdbc/<prefix> in the JNDI context. destroy walks the
 * same prefixes to drain pooled data sources and unbind the names. init must therefore run first,
 * and the two tables it fills are the state the two methods share.
 */
package cydarex.jrun.sql;

import cydarex.jrun.GenericService;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class JdbcBindingService extends ServletService {

    /* 
	Service init parameters, named <datasourcename>.<property>:
	--------------------------------------------------------------------
	datasourcename.driver			JDBC driver class name
	datasourcename.url			JDBC URL
	datasourcename.pooling			true/false, default false
	datasourcename.timeout			minutes, default 5
	datasourcename.interval			seconds, default 60
	datasourcename.param.<jdbcparam>	JDBC connection properties
	--------------------------------------------------------------------
	Each datasource is bound as java:comp/env/jdbc/<datasourcename>.
	*/

    // Part of the name before the first dot
    //
    private String getHead(String str) {
	// For example "ora.param.user" gives "ora", and a name with no dot comes back whole.
	int index = str.indexOf(".");
	if (index == -1) 
	    return str;	    
	return str.substring(0,index);	
    }
    
    // Part of the name after the first dot
    //
    private String getTail(String str) {
	// For example "ora.param.user" gives "param.user". With no dot the whole string comes back,
	// the same as from getHead, and a trailing dot gives the empty string.
	int index = str.indexOf(".");
	if (index == -1) 
	    return str;	    
	if (index == (str.length()-1))
	    return "";
	return str.substring(index + 1);	
    }

    /**
     * Maps each data-source prefix to its settings (driver, url, pooling, timeout, interval).
     * props maps the same prefix to the connection properties taken from param names. Both gain
     * and lose their keys together.
     */
    Hashtable dsns = new Hashtable();
    Hashtable props = new Hashtable();
    
    public void init() throws Exception {
        super.init();
        
	InitialContext ctx = null;
        
        try {
            Properties env = System.getProperties();
            // System.getProperties returns the live system properties, so this sets the JNDI
            // factory for the whole JVM, not just for this context.
            env.put(Context.INITIAL_CONTEXT_FACTORY,"cydarex.jrun.ContextFactory");
            ctx = new InitialContext(env);
        }
        catch (Exception e) {
            getLogger().logError(RB.getString(this,"JdbcBindingService.error.jndi",
                                              e.getMessage()));
            // Without a context nothing can be bound, so init stops here and dsns stays empty;
            // destroy then finds no names to unbind.
            return;
        }

	Enumeration e = getInitParameterNames();
	// Gather info about datasources using service init parameter names
	while (e.hasMoreElements()) {
	    String name = (String) e.nextElement();
	    
	    // The class parameter names the service itself, not a data source.
	    if ("class".equals(name)) continue;
	    
	    String head = getHead(name);
	    String tail = getTail(name);
	
	    if (head != null) {
		if (!dsns.containsKey(head)) {
		    dsns.put(head, new Properties());
		    props.put(head, new Properties());
		}
	    }

	    // For example ora.driver, ora.url and ora.param.user give dsns {ora: {driver, url}} and
	    // props {ora: {user}}.
	    Properties p = (Properties) dsns.get(head);
	    Properties q = (Properties) props.get(head);
				
	    if (tail != null) {				
		// Names of the form prefix.param.x go into the connection properties under x; everything
		// else after the prefix is a setting.
		if (getHead(tail).equals("param")) {
		    q.put(getTail(tail), getInitParameter(name));
		} else {
		    p.put(tail, getInitParameter(name));		
		}
	    }
	}

	// Now we have appropriate properties ready to go
	// Now stick the datasources in bindings
        e = dsns.keys();
	while (e.hasMoreElements()) {
	    String dsn = (String) e.nextElement();
	    Properties h = (Properties) dsns.get(dsn);
	    
	    String driver = (String) h.get("driver");
	    String url    = (String) h.get("url");

	    //default timeout in SECONDS = 5 * 60 Seconds = 5 Minutes
	    int timeout   = 300 ;
	    // Timeout is given in minutes and is turned into seconds here, so 10 becomes 600;
	    // PooledDataSource later scales it to milliseconds. A missing or non-numeric value makes
	    // parseInt throw, and the default stays.
	    try {timeout = 60 * Integer.parseInt((String) h.get("timeout"));}
	    catch (Exception excep) {}

	    //default interval in SECONDS = 60 seconds.= 1 Minute 
	    int interval   = 60 ;
	    try {interval = Integer.parseInt((String) h.get("interval"));}
	    catch (Exception excep) {}
				
	    //default pooling = false
	    boolean pooling = false ;
	    // Only the exact string true turns pooling on; any other value, or none, leaves it off.
	    try {pooling = ("true".equals((String) h.get("pooling"))) ? true : false;}
	    catch (Exception excep) {}
	   
            String name = "java:comp/env/jdbc/" + dsn;
	    
            if (pooling) {
                try {
                    // A bind failure is logged as a warning and the loop goes on with the next
                    // data source.
                    ctx.bind(name,new PooledDataSource(driver,url,(Properties) props.get(dsn),
                                                       timeout,interval));
                    getLogger().logInfo(RB.getString(this,"JdbcBindingService.info.bindok",
                                                     name));
                }
                catch (Exception excep1) {
                    getLogger().logWarning(RB.getString(this,"JdbcBindingService.warning.bindexception",
                                                        excep1.getMessage()));
                }
            }
            else {
                try {
                    ctx.bind(name,new NonPooledDataSource(driver,url,(Properties) props.get(dsn)));
                    getLogger().logInfo(RB.getString(this,"JdbcBindingService.info.bindok",
                                                     name));
                }
                catch (Exception excep2) {
                    getLogger().logWarning(RB.getString(this,"JdbcBindingService.warning.bindexception",
                                                        excep2.getMessage()));
                }
            }
	}

        try {
            ctx.close();
        }
        catch (Exception ignore) {}
    }

    public void destroy() {
        InitialContext ctx = null;
        
        try {
            Properties env = System.getProperties();
            env.put(Context.INITIAL_CONTEXT_FACTORY,"cydarex.jrun.ContextFactory");
            // The no-argument constructor still picks up the factory, because it was written into
            // the system properties just above.
            ctx = new InitialContext();
        }
        catch (Exception ignore) {}
            
        Enumeration e = dsns.keys();
        while (e.hasMoreElements()) {
            String dsn = (String) e.nextElement();
            String name = "java:comp/env/jdbc/" + dsn;
            
            try {
                // Pooled data sources are drained before their names are unbound: done closes
                // every connection and makes the monitor thread stop. A failure on one name is
                // logged, and the remaining names are still processed.
                Object o = ctx.lookup(name);

                if (o instanceof PooledDataSource)
                    ((PooledDataSource) o).done();

                ctx.unbind(name);
            }
            catch (Exception excep) {
                getLogger().logWarning(RB.getString(this,"JdbcBindingService.warning.unbindexception",
                                                    excep.getMessage()));
            }
        }

        try {
            ctx.close();
        }
        catch (Exception ignore) {}

        // Emptying both tables lets a later init start without stale prefixes.
        dsns.clear();
        props.clear();
	
        super.destroy();
    }
    
    public String getServletInfo() {
        return RB.getString(this,"JdbcBindingService.name");
    }
}
