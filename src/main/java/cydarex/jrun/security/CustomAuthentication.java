package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;

import java.security.Principal;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/*
  This class serves as an example of how to do the actual authentication
  process. This implementation simply takes a userid + password in either a
  header or form-field and compares it with a hash to get the password for
  that user. There are much more advanced ways to do this in a real application
  but this will give an idea of the mechanism involved.
*/

public class CustomAuthentication implements AuthenticationInterface {
  Hashtable users;
  Hashtable roles;

  /**
   * Fills both tables from the service's properties: user.&lt;name&gt;=&lt;password&gt; and
   * role.&lt;role&gt;=&lt;comma list of users&gt;.
   */
  public void init(OrderedProperties properties) throws Exception {
    // this is just a simple hash of usernames and passwords. In a real
    // world scenario we'd process a file or a database, but here we'll
    // use a hash to illustrate the mechanism
    users = PropertiesUtil.getChildren(properties, "user");


    // this is just a simple hash of roles and users (groups). In a real
    // world scenario we'd process a file or a database, but here we'll
    // use a hash to illustrate the mechanism
    roles = PropertiesUtil.getChildren(properties, "role");
  }

  public void destroy() {
    // nothing to cleanup here
  }

  public Principal authenticate(HttpServletRequest request, String realm,
    String authType, byte[] authData) {
    // The bytes become a String in the platform default charset, and then the String overload does
    // the work.
    return authenticate(request, realm, authType, new String(authData));
  }

  // this this is where we do the actual compare, we get the authenticatetype
  // and the authdata. the authdata is always a string so for FORM the 
  // authdata is the form field variable, for other login types it's just the
  // authorization header (which may be slightly encoded)
  public Principal authenticate(HttpServletRequest request, String realm,
    String authType, String authData) {
    String userName = null;
    String userPassword = null;
    String pass = null;
    Principal principal = null;

    // authType must not be null and is matched case-sensitively. Any type other than BASIC or FORM
    // leaves the password null, so the result is null.
    if(authType.equals("BASIC")) {
      if(authData == null || ! authData.toUpperCase().startsWith("BASIC"))
        return null;
      // the authData is encoded using base64 so lets decode this
      // and store the result in a string.
      String data = PropertyFileAuthentication.
        decodeBase64(authData.substring(6));

      // here we parse out the user name and password, the format will
      // always be "user:password"
      int idx = data.indexOf(":");

      // idx > 0 needs a non-empty user name. A leading colon or no colon leaves both fields null,
      // so login fails. Only the first colon splits, so "a:b:c" gives password "b:c".
      if(idx > 0) {
        userName = data.substring(0, idx);
        userPassword = data.substring(idx+1);
      }
    }
    else if(authType.equals("FORM")) {
      // For FORM the realm argument carries the user name and authData the password.
      userName = realm;
      userPassword = authData;
    }

    if(userPassword != null) {
      // here we look up the authentication information based on the username.
      // if it matches then we return a principal, otherwise null is returned.
      pass = (String) users.get(userName);
      if(pass != null && pass.equals(userPassword)) {
        principal = new AuthenticatedPrincipal(userName);
      }
    }

    return principal;
  }

  // this method is used by the container to check to see if the principal 
  // belongs to a role (group). in this implementation we hash groups (employee)
  // to a comma separated list of users.
  public boolean isPrincipalInRole(Principal principal, String role) {
    boolean hasRole = false;
    // Membership is read from the roles table alone; it does not consult users. An unknown role
    // gives false.
    String list = (String) roles.get(role);
    if(list != null) {
      String name = principal.getName();
      StringTokenizer members = new StringTokenizer(list, ",");
      // Members are trimmed, so "a, b" matches "b". Comparison is case-sensitive and stops at the
      // first match.
      while(!hasRole && members.hasMoreTokens()) {
        hasRole = members.nextToken().trim().equals(name);
      }
    }

    return hasRole;
  }
}
