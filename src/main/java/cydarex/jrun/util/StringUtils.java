package cydarex.jrun.util;

import java.util.Arrays;

/**
 * Small static string helpers: substitution, '*' wildcard matching, header parameter stripping
 * and the like.
 */
public class StringUtils {

    /**
     * Replaces every occurrence of find with repl. Replaced text is not scanned again. A null
     * src gives null.
     */
    public static String substitute(String src, String find, String repl) {
        // indexOf of an empty find matches at every position and the loop below would never
        // advance, so src comes back unchanged.
        if (src == null || find.length() == 0)
            return src;
        int pos = src.indexOf(find);
        if (pos < 0)
            return src;
        StringBuffer buf = new StringBuffer(src.length() + 16);
        int start = 0;
        while (pos >= 0) {
            buf.append(src.substring(start, pos)).append(repl);
            // Matches do not overlap: "aaa" with find "aa" gives repl + "a".
            start = pos + find.length();
            pos = src.indexOf(find, start);
        }
        buf.append(src.substring(start));
        return buf.toString();
    }

    /**
     * True if value matches pattern, where '*' stands for any run of characters (dots
     * included) and every other character stands for itself.
     */
    public static boolean matchString(String pattern, String value) {
        return match(pattern, 0, value, 0);
    }

    private static boolean match(String p, int pi, String s, int si) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                // i runs up to s.length() so '*' can also match nothing, as at the end of "a*"
                // against "a".
                for (int i = si; i <= s.length(); i++) {
                    if (match(p, pi + 1, s, i))
                        return true;
                }
                return false;
            }
            if (si >= s.length() || s.charAt(si) != c)
                return false;
            pi++;
            si++;
        }
        // The pattern is used up, so the value must be too: "a" does not match "ab".
        return si == s.length();
    }

    /**
     * "text/html; charset=x" gives "text/html". A null header gives null.
     */
    public static String stripParamsFromHeader(String header) {
        if (header == null)
            return null;
        int semi = header.indexOf(';');
        if (semi >= 0)
            header = header.substring(0, semi);
        return header.trim();
    }

    /**
     * Sorts the array in place.
     */
    public static void sortStrings(String[] strings) {
        // Natural String order is case-sensitive, so "B" sorts before "a".
        Arrays.sort(strings);
    }

    /**
     * Joins the strings with sep between them.
     */
    public static String arrayToString(String[] strings, char sep) {
        // An empty array gives "".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0)
                buf.append(sep);
            buf.append(strings[i]);
        }
        return buf.toString();
    }

    /**
     * Collapses each run of c into a single c, e.g. "//a///b" with '/' gives "/a/b".
     */
    public static String removeDuplicates(String s, char c) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // The first character is always kept. A later c is kept only when the character before
            // it is not c.
            if (ch != c || i == 0 || s.charAt(i - 1) != c)
                buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * Counts how often c occurs in s.
     */
    public static int occurrences(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c)
                count++;
        }
        return count;
    }
}
