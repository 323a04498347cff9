/*
 * Copies an unpacked web application directory into a target directory. The constructor rejects
 * any source that lacks a WEB-INF/web.xml file. deploy then walks the source tree recursively,
 * creating directories and copying files byte for byte. The WarDeploy class used to look up error
 * messages is found only when the first copy error occurs, and is then cached in a static field.
 */
package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class WarDirectory extends WarContent
{
  File _sourceDir;
  File _targetDir;

  /** Cached WarDeploy class, looked up lazily. */
  static Class warDeployClass;

  WarDirectory(File sourceDir, File targetDir)
    throws IOException
  {
    // The descriptor path is built from the canonical source path. A missing web.xml fails the
    // check, and so does a directory named web.xml.
    File dd = new File(sourceDir.getCanonicalPath() + File.separator + "WEB-INF" + File.separator + "web.xml");
    if (! dd.exists() || ! dd.isFile()) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.NotValidWarFile",
                                                      sourceDir.getCanonicalPath()));
    } else {
      _sourceDir = sourceDir;
    }

    _targetDir = targetDir;
  }

  void deploy()
    throws IOException
  {
    doCopyFile(_sourceDir, _targetDir);
  }

  private void doCopyFile(File source, File target)
    throws IOException
  {
    // File.equals compares abstract paths, so only identical path strings stop a self-copy.
    // Copying a file onto itself would truncate it before it is read.
    if (source.equals(target)) {
      return;
    }

    if (! source.exists()) {
      throw new IOException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                         "Deploy.fileCopyFailed",
                                         source.getCanonicalPath(),
                                         target.getCanonicalPath()));
    } else if (source.isFile()) {
      // A file cannot be copied onto a directory.
      if (target.isDirectory()) {
        throw new IOException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                           "Deploy.fileCopyFailed",
                                           source.getCanonicalPath(),
                                           target.getCanonicalPath()));
      }

      InputStream is = new FileInputStream(source);
      try {
        // Opening the output stream creates or truncates the target. The nested finally blocks
        // close it before the input stream, even if a write fails.
        OutputStream os = new FileOutputStream(target);
        try {
          int n = 0;
          // Only the n bytes actually read are written, so a 2500-byte file goes out as 1024, 1024
          // and 452 bytes. The loop ends when read returns -1.
          byte[] buf = new byte[1024];
          n = is.read(buf);
          while (n != -1) {
            os.write(buf, 0, n);
            n = is.read(buf);
          }

        } finally {
          os.close();
        }

      } finally {
        is.close();
      }

    } else if (source.isDirectory()) {
      // Fail if the target directory cannot be created.
      if (! target.exists() && ! target.mkdirs()) {
        // mkdirs is tried only when the target is absent, so an existing directory is reused as it
        // is.
        throw new IOException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                           "Deploy.fileCopyFailed",
                                           source.getCanonicalPath(),
                                           target.getCanonicalPath()));
      }

      // Fail if the target is a file.
      if (target.isFile()) {
        throw new IOException(RB.getString(warDeployClass == null ? (warDeployClass = classForName("cydarex.jrun.tools.WarDeploy")) : warDeployClass, 
                                           "Deploy.fileCopyFailed",
                                           source.getCanonicalPath(),
                                           target.getCanonicalPath()));
      }

      // Each child name is joined to both source and target, so the target mirrors the source
      // tree. Target entries that have no match in the source are left in place.
      String[] children = source.list();
      for (int i = 0; i < children.length; i++) {
        doCopyFile(new File(source, children[i]), new File(target, children[i]));
      }

    }
  }

  /** Utility method for Class.forName(). */
  static Class classForName(String name)
  {
    // A failed lookup becomes an unchecked NoClassDefFoundError, so callers can use this method
    // inside expressions.
    try {
      return Class.forName(name);

    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
