package cydarex.jrun.install;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class GetControlPort
{
	public static void main( String[] args)
	{
		System.out.print( scan( args));
	}

	public static String scan( String[] args)
	{
		try
		{
			if( args.length < 1 || args.length > 3)
			{
				System.err.println( "Usage: java cydarex.jrun.install.GetControlPort <min> <max> [output file]");
				return "-1";
			}
			
			int min = Integer.parseInt( args[0]);
			int max = Integer.parseInt( args[1]);
			int port = min;
			boolean inUse = true;
					
			Socket nextUp = null;
			
			// Scanning stops at the first refused connection: with min 8000 and max 8010, if 8000
			// and 8001 accept and 8002 refuses, port ends as 8002.
			for( int i = min; i <= max && inUse; i++)
			{
				port = i;
				if( inUse)
				{
					try
					{
						// a successful connection means the port is taken, so keep scanning
						nextUp = new Socket("127.0.0.1", port);
						inUse = true;
						try { nextUp.close(); } catch( Exception e1) {}
						nextUp = null;
					}
					catch( Exception e)
					{
						// nothing listens on this port, so it is free
						inUse = false;
					}
				}
			}
	
			if( args.length == 3)
			{
				PrintWriter pw = new PrintWriter(new FileWriter( args[2]));
				pw.print( ""+port);
				pw.flush();
				pw.close();
			}
	
			
			return ""+port;
	
		}
		catch( Exception e)
		{
			System.err.println( "Error getting control port number: " + e.getMessage());
		}

		return "-1";

	}
}
