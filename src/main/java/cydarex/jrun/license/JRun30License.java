package cydarex.jrun.license;

import cydarex.jrun.License;
import cydarex.jrun.util.RB;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/** This class reads a license used by JRun 3.0. */
public class JRun30License implements License {
    public static final String SERIAL = "serial.serial_number";
    public static final String INSTALLDATE = "serial.installtime";

    public static final String JR30P = "JR300P";
    public static final String JR30A = "JR300A";
    public static final String JR30E = "JR300E";

    /**
     * XOR mask shared by mangleTime and getInstallDate. Both must use the same value, or stored
     * install dates stop reading back.
     */
    private static final long MAGIC = 0xFFFFFFFFCAFEBABEL;

    private String edition = null;
    private Date expDate = License.UNLIMITED_EXPIRATION;
    private int connections = 0;
    private boolean upgrade = false;
    private boolean expired = false;

    /** days if limited evaluation serial */
    private int days;

    /** serial key type */
    private char licenseType;

    /**
    A JRun 3.0 key looks like this:

        EEEEEET-NNUD-HHHH-XXXX

    Where the labeled fields are:

    (0, 6) = Edition Code: JR300P, JR300A or JR300E
    (6) = License Type
    (8, 10) = Numeric field, otherwise unused
    (10) = Upgrade flag
    (11) = Evaluation period in tens of days
    (13, 17) = Check code, must match the edition and evaluation period
    (18, 22) = Numeric field, otherwise unused
    */
    JRun30License(Properties props) {
        // Work on a copy, because the upgrade path removes SERIAL and the caller's properties must
        // stay intact.
        Properties p3 = (Properties)props.clone();
        String serial = p3.getProperty(SERIAL);
        if (serial == null)
            return;
        // All the later fixed substring positions rely on this exact length and dash layout.
        if (serial.length() != 22 ||
                serial.charAt(7) != '-' ||
                serial.charAt(12) != '-' ||
                serial.charAt(17) != '-')
            return;

        String prod = serial.substring(0, 6);
        // The match ignores case, but the stored value is the constant itself, so later == tests
        // hold.
        if (prod.equalsIgnoreCase(JR30P))
            edition = JR30P;
        else if (prod.equalsIgnoreCase(JR30A))
            edition = JR30A;
        else if (prod.equalsIgnoreCase(JR30E))
            edition = JR30E;
        else
            return; // this isn't a JRun 3.0 serial number

        licenseType = serial.charAt(6);

        // These are the only accepted type characters, and getLicenseType maps the same set. Any
        // other character makes the key invalid.
        switch (licenseType) {
            case '1':
            case '2':
            case '4':
            case 'E':
            case 'L':
            case 'N':
            case 'e':
            case 'l':
            case 'n':
                break;
            default:
                edition = null; 
                return;
        }

        try {
            // Parsed only to reject non-digits; the value is discarded. A NumberFormatException is
            // caught below and clears edition.
            Integer.parseInt(serial.substring(8, 10));
            // The digit at index 10 is the upgrade flag: 0 means a new key, 1 an upgrade, and
            // anything else is rejected.
            int concurrency = Integer.parseInt(serial.substring(10,11));

            switch (concurrency) {
                case 0:
                    break;
                case 1:
                    // an upgrade from a JRun 2.x license...
                    upgrade = true;

                    // Legacy license if usable
                    p3.remove(SERIAL);
                    // SERIAL was removed from the copy, so create picks the 2.x key from the same
                    // properties instead of building another JRun30License again.
                    License installed2 = LicenseManager.create(p3);
                    // Check isValid first: the 2.x licenses throw IllegalStateException from their
                    // checked getters when invalid.
                    if (! installed2.isValid() || installed2.getMajorVersion() != 2) {
                        edition = null;
                        return;
                    }

                    // Reference comparison: only a 2.x key that kept the shared unlimited constant
                    // counts as non-evaluation.
                    if (installed2.getExpirationDate() != UNLIMITED_EXPIRATION) {
                        edition = null; // no evals upgrades
                        return;
                    }

                    // An upgrade inherits the concurrency limit of the 2.x key.
                    connections = installed2.getMaxConcurrency();
                    break;
                default:
                    edition = null;
                    return;
            }

            String ev = serial.substring(11, 12);
            // The digit at index 11 counts tens of days, so 3, 6 and 9 give 30, 60 and 90. 0
            // leaves days at 0, meaning no evaluation period.
            switch (Integer.parseInt(ev)) {
                case 0:
                    break;
                case 3:
                case 6:
                case 9:
                    days = 10 * Integer.parseInt(ev);
                    break;
                default:
                    // Exceptions thrown here are caught at the end of the constructor, where
                    // edition is cleared.
                    throw new IllegalArgumentException();
            }

            // the check code must match the edition and, for some codes, the evaluation period
            switch (Integer.parseInt(serial.substring(13,17))) {
                case 4689:
                    if (edition == JR30A && days == 90) // A
                        break;
                    throw new IllegalArgumentException();
                case 1754:
                    if (edition == JR30A && days == 60) // A
                        break;
                    throw new IllegalArgumentException();
                case 4266:
                    if (edition == JR30A && days == 30) // A
                        break;
                    throw new IllegalArgumentException();
                // Codes checked only against the edition, like this one, accept any evaluation
                // period, including none.
                case 7360:
                    if (edition == JR30A)       // A
                        break;
                    throw new IllegalArgumentException();
                case 3787:
                    if (edition == JR30E && days == 60) // E
                        break;
                    throw new IllegalArgumentException();
                case 6270:
                    if (edition == JR30E)       // E
                        break;
                    throw new IllegalArgumentException();
                case 2343:
                    if (edition == JR30P && days == 30) // P
                        break;
                    throw new IllegalArgumentException();
                case 2873:
                    if (edition == JR30E && days == 90) // E
                        break;
                    throw new IllegalArgumentException();
                case 413:
                    if (edition == JR30P)       // P
                        break;
                    throw new IllegalArgumentException();
                case 8734:
                    if (edition == JR30P && days == 60) // P
                        break;
                    throw new IllegalArgumentException();
                case 9872:
                    if (edition == JR30P && days == 90) // P
                        break;
                    throw new IllegalArgumentException();
                case 9823:
                    if(edition == JR30E && days == 30) // E
                        break;
                    throw new IllegalArgumentException();
                default:
                    throw new IllegalArgumentException();
            }

            String padding = serial.substring(18, 22);
            // Parsed only to reject non-digits.
            Integer.parseInt(padding);

            // With days 0, expDate stays UNLIMITED_EXPIRATION and the key never expires.
            if (days != 0) {
                Calendar cal = Calendar.getInstance();
                Date iTime = getInstallDate(p3);
                // An evaluation key with no readable install date is invalid.
                if(iTime == null)
                    throw new IllegalArgumentException();
                cal.setTime(iTime);
                // For example, an install on the 1st plus 30 days expires on the 31st at the same
                // time of day.
                cal.add(Calendar.DATE, days);
                expDate = cal.getTime();
                Date now = new Date();
                if (now.after(expDate)) {
                    expired = true;
                    // Once expired, the cap of 3 replaces any concurrency taken from an upgrade.
                    connections = 3;
                }
            }
        } catch (Exception ex) {
            // Any failure ends here with edition null. Fields set earlier, such as upgrade, days
            // or connections, keep their values.
            edition = null;
        }
    }

    /** @see cydarex.jrun.License#isValid */
    public boolean isValid() {
        return (edition != null);
    }

    /** @see cydarex.jrun.License#isUpgrade */
    public boolean isUpgrade() { return upgrade; }

    /** @see cydarex.jrun.License#getExpirationDate */
    public Date getExpirationDate() {
        return expDate;
    }

    /** @see cydarex.jrun.License#getMaxConcurrency */
    public int getMaxConcurrency() {
        // An invalid key gets 3. A valid key with no limit returns 0, meaning unlimited.
        if (isValid())
            return connections;
        else
            return 3;
    }

    /** @see cydarex.jrun.License#getMajorVersion */
    public int getMajorVersion() { return 3; }

    /** Get the edition code for this instance. */
    public String getEditionCode() {
        return edition;
    }

    /** @see cydarex.jrun.License#getEdition */
    public String getEdition() {
        // Any edition other than P or A, including null, gets the E text.
        if (edition == JR30P)
            return RB.getString(this, "JRun30License.pEdition");
        else if (edition == JR30A)
            return RB.getString(this, "JRun30License.aEdition");
        else
            return RB.getString(this, "JRun30License.eEdition");
    }

    /**
     * Get the obfuscated install date from a Properties collection.
     * Returns null if this install date fails to be read.
     */
    public static final Date getInstallDate(Properties props) {
        String s = props.getProperty(INSTALLDATE);
        if (s != null) {
            try {
                // Reverses mangleTime: the XOR removes the mask, and swapping the halves again
                // restores the original, since the swap is its own inverse. A parse failure
                // returns null.
                long l = MAGIC ^ Long.parseLong(s);
                l = (l >>> 32) | (l << 32);
                return new Date(l);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Set the obfuscated install date from a Properties collection.
     */
    public static final void setInstallDate(Properties props, long installDate) {
        // Stored as the decimal string of the mangled long, which may be negative.
        props.put(INSTALLDATE, String.valueOf(mangleTime(installDate)));
    }


    /**
     * Returns the current time, mangled the same way as the install date.
     */
    public static long getNewInstallDate() {
        // The result is already mangled, so it can be stored under INSTALLDATE as it is.
        return mangleTime(System.currentTimeMillis());
    }

    /**
     * Swap the two 32-bit halves of the time and XOR the result with
     * a fixed mask.
     */
    private static long mangleTime(long l) {
        return MAGIC ^ ((l >>> 32) | (l << 32));
    }

    /**
     * Prints an INSTALLDATE property dated argv[0] days before now. With no argument it uses the
     * current time.
     */
    public static void main(String[] argv) {
        int ev = 0;
        if (argv.length > 0)
            ev = Integer.parseInt(argv[0]);
        Calendar iTime = Calendar.getInstance();
        iTime.add(Calendar.DATE, -ev);
        Properties p = new Properties();
        setInstallDate(p, iTime.getTime().getTime());
        Enumeration en = p.keys();
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            String key = (String)o;
            String val = (String)p.getProperty(key);
            System.out.println(key + "=" + val);
        }
    }

    /** @see cydarex.jrun.License#isExpired */
    public boolean isExpired()
    {
	return expired;
    }

    /** @see cydarex.jrun.License#getEvalDays */
    public int getEvalDays() { return days; }

    /** @see cydarex.jrun.License#getEvalDaysLeft */
    public long getEvalDaysLeft() {
        if (expDate == License.UNLIMITED_EXPIRATION)
        {
            return 0;
        }
        long nowMillis = new Date().getTime() / 1000;
        long expMillis = expDate.getTime() / 1000;

        return Math.abs(expMillis - nowMillis) / (60*60*24);
    }

    /**
     * Get the user version of the license type represented by this instance.
     *
     * @return a string representing the license type, the empty string is
     *   returned if the type was unknown to this interpreter.
     */
    public String getLicenseType() {
        String in = "";
        // Returns an empty string when licenseType was never set, as when the constructor returned
        // early.
        switch (licenseType) {
            case '1':
            case '2':
            case '4':
                in = RB.getString(this, "JRun30License.type.CPU", new Character(licenseType).toString());
                break;
            case 'L':
            case 'l':
                in = RB.getString(this, "JRun30License.type.L");
                break;
            case 'E':
            case 'e':
                in = RB.getString(this, "JRun30License.type.E");
                break;
            case 'N':
            case 'n':
                in = RB.getString(this, "JRun30License.type.N");
                break;
        }
        return in;
    }
}
