package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a JRun 2.3.x license key.
 */
public class JRun233License implements License {
   
    public final static String LICENSE = "license";

    private final static String JR23PR = "JR23PR";
    private final static String JR23UL = "JR23UL";
    private final static String JR23EV = "JR23EV";

    /**
     * 365 * 28 = 10220 days, with leap days not counted.
     */
    private static long daysSince98 = 365*28;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which still fits in int arithmetic before widening to
     * long.
     */
    private static long millisToDays = 1000*60*60*24;
    private static long magicMultiplier = 6;

    private String edition = null;
    private Date expDate = License.UNLIMITED_EXPIRATION;
    private boolean expired = false;
    private int expireDays = 0;

    JRun233License(String licenseKey)
    {
        // Every later substring assumes exactly 18 characters. Any other length leaves edition
        // null, so isValid is false and checked getters throw.
        if(licenseKey == null || licenseKey.length() != 18) {
            // Missing key or wrong length: leave the license invalid.
            return;
	}

        if(licenseKey.startsWith(JR23PR) && licenseKey.substring(10,14).equals("0625")) {
            // Store the constant itself so later == tests on edition hold.
            edition = JR23PR;
	}
        else if(licenseKey.startsWith(JR23UL) && licenseKey.substring(10,14).equals("0405")) {
            edition = JR23UL;
        }
        else if(licenseKey.startsWith(JR23EV)) {
            edition = JR23EV;

            // Characters 10-13 hold the expiration day, scaled by magicMultiplier
            expireDays = Integer.parseInt(licenseKey.substring(10,14));
            // For example "0630" becomes 630 / 6 = 105, and 105 + 10220 = 10325 days after the
            // epoch. Integer division truncates, and a non-digit field throws
            // NumberFormatException out of the constructor.
            expireDays = (int)(expireDays / magicMultiplier);
            expireDays = (int)(expireDays + daysSince98);

            // Days are added to the epoch in the local time zone.
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTime(new Date(0));
            tempCal.add(Calendar.DATE, expireDays);
            expDate = tempCal.getTime();

            // Time since daysSince98 in days
	    long timeDiff = new Date().getTime() / millisToDays - daysSince98;
	    expired = (timeDiff * magicMultiplier) > expireDays;
        }
    }

    /**
     * Is this a valid license?
     */
    public boolean isValid()
    {
        return edition != null;
    }

    /**
     * Provide the date this license expires.
     */
    public Date getExpirationDate() {
        checkValid();
	return expDate;
    }

    /**
     * Provide the maximum number of concurrent connections allowed by
     * this license.
     */
    public int getMaxConcurrency()
    {
        checkValid();
        // == is enough because edition only ever holds one of the three constants or null.
        if(edition == JR23EV) {
            if(expired) {
                return 3;
	    } else {
                return 0;
	    }
        }
        return 0;
    }

    /**
     * Provide the major version code
     */
    public int getMajorVersion()
    {
        checkValid();
        return 2;
    }

    /**
     * Provide the name of this edition of JRun.
     */
    public String getEdition()
    {
        checkValid();
        if(edition == JR23PR)
            return RB.getString(this, "LiveLicense.prEdition");
        else if(edition == JR23UL)
            return RB.getString(this, "LiveLicense.ulEdition");
        else
            return RB.getString(this, "LiveLicense.evEdition");
    }

    /**
     * True if this is an upgrade license.
     */
    public boolean isUpgrade()
    {
         return false;
    }

    /**
     * Ensure that this objects state is valid.
     */
    private void checkValid()
    {
        // Getters that call this throw IllegalStateException on an invalid key. isExpired,
        // isUpgrade and the eval-day getters do not call it.
        if (!isValid())
            throw new IllegalStateException();
    }

    /**
     * True if this license has expired.
     */
    public boolean isExpired()
    {
	return expired;
    }

    /**
     * Provide the number of evaluation days provided by this license.
     */
    public int getEvalDays() {
        return expireDays;
    }

    /**
     * Provide the number of days left on the evaluation license.
     */
    public long getEvalDaysLeft() {
        // Non-evaluation keys keep the shared UNLIMITED_EXPIRATION instance, so a reference test
        // finds them.
        if (expDate == License.UNLIMITED_EXPIRATION)
        {
            return 0;
        }
        long nowMillis = new Date().getTime() / 1000;
        long expMillis = expDate.getTime() / 1000;

        return Math.abs(expMillis - nowMillis) / (60*60*24);
    }
}
