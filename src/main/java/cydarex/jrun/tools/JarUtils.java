/*
 * Static helpers for zip-format archives: contains scans an archive file for an entry with an
 * exact name, and expandJar unpacks an archive into a directory. The File form of expandJar checks
 * that the source exists and delegates to the stream form. The stream form creates the target and
 * any parent directories, refuses entries that resolve outside the target, and writes out each
 * file entry's bytes. The private constructor prevents instances.
 */
package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarUtils
{

    private JarUtils()
    { }

    /**
     * Reads entries in sequence and compares full names exactly, so entry must use the archive's
     * own form, e.g. META-INF/application.xml. Returns false after the last entry, and the file
     * stream is closed in finally on every path.
     */
    public static boolean contains(File jarfile, String entry)
        throws IOException
    {
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(jarfile);
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry zipEntry = zip.getNextEntry();
            while (zipEntry != null)
            {
                String name = zipEntry.getName();
                if (name.equals(entry))
                {
                    // we found it
                    in.close();
                    return true;
                }
                zipEntry = zip.getNextEntry();
            }                     
        }
        finally
        {
            if (in != null)
                in.close();
        }

        return false;
    }


    /**
     * Leaves in open, since the caller owns it. An existing todir that is not a directory raises
     * IllegalArgumentException, and one that cannot be created raises IOException.
     */
    public static void expandJar(InputStream in, File todir)
        throws IOException
    {
        if (!todir.exists())
        {
            // create  the dir
            if (!todir.mkdirs())
            {
                throw new IOException(RB.getString(JarUtils.class, 
                                                   "JarUtils.DirCreateFailed", 
                                                   todir.getAbsolutePath()));
            }
        }
        else if (!todir.isDirectory())
        {
            throw new IllegalArgumentException(RB.getString(JarUtils.class, 
                                                            "JarUtils.ExpectedDirectory", 
                                                            todir.getAbsolutePath()));
        }

        String dirPath = todir.getCanonicalPath();
        byte[] buf = new byte[1024];
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry zipEntry = zip.getNextEntry();

        while (zipEntry != null)
        {
            String zipName = zipEntry.getName();

            // Entry names use / separators; they are converted to the platform separator before
            // being joined to the canonical target directory.
            String zipPath = dirPath + File.separator 
                + zipName.replace('/', File.separatorChar);
            // refuse entries that would land outside the target directory
            String entryPath = new File(zipPath).getCanonicalPath();
            // With target /out, an entry ../etc/x canonicalizes to /etc/x and is rejected, while
            // a/b.txt becomes /out/a/b.txt and passes; the separator suffix keeps /outside from
            // matching /out.
            if (!entryPath.equals(dirPath)
                && !entryPath.startsWith(dirPath + File.separator))
            {
                throw new IOException("Illegal entry path: " + zipName);
            }
            if (zipEntry.isDirectory())
            {
                // is the directory already there?
                File f = new File(zipPath);
                // A directory entry fails if a regular file already occupies its path, or if the
                // directory is missing and cannot be created; an existing directory is reused.
                if (f.isFile() || (!f.exists() && !f.mkdirs()))
                {
                    throw new IOException(RB.getString(JarUtils.class, 
                                                       "JarUtils.DirCreateFailed",
                                                       f.getAbsolutePath()));
                }
            }
            else
            {
                // write the file

                // first, make sure the parent path exists - 
                // need to parse it from the 
                // zip entry name/path
                int lastSeparator = zipPath.lastIndexOf(File.separatorChar);
                // Parent directories are created here even when the archive has no explicit
                // entries for them.
                if (lastSeparator != -1)
                {
                    String parentPath = zipPath.substring(0,lastSeparator);
                    File parentDir = new File(parentPath);
                    if (!parentDir.exists())
                    {
                        if (!parentDir.mkdirs())
                        {
                            throw new IOException(RB.getString(JarUtils.class, 
                                                               "JarUtils.DirCreateFailed",
                                                               parentDir.getAbsolutePath()));
                        }
                    }

                }

                // now write the file
                File f = new File(zipPath);
                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(f);
                int n;
                try
                {
                    // zip.read returns only the bytes of the current entry and gives -1 at its
                    // end, so this loop copies exactly one entry, in chunks of up to 1024 bytes.
                    n = zip.read(buf); // read the first chunk of bytes
                    // read until no more bytes available
                    while (n != -1) 
                    {
                        fout.write(buf, 0, n);
                        n = zip.read(buf); // read the next chunk of bytes
                    }
                }
                finally 
                {
                    fout.close();
                }
            }
            // read the next zip entry
            zip.closeEntry();
            zipEntry = zip.getNextEntry();            
        }

    }

    /**
     * A missing src raises IllegalArgumentException; otherwise the file stream is opened here and
     * closed in finally, whether the stream form returns or fails.
     */
    public static void expandJar(File src, File todir)
        throws IOException
    {
        if (!src.exists())
        {
            throw new IllegalArgumentException(RB.getString(JarUtils.class, 
                                                            "JarUtils.NoSuchJar", 
                                                            src.getAbsolutePath()));
        }

        FileInputStream fin = new FileInputStream(src);
        try 
        {
            expandJar(fin, todir);
        }
        finally
        {
            fin.close();
        }
    }

}
