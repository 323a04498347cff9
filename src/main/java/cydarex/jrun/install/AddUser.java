package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.UnixCrypt;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Command-line installer step that adds a login to a pass.properties file, keeping the order of
 * existing entries, and stores the password crypted with the username as the second argument.
 */
public class AddUser
{
	public static void main( String[] args)
	{
		try
		{
			// The file, the user name and the password are all needed.
			if( args.length != 3)
			{
				System.err.println( "Usage: java cydarex.jrun.install.AddUser <full path to pass.properties> <username> <password>");
				return;
			}
			InputStreamReader fr = new FileReader(args[0]);
			OrderedProperties addProps = new OrderedProperties();
			addProps.load(fr);
			fr.close();

			addProps.putProperty("password.login." + args[1], UnixCrypt.crypt( args[1], args[2]));
			// The crypt call takes the username in the place of the salt, so the same name and
			// password always give the same stored value.
			addProps.putProperty("permission.login." + args[1], "*"); 
			OutputStreamWriter fw = new FileWriter(args[0]);
			addProps.store(new PrintWriter(fw));
			fw.close();

			System.out.print( "success"); 
		}
		catch( Exception e)
		{
			System.err.println( "Error adding user: " + e.getMessage());
		}
	}
}
