package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * The interface for security api implementation
 *
 */
public interface AuthenticationInterface
{
    /**
     * Initializes the authentication plugin instance
     *
     * @param configFile jrun config file
     * @exception Exception on initialization error
     */
    void init(OrderedProperties configFile) throws Exception;

    /**
     * Destroys the authentication plugin instance
     */
    void destroy();

    /**
     * Authenticates a principal with the specified credentials.
     * 
     * @param request servlet request
     * @param authType authentication type
     * @param principalName client's name
     * @param credentials client's password
     * @return authenticated principal or null if authentication failed
     */
    Principal authenticate(HttpServletRequest request, String authType, String principalName, String credentials);

    /**
     * Authenticates a principal with the specified raw credentials.
     * 
     * @param request servlet request
     * @param authType authentication type
     * @param principalName client's name
     * @param credentials client's password
     * @return authenticated principal or null if authentication failed
     */
    Principal authenticate(HttpServletRequest request, String authType, String principalName, byte[] credentials);

    /**
     * Returns true if the passed principal is in the passed roles
     * @param role role name
     * @param principal principal
     * @return true if the principal has the passed role
     */
    boolean isPrincipalInRole(Principal principal, String role);
}
