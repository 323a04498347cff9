/*
 * Builds license properties from command-line serial numbers, asks the license manager for a
 * License, optionally saves the properties under the root directory's lib folder, and reports the
 * outcome through the exit code. The codes are 0 for valid, 1 for an invalid or unrecognised
 * serial, 2 for an upgrade without an -o serial, and 13 for a missing -c.
 */
package cydarex.jrun.install;

import cydarex.jrun.License;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.license.LicenseManager;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LicenseChecker
{
	public static void main( String args[]) throws IOException
	{
		// -i asks for the properties to be saved, -c gives the required serial stored as
		// serial.serial_number, -o gives a further serial, and -j overrides the jrun.rootdir
		// property.
		Getopt g = new Getopt("LicenseChecker", args, "ic:o:j:");
		int ch;
		boolean install = false;
		String deferredSerial = null;
		String serialNumber = null;
		String rootDir = System.getProperty("jrun.rootdir");

		while ((ch = g.getopt()) != -1)
		{
			switch (ch)
			{
				case 'i':
					install = true;
					break;
				case 'c':
					deferredSerial = g.getOptarg();
					break;
				case 'o':
					serialNumber = g.getOptarg();
					break;
				case 'j':
					rootDir = g.getOptarg();
					break;
			}
		}

		if (deferredSerial == null)
		{
			System.err.println("LicenseChecker called incorrectly");
			System.exit(13); 
		}

		Properties props = new Properties();
		props.put("serial.serial_number", deferredSerial);
		if (serialNumber != null)
		{
			String licenseKey = null;
			// Percent signs are turned into spaces, so XX%JSM.5%1 becomes XX JSM.5 1; the first
			// matching test picks the key, here JSM.5.
			serialNumber = serialNumber.replace('%', ' ');
			if (serialNumber.startsWith("JR23"))
				licenseKey = "license";
			else if (serialNumber.indexOf("JSM.5") != -1)
				licenseKey = "JSM.5";
			else if (serialNumber.indexOf("JSM.UL") != -1)
				licenseKey = "JSM.UL";
			else
				System.exit(1);
			props.put(licenseKey, serialNumber);
		}

		JRun30License.setInstallDate(props, System.currentTimeMillis());
		License lic = LicenseManager.create(props);
		
		// an upgrade license needs the previous serial number
		if (lic.isUpgrade() && serialNumber == null)
			System.exit(2);
			
		if (install)
		{
			// save it out to lib/serial_number.properties
			FileOutputStream fos = null;
			try {

				// The file is written before validity is checked, so an invalid license is still
				// saved.
				if (lic.getExpirationDate() == License.UNLIMITED_EXPIRATION)
					props.remove("serial.installtime");

				String path =
					rootDir + File.separator + "lib" + File.separator + "serial_number.properties";
				fos = new FileOutputStream(path);
				props.save(fos, null);
			} finally {
				if (fos != null)
					fos.close();
			}
		}

		if (!lic.isValid())
			System.exit(1);
		else
			System.exit(0);
	}
}
