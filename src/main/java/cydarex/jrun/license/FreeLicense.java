package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Date;

/**
 * This class represents the basic JRun 3 license.  It never
 * expires and limits the maximum number of concurrent
 * connections to three.
 */
public class FreeLicense implements License {

    /**
     * LicenseManager.create returns this when no known key property is present, so it must stay
     * usable without any key.
     */
    FreeLicense() {}

    /**
     * Is this a valid license?
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     * Provide the maximum number of concurrent connections allowed by
     * this license.
     */
    public int getMaxConcurrency()
    {
        // A fixed cap of 3. A value of 0 would mean unlimited to LicenseService.
        return 3;
    }

    /**
     * Provide the date this license expires.
     */
    public Date getExpirationDate()
    {
        // Return the shared constant itself, because other licenses test for it with == rather
        // than equals.
        return License.UNLIMITED_EXPIRATION;
    }

    /**
     * Provide the name of this edition of JRun.
     */
    public String getEdition()
    {
        return RB.getString(this, "FreeLicense.edition");
    }

    /**
     * Provide the major version code
     */
    public int getMajorVersion()
    {
        return 3;
    }

    /**
     * True if this is an upgrade license.
     */
    public boolean isUpgrade()
    {
         return false;
    }

    /**
     * True if this license has expired.
     */
    public boolean isExpired() { return false; }

    /**
     * Provide the number of evaluation days provided by this license.
     */
    public int getEvalDays() { return 0; }

    /**
     * Provide the number of days left on the evaluation license.
     */
    public long getEvalDaysLeft() { return 0; }
}
