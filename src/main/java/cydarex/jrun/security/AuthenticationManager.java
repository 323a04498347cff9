package cydarex.jrun.security;

import java.io.IOException;

/**
 * Interface for factory that supports adding users.
 */
public interface AuthenticationManager
{

	public boolean isUser(String user);
	/**
	 * Returns whether the user was added; an IOException means storage failed.
	 */
	public boolean addUser(String user, String password) throws IOException;
	public boolean changePassword(String user, String oldPassword, String newPassword) throws IOException;

}
