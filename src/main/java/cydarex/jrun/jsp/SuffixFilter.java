package cydarex.jrun.jsp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

/**
 * Accepts the files of a directory whose names match a single "*" wild card,
 * such as "*.jsp".  Used by the batch compiler to expand its page arguments.
 */
public class SuffixFilter implements FilenameFilter {
    private String prefix;
    private String suffix;

    /**
     * @param prefix the text before the "*"
     * @param suffix the text after the "*"
     */
    public SuffixFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name) {
        // The length test stops prefix and suffix from overlapping: for "ab*ba", "aba" has both
        // but is rejected. isFile leaves out directories.
        return name.length() >= prefix.length() + suffix.length() &&
            name.startsWith(prefix) && name.endsWith(suffix) &&
            new File(dir, name).isFile();
    }

    /**
     * Adds to paths the full path of every file matching the pattern, e.g.
     * "/docroot/store/*.jsp".  Only the last path element may hold the "*";
     * a pattern that matches nothing adds nothing.
     *
     * @param pattern absolute path whose last element holds one "*"
     * @param paths receives the matching paths, in name order
     */
    public static void expandSuffixWildCard(String pattern, Vector paths) {
        int sep = pattern.lastIndexOf(File.separatorChar);
        File dir = new File(pattern.substring(0, sep + 1));
        String name = pattern.substring(sep + 1);
        int star = name.indexOf('*');
        // Without '*' nothing is added. Only the first '*' is a wild card; a later one is matched
        // literally.
        if (star == -1)
            return;

        String[] names = dir.list(new SuffixFilter(name.substring(0, star), name.substring(star + 1)));
        // list returns null when dir is not a directory or cannot be read.
        if (names == null)
            return;
        // Sorted so results come in name order, not File.list's unspecified order.
        java.util.Arrays.sort(names);
        for (int i = 0; i < names.length; i++)
            paths.addElement(new File(dir, names[i]).getPath());
    }
}
