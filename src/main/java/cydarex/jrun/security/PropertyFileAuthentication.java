package cydarex.jrun.security;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.UnixCrypt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication against a property file in the format written by the AddUser tool:
 * <pre>
 *   password.login.&lt;user&gt;=&lt;crypted password&gt;
 *   permission.login.&lt;user&gt;=&lt;comma list of roles, or * for every role&gt;
 * </pre>
 * The passwords are crypt(3) hashes whose first two characters are the salt. The file is named
 * by the "file" property and read once, at init.
 */
public class PropertyFileAuthentication implements AuthenticationInterface
{
    OrderedProperties users;

    public void init(OrderedProperties properties) throws Exception
    {
        String fileName = properties.getProperty("file");
        if (fileName == null)
            throw new Exception(RB.getString(this, "PropertyFileAuthentication.NoFile"));

        users = new OrderedProperties();
        // A missing or unreadable file throws here and fails init. The stream is closed whether or
        // not load succeeds.
        InputStream in = new FileInputStream(fileName);
        try
        {
            users.load(in);
        }
        finally
        {
            in.close();
        }
    }

    public void destroy()
    {
    }

    public Principal authenticate(HttpServletRequest request, String userName,
        String authType, byte[] authData)
    {
        // The bytes are decoded with the platform default charset.
        return authenticate(request, userName, authType, new String(authData));
    }

    /**
     * For BASIC, authData is the Authorization header; for FORM, userName and authData are the
     * user name and password from the login form.
     */
    public Principal authenticate(HttpServletRequest request, String userName,
        String authType, String authData)
    {
        String password = null;

        if ("BASIC".equalsIgnoreCase(authType))
        {
            // The scheme name is matched without case, and the six characters of "BASIC " are cut
            // off before decoding.
            if (authData == null || !authData.toUpperCase().startsWith("BASIC "))
                return null;
            // "user:password"
            String data = decodeBase64(authData.substring(6));
            int idx = data.indexOf(':');
            // Only the first colon splits, so "ann:a:b" gives user "ann" and password "a:b". With
            // no colon, or an empty user name, password stays null and the check below fails.
            if (idx > 0)
            {
                // For BASIC, the name in the header replaces the userName argument.
                userName = data.substring(0, idx);
                password = data.substring(idx + 1);
            }
        }
        else if ("FORM".equalsIgnoreCase(authType))
        {
            password = authData;
        }

        // Any authType other than BASIC or FORM leaves password null and fails here.
        if (userName == null || password == null)
            return null;

        String crypted = users.getProperty("password.login." + userName);
        // the stored hash starts with its salt
        if (crypted == null || crypted.length() < 2
            || !crypted.equals(UnixCrypt.crypt(crypted, password)))
            return null;

        return new AuthenticatedPrincipal(userName);
    }

    /**
     * True if the user's permission list holds the role, or is "*".
     */
    public boolean isPrincipalInRole(Principal principal, String role)
    {
        // Roles are compared exactly after trimming spaces. A user with no permission entry has no
        // roles.
        String list = users.getProperty("permission.login." + principal.getName());
        if (list != null)
        {
            StringTokenizer roles = new StringTokenizer(list, ",");
            while (roles.hasMoreTokens())
            {
                String r = roles.nextToken().trim();
                if (r.equals("*") || r.equals(role))
                    return true;
            }
        }
        return false;
    }

    /**
     * Decode the Base64 credentials of a BASIC Authorization header, byte for byte as
     * ISO-8859-1. Characters outside the Base64 alphabet, such as white space, are skipped;
     * undecodable data gives an empty string.
     *
     * @param data the Base64 text
     * @return the decoded text, normally "user:password"
     */
    public static String decodeBase64(String data)
    {
        try
        {
            return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.ISO_8859_1);
        }
        catch (IllegalArgumentException e)
        {
            // The empty result has no colon, so authentication fails for it.
            return "";
        }
    }
}
