package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents an expiring beta version of the engine.
 * It allows unlimited concurrent connections until its expiration
 * date has been reached, and a maximum of 3 concurrent connections
 * once expired.
 */
public class BetaLicense implements License {

     /**
      * Calendar months are zero-based, so 6 is July. Only year, month and day are set, so the time
      * of day stays at the clock time of construction.
      */
     private Calendar beta_expires = Calendar.getInstance();
     private boolean expired;

    BetaLicense()
    {
        beta_expires.set(2000, 6, 15);
        // Expiry is decided once, when the object is built, and does not change for the life of
        // the instance.
        this.expired = (new Date()).after(beta_expires.getTime());
    }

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
        // 0 means unlimited to callers such as LicenseService, so only an expired beta is capped.
        if (expired)
		return 3;
	else
		return 0;
    }

    /**
     * Provide the date this license expires.
     */
    public Date getExpirationDate()
    {
	return beta_expires.getTime();
    }

    /**
     * Provide the name of this edition of JRun.
     */
    public String getEdition()
    {
        return RB.getString(this, "BetaLicense.edition");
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
    public boolean isExpired() { return expired; }

    /**
     * Provide the number of evaluation days provided by this license.
     */
    public int getEvalDays() { return 0; }

    /**
     * Provide the number of days between now and the expiration date.
     * Caveat: once expired, this is the number of days since expiration.
     */
    public long getEvalDaysLeft() {
        // These hold seconds, not milliseconds. Math.abs makes the result count days since expiry
        // once past it, and the division truncates, so 36 hours gives 1.
        long nowMillis = new Date().getTime() / 1000;
        long expMillis = beta_expires.getTime().getTime() / 1000;

        return Math.abs(expMillis - nowMillis) / (60*60*24);
    }
}
