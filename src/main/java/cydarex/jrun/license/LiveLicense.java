package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Reads a 2.x key. It is valid only when the check value recomputed from its fields matches the
 * two trailing hash tokens.
 */
public class LiveLicense implements License {
    public static final String JSM_UL = "JSM.UL";
    public static final String JSM_5 = "JSM.5";

    private String companyName;
    private long keyDate;
    private int keyDays;
    private String productName;
    private int productMajor;
    private int productMinor;
    private String hashCode;
    private boolean valid;
    private Date expDate = License.UNLIMITED_EXPIRATION;
    private int connections = 0;
    private boolean expired = false;

    LiveLicense(String licenseKey)
    {
        try {
            // Parse out the key fields and build the string to be hashed.

            String licenseSplit = parseKey(licenseKey);

            // The check value is built from two hashes, one over each half.

            String halfOne = licenseKey.substring(0, licenseSplit.length() / 2);
            String halfTwo = licenseSplit.substring(halfOne.length());

            // Process these two strings.

            int firstHash = generateHash(halfTwo);
            // Note the crossed order: the first hash is taken over halfTwo.
            int secondHash = generateHash(halfOne);

            // Lowercase hex without zero padding, matched case-sensitively against the key's two
            // trailing tokens.
            String finalHash = generateKey(firstHash) + "-" + generateKey(secondHash);

            // Do the keys match?

            if (finalHash.equals(hashCode)) {
                valid = true;

                // If there is an expiration, then we have a date to validate.

                if (keyDays > 0) {
                    // Extract the date first.  The encoding is year/month/date
                    // in YYMMDD or YYYYMMDD format.

                    String dateStr = "" + keyDate;
                    int yearOffset = 0;

                    // For example, 990715 gives year 99, month 06 and day 15. A length other than
                    // 6 or 8 is read as YYMMDD.
                    if (dateStr.length() == 6)  // YYMMDD
                        yearOffset = 0;
                    // For example, 20000715 gives year 2000, month 07 and day 15.
                    if (dateStr.length() == 8)  // YYYYMMDD
                        yearOffset = 2;

                    int year = Integer.parseInt(dateStr.substring(0, 2 + yearOffset));
                    // Subtract 1 because Calendar months are zero-based.
                    int month = Integer.parseInt(dateStr.substring(2 + yearOffset, 4 + yearOffset)) - 1;
                    int dayOfMonth = Integer.parseInt(dateStr.substring(4 + yearOffset));

                    // Convert into a date.

                    expDate = new Date(getDateMillis(year, month, dayOfMonth, keyDays));
                    Date now = new Date();

                    // An expiry exactly equal to now counts as expired.
                    if (expDate.after(now)) {
                        connections = 0;
                    } else {
                        expired = true;
                        connections = 3;
                    }
                }
            } else {
                valid = false;
            }
        }
        catch (Exception invalidFormat)
        {
            valid = false;
        }


    }

    /**
     * Provide the date this license expires.
     */
    public Date getExpirationDate()
    {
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
        return connections;
    }

    /**
     * Is this a valid license?
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Provide the name of this edition of JRun.
     */
    public String getEdition()
    {
        checkValid();
        if (keyDays > 0)
            return RB.getString(this, "LiveLicense.evEdition");
        // Compares against the same literal as JSM_UL.
        if (productName.equals("JSM.UL"))
            return RB.getString(this, "LiveLicense.ulEdition");
        else
            return RB.getString(this, "LiveLicense.prEdition");
    }

    /**
     * Provide the major version code
     */
    public int getMajorVersion()
    {
         return 2;
    }

    /**
     * True if this is an upgrade license.
     */
    public boolean isUpgrade()
    {
         return false;
    }

    /**
     * Years up to 50 become 20xx, years 51 to 999 become 19xx, and 1000 or more are kept. So 99
     * gives 1999 and 05 gives 2005.
     */
    private long getDateMillis(int year, int month, int dayOfMonth, int evalDays)
    {
        // Years up to 50 are taken as 20xx, years from 51 to 999 as 19xx.

        if ((year > 50) && (year < 1000))
            year += 1900;
        else if (year <= 50)
            year += 2000;

        // Generate a gregorian calendar instance.
        GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth, 0, 0, 0);
        // The long literals force long arithmetic. In int, evalDays * 86,400,000 would overflow
        // past 24 days.
        return calendar.getTime().getTime() + (evalDays * 24l * 60l * 60l * 1000l);
    }

    private String parseKey(String key)
    {
        // Format :-
        //
        //  companyName-keyDate-keyDays-productName-productMajor-productMinor-hashCode
        //
        //  Where the hashCode is two tokens separated by a '-'

        StringTokenizer tokens = new StringTokenizer(key, "-");

        // StringTokenizer skips empty fields between consecutive dashes, and a dash inside a field
        // shifts all later fields.
        companyName = tokens.nextToken();
        keyDate = Long.parseLong(tokens.nextToken());
        keyDays = Integer.parseInt(tokens.nextToken());
        productName = tokens.nextToken();
        productMajor = Integer.parseInt(tokens.nextToken());
        productMinor = Integer.parseInt(tokens.nextToken());
        hashCode = tokens.nextToken() + "-" + tokens.nextToken();

        // The parenthesised groups are computed before concatenation, and the long divisions
        // truncate. For keyDate 990715 and keyDays 30: 99 + 30 = 129 and 990715 / 1000 = 990.
        // Major 2 with minor 0 gives 2*16 + 1*32 = 64.
        return "" + ((keyDate / 10000l + keyDays) + companyName + (keyDate * keyDays) + productName + (productMajor * 16 + (productMinor + 1) * 32) + (keyDate / 1000l) + keyDays);
    }

    private int generateHash(String hashString)
    {
        int i = hashString.length();
        char ac[] = new char[i];
        hashString.getChars(0, i, ac, 0);
        int hashCode = 13;

        // Walks the characters from last to first. The int product wraps silently on overflow.
        while(--i >= 0) {
            hashCode = ac[i] + hashCode * 29;
        }

        if (hashCode < 0) {
            hashCode *= -1;
        }

        return hashCode;
    }

    private String generateKey(int i)
    {
        // & binds tighter than ^ and >> tighter than &, so the 32 bits fold into 16. For example,
        // 0x12345678 gives 0x5678 ^ 0x1234 = "444c".
        return Integer.toString(0xffff & i ^ 0xffff & i >> 16, 16);
    }


    /**
     * Ensure that this objects state is valid.
     */
    private void checkValid()
    {
        if (!valid)
            throw new IllegalStateException();
    }

    /**
     * True if this license has expired.
     */
    public boolean isExpired() { return expired; }

    /**
     * Provide the number of evaluation days provided by this license.
     */
    public int getEvalDays() {
        return keyDays;
    }

    /**
     * Provide the number of days left on the evaluation license.
     */
    public long getEvalDaysLeft() {
        if (expDate == License.UNLIMITED_EXPIRATION)
        {
            return 0;
        }
        long nowMillis = new Date().getTime() / 1000;
        long expMillis = expDate.getTime() / 1000;

        return Math.abs(expMillis - nowMillis) / (60*60*24);
    }
}
