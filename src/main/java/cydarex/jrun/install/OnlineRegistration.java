package cydarex.jrun.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Sends the registration details as a plain HTTP GET and does not read a reply.
 */
public class OnlineRegistration
{
	public static void main( String args[])
	throws Exception
	{
		// Needs at least four arguments; the fifth, the root directory, is optional and defaults
		// to empty so the marker path becomes relative.
		String name = URLEncoder.encode(args[0]);
		String email = URLEncoder.encode(args[1]);
		String newsletter = args[2];
		String promotions = args[3];
		String rootDir = "";
		if (args.length == 5) rootDir = args[4];

		// Only name and email are URL-encoded; the newsletter and updates values are sent as
		// given.
		String query = "GET /products/jrun/newsletter.jsp?name=" + name +
			"&email=" + email + "&newsletter=" + newsletter +
			"&updates=" + promotions + " HTTP/1.0\r\n\r\n";

		Socket soc = null;
		try
		{
			//open a socket connection
			// The registration.host and registration.port system properties can point it elsewhere.
			soc = new Socket(System.getProperty("registration.host", "syndication.appserver-vendor.example"),
				Integer.getInteger("registration.port", 80).intValue());
			//send the query string to the server
			soc.getOutputStream().write(query.getBytes("ISO-8859-1"));
		}
		catch (IOException e)
		{
			//On Windows, leave a marker file behind to report the failure.
			if (File.separatorChar == '\\')
			{
				String waitFile = rootDir + File.separatorChar + "lib" +
					File.separatorChar + "registration_failed";
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(waitFile);
					fos.write(' ');
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (Exception e2) {}
				}
				// On Windows the marker file alone reports the failure and the process exits
				// normally.
				return;
			}
			//for other platforms, report the failure through the exit code
			System.exit(1);
			return;
		}
		finally
		{
			if (soc != null) soc.close();
		}
	}
}
