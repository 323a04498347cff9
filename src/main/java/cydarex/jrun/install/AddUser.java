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
 * existing entries, and stores the password crypted with a random salt.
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

			// The password is crypted with a random salt, which the stored value begins with.
			addProps.putProperty("password.login." + args[1], UnixCrypt.crypt( UnixCrypt.randomSalt(), args[2]));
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
