/*
 * Expands a WAR archive, given as a stream, into a directory through JarUtils when deploy is
 * called. Only the File constructor checks that the archive contains WEB-INF/web.xml before it
 * opens the stream. Stream input is taken unchecked.
 */
package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class WarFile extends WarContent
{
  InputStream _warInput;
  File _expandDir;

  WarFile(InputStream input, File expandDir)
    throws IOException
  {
    _expandDir = expandDir;
    _warInput = input;
  }

  WarFile(File warFile, File expandDir)
    throws IOException
  {
    // Check the existence of a web.xml file in the WEB-INF dir.
    if (! JarUtils.contains(warFile, "WEB-INF/web.xml")) {
      throw new IllegalArgumentException(RB.getString(this, "WarDeploy.NotValidWarFile",
                                                      warFile.getCanonicalPath()));
    }
    _expandDir = expandDir;
    _warInput = new FileInputStream(warFile);
  }

  void deploy()
    throws IOException
  {
    JarUtils.expandJar(_warInput, _expandDir);
  }
}
