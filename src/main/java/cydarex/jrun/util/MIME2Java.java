package cydarex.jrun.util;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Maps MIME (IANA) character set names, as found in Content-Type headers, to Java encoding
 * names.
 */
public class MIME2Java {

    /** upper-case MIME name -> Java encoding name */
    private static Hashtable map = new Hashtable();

    static {
        // Keys must be upper case, because convert() upper-cases the name it looks up. Several
        // MIME aliases may map to one Java name.
        map.put("US-ASCII",     "ASCII");
        map.put("ASCII",        "ASCII");
        map.put("UTF-8",        "UTF8");
        map.put("UTF-16",       "UTF-16");
        map.put("ISO-8859-1",   "ISO8859_1");
        map.put("ISO-8859-2",   "ISO8859_2");
        map.put("ISO-8859-3",   "ISO8859_3");
        map.put("ISO-8859-4",   "ISO8859_4");
        map.put("ISO-8859-5",   "ISO8859_5");
        map.put("ISO-8859-6",   "ISO8859_6");
        map.put("ISO-8859-7",   "ISO8859_7");
        map.put("ISO-8859-8",   "ISO8859_8");
        map.put("ISO-8859-9",   "ISO8859_9");
        map.put("ISO-8859-15",  "ISO8859_15");
        map.put("SHIFT_JIS",    "SJIS");
        map.put("X-SJIS",       "SJIS");
        map.put("EUC-JP",       "EUC_JP");
        map.put("ISO-2022-JP",  "ISO2022JP");
        map.put("EUC-KR",       "EUC_KR");
        map.put("ISO-2022-KR",  "ISO2022KR");
        map.put("BIG5",         "Big5");
        map.put("GB2312",       "GB2312");
        map.put("KOI8-R",       "KOI8_R");
        map.put("WINDOWS-1250", "Cp1250");
        map.put("WINDOWS-1251", "Cp1251");
        map.put("WINDOWS-1252", "Cp1252");
        map.put("WINDOWS-1253", "Cp1253");
        map.put("WINDOWS-1254", "Cp1254");
        map.put("WINDOWS-1255", "Cp1255");
        map.put("WINDOWS-1256", "Cp1256");
        map.put("WINDOWS-1257", "Cp1257");
        map.put("WINDOWS-1258", "Cp1258");
        map.put("EBCDIC-CP-US", "Cp037");
    }

    /**
     * Returns the Java name for a MIME character set name, or the name itself when it is not
     * known.
     */
    public static String convert(String mimeName) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale; under Turkish rules
        // 'i' becomes a dotted capital and would miss the "ISO-" keys. A null name throws
        // NullPointerException.
        String javaName = (String) map.get(mimeName.trim().toUpperCase(Locale.ENGLISH));
        // Unknown names come back exactly as given, untrimmed.
        return javaName == null ? mimeName : javaName;
    }
}
