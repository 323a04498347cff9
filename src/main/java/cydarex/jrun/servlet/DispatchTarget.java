package cydarex.jrun.servlet;

/*
  This class contains entity information gleaned from an action attribute
  of form, for the example: 

  <form action="http://proxy:proxyport/proxy.mcr:runtimename:servletname">

  an object of this type is created with the information parsed out and
  stored in individual parts. the proxy and runtimename substrings are 
  optional, thus we can have action="http://proxy/proxy.mcr:servletname"
  or action="runtimename:servletname" or action="servletname"
*/

public class DispatchTarget {

  private String name;    // name of the servlet or path to be dispatched byu the next component.
  private String service; // name of the next runtime component.
  private String proxy; // name of the proxy in front of the runtime component.
  private String original;

  /**
   * name, service and proxy stay null; only the text form is set, to "".
   */
  public DispatchTarget() {
    original = "";
  }

  public DispatchTarget(String servletName, String agentName) {
    name = servletName;
    service = agentName;
    original = service + 
      ":" +
      name;
  }

  public DispatchTarget(String servletName, String agentName, String proxyName) {
    name = servletName;
    service = agentName;
    proxy = proxyName;
    original = proxy + 
      ":" +
      service + 
      ":" + 
      name;
  }

  public DispatchTarget(String formActionAttr) { 
    setTarget(formActionAttr);
  } 

  // target may contain: [[proxy:]service:]name
  public void setTarget(String formActionAttr) {

    original = formActionAttr;

    int idx1 = formActionAttr.lastIndexOf(':');

    if(idx1 == -1) {

      // "servletname" only, so there is no service and no proxy

      name = formActionAttr;
      service = null;
      proxy = null;
    }
    else {
      // A trailing colon gives an empty name, not null.
      this.name = formActionAttr.substring(idx1 + 1); // servlet name field(may be a path or a name of a servlet class)

      // search for the previous colon, before the one just found
      int idx2 = formActionAttr.lastIndexOf(':', idx1 - 1);

      // ":servlet" gives an empty service, not null; only a string with no colon gives a null
      // service.
      if(idx2 == -1) { // no proxy colon 		

        // string may look like "service:servlet" or ":servlet"

        this.service = formActionAttr.substring(0, idx1);
        this.proxy = null;
      }
      else { // proxy colon: "proxy:service:servlet"
        this.service = formActionAttr.substring(idx2 + 1, idx1);
        this.proxy = formActionAttr.substring(0, idx2);
      }

    }

  }

  public String toString() {
    return original;
  }

  // returns name of the servlet or the path string containing the final components.
  public String getName() {
    return name;
  }

  public String getService() {
    return service;
  }
	
  public String getProxy() {
    return proxy;
  }

  public static void main(String args[]) {
    if (args.length <= 0) {
      System.out.println("USAGE: DispatchTarget <string>");
    } 
    else {
      DispatchTarget obj = new DispatchTarget(args[0]);
      System.out.println("name " + obj.getName());
      System.out.println("service " + obj.getService());
      System.out.println("proxy " + obj.getProxy());
    }
  }
}
