/*
 * Command-line step that changes one key, control.endpoint.main.port, in the properties file named
 * by the first argument, setting it to the second argument. It loads the whole file into an
 * OrderedProperties, replaces that value, and writes the file back to the same path. The outcome
 * goes to install.log beside the file and to the console.
 */
package cydarex.jrun.install;

import cydarex.jrun.util.OrderedProperties;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Simple class to set the port number on the internal Control listener.
 **/
public class SetControlPort {

	public static void main(String[] args) {
		InputStreamReader reader = null;
		OutputStreamWriter out = null;
		PrintWriter log = null;

		try {
			if ((args.length < 1) || (args.length > 2)) {
				System.err.println("Usage: java cydarex.jrun.install.SetControlPort <full path to local.properties> <port number>");
				return;
			}
			File jrunPropsFile = new File(args[0]);
			log = new PrintWriter(new FileWriter(new File(jrunPropsFile
					.getParent(), "install.log")));

			reader = new FileReader(args[0]);
			OrderedProperties jrunProperties = new OrderedProperties();

			jrunProperties.load(reader);
			// The reader is closed before the FileWriter below opens the same path, because
			// opening that writer empties the file.
			reader.close();

			jrunProperties.putProperty("control.endpoint.main.port", args[1]);

			out = new FileWriter(args[0]);
			jrunProperties.store(new PrintWriter(out));
			out.close();
			// The word "success" goes to both the log and standard output, so a calling installer
			// can check the result.
			log.print("success");
			log.flush();
			log.close();
			System.out.print("success");
		} catch (Exception exc) {
			// log stays null if the failure came before or during creation of the log file; the
			// message then reaches only standard error.
			if (log != null) {
				log.println("Error setting Control port number: " + exc.getMessage());
				log.flush();
				try {
					log.close();
				} catch (Exception ex) {
				}
			}
			System.err.println("Error setting Control port number: "
					+ exc.getMessage());
		}
	}
}
