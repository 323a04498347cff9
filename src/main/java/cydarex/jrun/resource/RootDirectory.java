package cydarex.jrun.resource;

import java.io.File;

/**
 * A file system root ("/" or "C:\") as a LocalDirectory. A root has an empty file name, so it is
 * named by its path instead.
 */
public class RootDirectory extends LocalDirectory {

    public RootDirectory(File root) {
        super(root);
    }

    public String getName() {
        // The path keeps its separator, such as "/" or "C:\", so the name is never empty.
        return getFile().getPath();
    }

    public String toString() {
        return getName();
    }
}
