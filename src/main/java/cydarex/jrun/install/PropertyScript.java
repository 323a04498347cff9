package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.UnixCrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * Applies a line-based script of property edits to one or more ordered property files.
 */
public class PropertyScript
{

	/**
	 * Load properties from file handling ordering.
	 */
	private static OrderedProperties loadFileProperties (String filename)
		throws FileNotFoundException, IOException
	{
		InputStreamReader fr = new FileReader(filename);
		OrderedProperties props = new OrderedProperties();
		props.load(fr);
		fr.close();
		return props;
	}

	/**
	 * Store properties into file maintaining ordering.
	 */
	private static void saveOrderedProperties (OrderedProperties props, String filename)
		throws FileNotFoundException, IOException
	{
		OutputStreamWriter fw = new FileWriter( filename);
		props.store(new PrintWriter(fw));
		fw.close();
	}

	public static void main( String[] args)
		throws FileNotFoundException, IOException
	{
		String propertyFileName = null;
		String scriptFileName = null;

		if( (args.length != 1) && (args.length != 2) )
		{
			System.err.println(
				"Usage: java cydarex.jrun.install.propertyScript " +
				"[property-file] script-file");
			return;
		}

		if( args.length == 1)
			scriptFileName = args[0];
		else
		{
			propertyFileName = args[0];
			scriptFileName = args[1];
		}

		executeScript( scriptFileName, propertyFileName);
	}

	/**
	 * Fills the three buffers from one line; any field not present is left empty, and the value
	 * keeps everything after the key, inner spaces included.
	 */
	private static void parse_line (String line,
		StringBuffer command, StringBuffer key, StringBuffer value)
	{
		// parse a line into it's command, key, value components.
		// this parser supports the formatting "command key" or
		// "command key value" where an arbitrary number of spaces,
		// tab or any white space character separates each field
		// in the command line.

		StringBuffer sb = new StringBuffer( line);

		int scanIndex = 0;

		// clear the command, key, and value fields if necessary
		if( command.length() > 0) command.setLength( 0);
		if( key.length() > 0) key.setLength( 0);
		if( value.length() > 0) value.setLength( 0);

		// strip off the leading whitespace
		for( ; scanIndex < line.length() && Character.isSpace(
			sb.charAt( scanIndex)); scanIndex++) ;
		if( scanIndex >= line.length()) return;

		// get the command
		int start = scanIndex;
		for( ; scanIndex < line.length() && !Character.isSpace(
			sb.charAt( scanIndex)); scanIndex++) ;
		command.append( sb.toString().substring( start, scanIndex));
		if( scanIndex >= line.length()) return;

		// strip off the white space before the key
		for( ; scanIndex < line.length() && Character.isSpace(
			sb.charAt( scanIndex)); scanIndex++) ;
		if( scanIndex >= line.length()) return;

		// get the key
		start = scanIndex;
		for( ; scanIndex < line.length() && !Character.isSpace(
			sb.charAt( scanIndex)); scanIndex++) ;
		key.append( sb.toString().substring( start, scanIndex));

		// strip off the white space before the value
		for( ; scanIndex < line.length() && Character.isSpace(
			sb.charAt( scanIndex)); scanIndex++) ;
		if( scanIndex < line.length())
			value.append( sb.toString().substring( scanIndex, line.length()));

	}

	private static void execError (
		String scriptFileName,
		LineNumberReader scriptFileReader,
		String message)
	{
		System.err.println (
			"\"" + scriptFileName + "\", line " +
			scriptFileReader.getLineNumber() + ": " +
			message);
	}

	/**
	 * A script that cannot be opened is reported on stderr rather than thrown.
	 */
	public static void executeScript (String scriptFileName, String propertyFileName)
		throws FileNotFoundException, IOException
	{
		try
		{
			executeScript(scriptFileName,
				new FileReader(scriptFileName), propertyFileName);
		}
		catch( FileNotFoundException e)
		{
			System.err.println( scriptFileName + ": Cannot open file");
			System.err.println( e.getMessage());
		}
	}

	/**
	 * Each "file" command saves the current file before switching, and the last file is saved at
	 * the end, so edits are written only at those points.
	 */
	public static void executeScript( String scriptFileName, Reader r,
		String propertyFileName)
		throws IOException
	{
		OrderedProperties props = null;
		LineNumberReader lnr = new LineNumberReader(new BufferedReader(r));

		// get a properties from the property file
		if( propertyFileName != null)
			props = loadFileProperties(propertyFileName);

		StringBuffer command = new StringBuffer(1024);
		StringBuffer key = new StringBuffer(1024);
		StringBuffer value = new StringBuffer(10240);

		String line;
		while ((line = lnr.readLine()) != null)
		{
			// check if we have a line continuation
			while( line.endsWith( "\\"))
				line = line.substring( 0, line.length() - 1) + "\n" + lnr.readLine();

			parse_line(line.trim(), command, key, value);
			String com = command.toString();
			String k = key.toString();
			String v = value.toString();

			// jump to next line if this is a comment or a blank line
			if( com.startsWith( "#") || com.length() == 0)
				continue; 

			if( com.equalsIgnoreCase( "file"))
			{
				try
				{
					// save out the current properties
					if (propertyFileName != null)
						saveOrderedProperties(props, propertyFileName);

					// load in the new properties
					propertyFileName = k;
					File f = new File( propertyFileName);

					// if file does not exist, make it instead of generating error
					if( f.exists())
						props = loadFileProperties(propertyFileName);
					else
						props = new OrderedProperties();
				}
				catch( FileNotFoundException e)
				{
					execError(scriptFileName, lnr,
						propertyFileName + ": file not found"); 
					return;	
				}
			}
			else // check if we are set to an active properties file
			{
				// Every command other than "file" needs an open properties file, from the argument
				// or an earlier "file" command.
				if (props == null)
				{
					execError (scriptFileName, lnr,
						"\"file\" must be first command in script.");
					return;
				}
				else if( com.equalsIgnoreCase( "replace")
					|| com.equalsIgnoreCase( "add"))
				{
					props.put (k, v);
				}
				else if (com.equalsIgnoreCase( "adduser"))
				{
					props.putProperty ("password.login." + k, UnixCrypt.crypt (UnixCrypt.randomSalt(), v));
					props.putProperty ("permission.login." + k, "*"); 
				}
				else if (com.equalsIgnoreCase( "comment"))
				{
					// Attaches the value as a comment before key k, keeping its present value.
					props.putProperty(new String(v + "\n"), k, (String)props.get(k));
				}
				else if( com.equalsIgnoreCase( "delete"))
				{
					props.remove(k);
				}
				else if (com.equalsIgnoreCase( "time"))
				{
					// The int literal is sign-extended, so the mask fills the upper 32 bits with
					// ones too.
					final long MASK = 0xCAFEBABE;
					long time = System.currentTimeMillis();
					// Swaps the high and low 32 bits of the time before masking.
					long t1 = (time << 32);
					long t2 = (time >>> 32);
					long result = (t1 | t2) ^ MASK;
					props.putProperty(k, String.valueOf(result));
				}
				else if( com.equalsIgnoreCase( "unplug"))
				{
					if( k.equalsIgnoreCase( "servlet"))
					{
						props.removeProperties( "servlet.*");
						props.removeProperties( "webapp.*");
						props.removeProperties( "session.*");
						props.removeProperties( "jcp.*");
						props.removeProperties( "web.*");
						props.removeProperties( "jsp.*");
						props.removeProperties( "jsprt.*");
						props.removeProperties( "file.*");
						props.removeProperties( "authentication.*");
						props.removeProperties( "ssifilter.*");
						props.removeProperties( "urlfilter.*");
						props.removeProperties( "template.*");
						props.removeProperties( "templatefilter.*");
						props.removeProperties( "invoker.*");
						props.removeProperties( "remote.*");
					}
					else if( k.equalsIgnoreCase( "ejb"))
						props.removeProperties( "ejb.*");
				}
				else if( com.equalsIgnoreCase( "clear"))
				{
					props.put (k, "");
				}
				else if( com.equalsIgnoreCase( "append"))
				{
					String currentProp = (String)props.get(k);
					if( (currentProp == null) || (currentProp.length() == 0))
					{
						// if it's empty then lets just insert it
						props.putProperty( k, v);
					}
					else
					{
						// else lets just append it to the old value
						props.putProperty( k, currentProp + v);
					}
				}
				else if( com.equalsIgnoreCase( "ejb_append"))
				{
					String currentProp = (String)props.get(k);
					if( (currentProp == null) || (currentProp.length() == 0))
					{
						// if it's empty then lets just insert it
						props.putProperty( k, v);
					}
					else
					{
						// else lets just append it to the old value
						String value1 = currentProp + v;

						// now append ejb after the servlet mapping in the list if both are present
						int first, second;
						// If the servlet entry comes before the ejb entry, it is moved to the end,
						// e.g. "{servlet.services},{ejb.services}" becomes
						// "{ejb.services},{servlet.services}".
						if( ((first = value1.indexOf( "{servlet.services}")) != -1) 
							&& ((second = value1.indexOf( "{ejb.services}")) != -1)
							&& (first < second))
						{
							StringTokenizer st = new StringTokenizer(value1, ",");

							String temp = "";
							while( st.hasMoreTokens())
							{
								String nextToken = st.nextToken();
								if( !nextToken.equals( "{servlet.services}"))
									temp += "," + nextToken;
							}

							value1 = (temp + ",{servlet.services}").substring(1);
						}

						props.putProperty( k, value1);
					}
				}
				else if( com.equalsIgnoreCase( "append_space"))
				{
					String currentProp = (String)props.get(k);
					if( (currentProp == null) || (currentProp.length() == 0))
					{
						// if it's empty then lets just insert it
						props.putProperty( k, v);
					}
					else
					{
						// else lets just append it to the old value, seperate by a space
						props.putProperty( k, currentProp + " " + v);
					}
				}
				else if( com.equalsIgnoreCase( "token_remove"))
				{
					String currentProp = (String)props.get(k);
					if( (currentProp != null) && (currentProp.length() != 0))
					{
						// if the value exists within the currentProp, parse and strip out
						StringTokenizer st = new StringTokenizer(currentProp, ",;: ", true);
						String temp = "";
						boolean thrownAway = false;

						while( st.hasMoreTokens())
						{
							String tok = st.nextToken();
							if (tok.equals(v))
								thrownAway = true;
							else if (thrownAway)
								thrownAway = false;
							else
								temp += tok;
						}

						props.putProperty( k, temp);
					}
				}
				else if (com.equalsIgnoreCase( "port"))
				{
					// The value must be "min,max"; without a comma substring throws.
					String[] args = new String[2];
					args[0] = v.substring(0, v.indexOf( ","));
					args[1] = v.substring(v.indexOf( ",") + 1);

					// Stores "-1" when no free port is found or the range is bad.
					props.put (k, GetControlPort.scan( args));
				}
				else
				{
					execError (scriptFileName, lnr,
						"unknown command: " + com);
				}
			}
		}

		// save out the final property file cycle
		if (propertyFileName != null)
			saveOrderedProperties(props, propertyFileName);

		lnr.close();
	}
}
