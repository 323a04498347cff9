/*
 * Loads license properties from the file named by the licensefile init parameter and builds a
 * License with LicenseManager. It then logs the license's validity, expiration and connection
 * limit, and registers it with the service framework. With no parameter or no such file, the
 * properties stay empty and a FreeLicense results.
 */
package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Service that reads the license file and registers the resulting
 * license with JRun.
 */
public class LicenseService extends ServletService {

    // Version constants

    public final static int JSM_MAJOR_VERSION = 1;
    public final static int JSM_MINOR_VERSION = 0;

    // Member data.

    private String licenseKey;

    // Servlet overriden methods.


    public String getServletInfo()
    {
        return RB.getString(this, "LicenseService.ServletInfo");
    }

    public void init() throws Exception
    {
        String licenseFile = getInitParameter("licensefile");
        Properties jsmProperties = new OrderedProperties();

        if (licenseFile != null) {
            InputStream in = null;
            // Only a missing file is tolerated; any other IOException from load propagates out of
            // init.
            try {
                in = new FileInputStream(licenseFile);
                jsmProperties.load(in);
            } catch (FileNotFoundException e) {
            } finally {
                if (in != null)
                    try { in.close(); } catch (IOException e) {};
            }
        }

        License jsm = LicenseManager.create(jsmProperties);

        // Is this a valid license?

        if (!jsm.isValid())
        {
            // An invalid license is only logged, not rejected. The LiveLicense and JRun233License
            // getters used below throw IllegalStateException when invalid, which ends init before
            // registration.
            getLogger().logWarning(RB.getString(this, "LicenseService.Invalid", licenseFile));
        }

        // Is this expired?
        Date expires = jsm.getExpirationDate();

        // Only a non-null date is reported, and it is logged as a warning whether or not it has
        // passed.
        if (expires != null)
        {
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String expDateString = fmt.format(expires);

            if (jsm.isExpired())
            {
                getLogger().logWarning(RB.getString(this, "LicenseService.Expired", jsm.getEdition(), expDateString));
            }
            else
            {
                getLogger().logWarning(RB.getString(this, "LicenseService.Expiration", jsm.getEdition(), expDateString));
            }
        }

        // What's the maximum allowable concurrency?

        int concurrency = jsm.getMaxConcurrency();

        // Zero means no limit. For example, an expired JRun 3.0 evaluation reports 3 and takes the
        // Limited message.
        if (concurrency == 0)
        {
            getLogger().logInfo(RB.getString(this, "LicenseService.Unlimited", jsm.getEdition()));
        }
        else
        {
            getLogger().logInfo(RB.getString(this, "LicenseService.Limited", new Integer(concurrency)));
        }

        // Let JRun know about this license.
        registerService(jsm);
    }
}
