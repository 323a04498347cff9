/*
 * Prints a report on the running JVM to standard output or a file, checking it against the
 * cydarex.jrun.install.jvmlist resource bundle. main loads the bundle into a shared static field
 * before recommend runs, and every helper writes through the shared out writer. matchJvm looks for
 * an exact vendor, version and platform match; only when none exists does listRecommendation print
 * the entries listed for the current platform. Both walk the same key scheme: comma lists under
 * platform-os and jdk, and for each pair a count plus numbered vendor-version, comment and url
 * entries.
 */
package cydarex.jrun.install;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class JvmAdvisor
{
	// get JVM Info
	private static String javaVendor = System.getProperty("java.vendor");
	private static String javaVersion = System.getProperty("java.version");
	private static String osName = System.getProperty("os.name");
	private static String osVersion = System.getProperty("os.version");
	private static String osArch = System.getProperty("os.arch");
	private static String javaClassVersion = System.getProperty("java.class.version");
	private static String javaVendorURL = System.getProperty("java.vendor.url");
	private static ResourceBundle bundle = null;
	/**
	 * Defaults to standard output; main replaces it with a file writer when an output path is
	 * given, and closes it at the end.
	 */
	private static PrintWriter out = new PrintWriter(System.out);

	public static void main( String[] args)
	throws Exception
	{
		if( args.length > 1)
		{
			System.err.println( "Usage: java cydarex.jrun.install.JvmAdvisor [output file]");
			return;
		}

		if( args.length == 1)
		{
			out = new PrintWriter(new FileWriter( args[0]));
		}

		// This must be loaded before recommend, since matchJvm and listRecommendation read it
		// through this static field; a missing bundle throws out of main.
		bundle = ResourceBundle.getBundle("cydarex.jrun.install.jvmlist");

		out.println( "JRun Java Virtual Machine Advisor");
		out.println( "");
		out.println( "JRun, like every Java application, is very dependent on the reliability");
		out.println( "and features available on the Java Virtual Machine (JVM) that it is executing");
		out.println( "within. To get the best possible performance from JRun, please ensure that");
		out.println( "you are using the latest production-quality JVM available for your hardware.");
		out.println( "");
		out.println( "You are using the " + javaVersion + " JVM from " + javaVendor);
		out.println( "");
		
		recommend();

		out.println( "");
		out.println( "The JRun Developer Center, http://www.appserver-vendor.example/developer/jrunreferencedesk,");
		out.println( "contains up-to-date information on the JVMs available for many popular hardware");
		out.println( "platform.");
		out.flush();
		out.close();
	}

	private static void recommend()
	{
		if( !matchJvm())
		{
			out.println( "No information is available for this JVM.  Please refer");
			out.println( "to your JVM vendor for any further information.");
			out.println( "");
			out.println( "Here is a list of recommended JVMs.");
			out.println();

			listRecommendation();
		}
	}

	private static boolean matchJvm()
	{
		String os = bundle.getString( "platform-os");
		String jdk = bundle.getString( "jdk");

		StringTokenizer st = new StringTokenizer(jdk, ",");
		while( st.hasMoreTokens())
		{
			String jdkToken = st.nextToken();

			StringTokenizer st1 = new StringTokenizer(os, ",");
			while( st1.hasMoreTokens())
			{
				String osToken = st1.nextToken();
				int platformCount = 0;
				try
				{
					// Keys are built from the jdk token, the os token and a suffix, so jdk token j
					// and os token x86-Windows_NT give j.x86-Windows_NT.count; a missing or
					// non-numeric count leaves 0, and that pair is skipped.
					platformCount =
						Integer.parseInt( bundle.getString(
							jdkToken + "." + 
							osToken + ".count"));
				}
				catch( Exception e)
				{
				}

				for( int i = 0; i < platformCount; i++)
				{
					try
					{
						String vendorVersion = bundle.getString( jdkToken + "." +
							osToken + ".vendor-version." + i);

						// The entry splits at its first hyphen, so vendorA-1.3.0 gives vendor
						// vendorA and version 1.3.0; an entry with no hyphen throws and, like a
						// missing key, is skipped by the catch.
						String vendor = vendorVersion.substring( 0, vendorVersion.indexOf( "-"));
						String version = vendorVersion.substring( vendorVersion.indexOf( "-") + 1);

						String comment = bundle.getString( jdkToken + "." +
							osToken + ".comment." + i);

						// The platform token must equal the architecture, a hyphen and the OS
						// name, with spaces turned to underscores, so arch x86 and OS Windows NT
						// give x86-Windows_NT; the first full match ends the search.
						if( javaVendor.equals(vendor)
							&& javaVersion.equals(version)
							&& osToken.equals( osArch.replace(' ','_') + "-" + osName.replace(' ','_')))
							{
								out.println( "You are using one of our recommended JVMs.");
								return true;
							}
						}
						catch( Exception e)
						{
						}
					}
				}
			}

		return false;
	}

	private static void listRecommendation()
	{
		String os = bundle.getString( "platform-os");
		String jdk = bundle.getString( "jdk");

		StringTokenizer st = new StringTokenizer(jdk, ",");
		while( st.hasMoreTokens())
		{
			String jdkToken = st.nextToken();

			StringTokenizer st1 = new StringTokenizer(os, ",");
			while( st1.hasMoreTokens())
			{
				String osToken = st1.nextToken();
				int platformCount = 0;
				try
				{
					platformCount =
						Integer.parseInt( bundle.getString(
							jdkToken + "." +
							osToken + ".count"));
				}
				catch( Exception e)
				{
				}

				for( int i = 0; i < platformCount; i++)
				{
					// These lookups have no catch around them, so a missing key or a value without
					// a hyphen propagates out through main.
					String vendorVersion = bundle.getString( jdkToken + "." +
						osToken + ".vendor-version." + i);

					String vendor = vendorVersion.substring( 0, vendorVersion.indexOf( "-"));
					String version = vendorVersion.substring( vendorVersion.indexOf( "-") + 1);

					String comment = bundle.getString( jdkToken + "." +
						osToken + ".comment." + i);

					String url = bundle.getString( jdkToken + "." +
						osToken + ".url." + i);


					// Only entries for the current platform are printed, in jdk-list then
					// platform-list order; vendor and version are not compared here.
					if( osToken.equals( osArch.replace(' ','_') + "-" + osName.replace(' ','_')))
					{
						out.println( "JDK Vendor  : " + vendor);
						out.println( "JDK Version : " + version);
						out.println( "Comment     : " + comment);
						out.println( "Vendor URL  : " + url);
						out.println();
					}
				}
			}
		}
	}
}
