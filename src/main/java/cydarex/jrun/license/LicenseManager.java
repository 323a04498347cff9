/*
 * Chooses which License implementation to build from a properties set. Keys are checked in a fixed
 * order: a JRun 3.0 serial first, then the two LiveLicense keys, then the 2.3 key, with a
 * FreeLicense when none is present.
 */
package cydarex.jrun.license;

import cydarex.jrun.License;

import java.util.Properties;

public class LicenseManager {

    /**
     * Create a license from a bunch of properties.
     */
    public static License create(Properties props)
    {
        // JRun30License calls create again with the serial removed to read an upgrade's older key,
        // so this check must stay first.
        if (props.containsKey(JRun30License.SERIAL))
            return new JRun30License(props);
        if (props.containsKey(LiveLicense.JSM_UL))
            return new LiveLicense(props.getProperty(LiveLicense.JSM_UL));
        if (props.containsKey(LiveLicense.JSM_5))
            return new LiveLicense(props.getProperty(LiveLicense.JSM_5));
        if (props.containsKey(JRun233License.LICENSE))
            return new JRun233License(props.getProperty(JRun233License.LICENSE));
        return new FreeLicense();
    }

}
