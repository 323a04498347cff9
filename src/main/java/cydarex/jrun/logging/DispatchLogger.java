/*
 * Routes log events to named destination listeners according to configuration. init(Properties)
 * loads the classes listed in the comma-separated events property and records the comma-separated
 * destinations names in the same order, so logEvent pairs the event class at each index with the
 * destination name at that index. Each distinct destination is created once from its name.class
 * property, given a copy of the properties, and kept in destList by name. init(ServiceContext) has
 * to run before init(Properties) for destinations that are Services to receive the context.
 */
package cydarex.jrun.logging;

import cydarex.jrun.Service;
import cydarex.jrun.ServiceContext;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DispatchLogger 
  implements LogEventListener, Service {
  
  private Properties props;
  private Vector eventList;
  private Vector eventDist;
  private Hashtable destList;
  private ServiceContext serviceContext;
  
  public DispatchLogger() {
    eventList = new Vector();
    eventDist = new Vector();
    destList  = new Hashtable();
  }

  public void init(Properties props) {
    this.props = props;
    
    // create event list
    // map to destination list
    String eventString = props.getProperty("events");
    // A missing events property makes this constructor throw, as StringTokenizer rejects a null
    // string.
    StringTokenizer st = new StringTokenizer(eventString, ",");
    
    while(st.hasMoreTokens()) {
      String eventClassName = st.nextToken().trim();
      Class eventClass = null;
      try {
        eventClass = Class.forName(eventClassName);
      } catch (Throwable t) {
        System.err.println(RB.getString(this, "Logging.ErrorLoading", eventClassName, t.toString()));
      }

      if (eventClass != null) {
        eventList.addElement(eventClass);
      }
    }

    // setup destination list
    String destString = props.getProperty("destinations");
    st = new StringTokenizer(destString, ",");
    
    while(st.hasMoreTokens()) {
      String destName = st.nextToken().trim();
      // Added for every token, even a repeated one, so indices keep following the destinations
      // list while the listener itself is created only once.
      eventDist.addElement(destName);
      
      // if the destination is not already created, create it
      if (destList.get(destName) == null) {
        String className = props.getProperty(destName + ".class");
        if (className != null) {
          className = className.trim();
        }
        LogEventListener logListener = null;
        try {
          Class c = Class.forName(className);
          logListener = (LogEventListener)c.newInstance();
        } catch (Throwable t) {
          System.err.println(RB.getString(this, "Logging.ErrorLoading", className, t.toString()));
          // A destination that fails to load is left out of destList, and logEvent skips events
          // routed to it.
          continue;
        }
        
        // map the remaining properties to the prefix
        Properties newProps = new Properties();
        // Keys without a dot are dropped; a key under this destination loses its prefix, so for
        // destination file the key file.rotationsize becomes rotationsize, and any other dotted
        // key is copied unchanged.
        for (Enumeration e = props.keys() ; e.hasMoreElements() ;) {
          String name = (String)e.nextElement();
          if (name.indexOf(".") == -1) {
            continue;
          }
          if (name.startsWith(destName)) {
             newProps.put(name.substring(destName.length() + 1), props.getProperty(name));
          } else {
             newProps.put(name, props.getProperty(name));
          }
        }
        
        try { 
          logListener.init(newProps);
          if (logListener instanceof Service) {
            ((Service)logListener).init(serviceContext);
          }
        } catch (Exception e) {
          System.err.println(RB.getString(this, "Logging.ErrorLoading", className, e.toString()));
          continue;
        }
        
        // put log listener in the list
        destList.put(destName, logListener);
      }
    }
  }

  public void init(ServiceContext serviceContext)
  {
    this.serviceContext = serviceContext;
  }

  public void destroy() {}

  public void logEvent(LogEvent e) {
    for (int i=0; i<eventList.size(); i++) {
      Class c = (Class)eventList.elementAt(i);
      // Matching uses isInstance, so subclasses of a listed event class match too, and one event
      // can go to several destinations.
      if (c.isInstance(e) == true) {
        String destName = (String)eventDist.elementAt(i);
        LogEventListener list = (LogEventListener)destList.get(destName);
        if (list != null) {
          list.logEvent(e);
        }
      }
    }
  }

  public void flush() {
    for (Enumeration keys = destList.keys() ; keys.hasMoreElements() ;) {
       String destName = (String)keys.nextElement();
       LogEventListener list = (LogEventListener)destList.get(destName);
       list.flush();
    }
  }

}
