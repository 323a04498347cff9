/*
 * Writes each log event as one formatted line appended to a file, and rotates that file by name
 * and by size. init reads the settings once; logEvent then calls checkForRotation under the
 * writer's lock, which reopens the file when the expanded filename changes with the event's date
 * or variables, shifts numbered backups when the next line would pass the size limit, and
 * periodically reopens the stream. The shared PrintWriter in out is null while closed and reopened
 * by the next event. After any exception while logging, this writer stops logging.
 */
package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class FileLogWriter implements LogEventListener {
  private String filename;
  private String currentFilename;
  /**
   * Maximum file size, or -1 when rotation by size is off.
   */
  private int    rotationSize;
  private int    rotationFiles;
  private boolean autoclose;
  private String newline;
  private int newlineLen;
  PrintWriter out;
  Properties props;
  boolean logEnabled = true;
  String[] headings;

  long lastClose;
  long closeIntervalSeconds = 600;

  String logEventFormat;

  public FileLogWriter() {}

  public void init(Properties props) {
    this.props = props;
  	newline = System.getProperty("line.separator");
  	if (newline != null) {
  	  newlineLen = newline.length();
    }
  	filename = props.getProperty("filename");
    if (filename == null) {
      filename = "jrun.log";
    }

    // set rotation size

    try {
      // The property may end in k or m; for example 512k gives 512 times 1024, or 524288. A
      // missing or non-numeric value throws here and turns rotation off.
      int shift = 1;
      String sizeString = props.getProperty("rotationsize");
      if (sizeString.endsWith("k") || sizeString.endsWith("K")) {
        shift = 1024;
        sizeString = sizeString.substring(0, sizeString.length() - 1);
      } else if (sizeString.endsWith("m") || sizeString.endsWith("M")) {
	      shift = 1024 * 1024;
	      sizeString = sizeString.substring(0, sizeString.length() - 1);
      }
      rotationSize = Integer.parseInt(sizeString) * shift;
    } catch (Exception e) {
      rotationSize = -1;
    }

    // set rotation files

    try {
      // Defaults to 9 backups when missing or not a number.
      rotationFiles = Integer.parseInt(props.getProperty("rotationfiles"));
    } catch (Exception e) {
      rotationFiles = 9;
    }

    // get autoclose property

    String autocloseStr = props.getProperty("autoclose");
    if ((autocloseStr != null) && (autocloseStr.equals("true") == true)) {
      autoclose = true;
    }

    // get logEvent format
    logEventFormat = getProperty(props, "format");
    props.getProperty("format$jrun$dynamic");
    if (logEventFormat == null) {
      logEventFormat = LoggingService.getDefaultLogEventFormat();
    }

    // get headings

    String header = getProperty(props, "heading");
    if (header == null) {
      Vector v = new Vector();
      int count = 1;

      while(true) {
        String line = getProperty(props, "heading.line"+(count++));
        if (line == null) {
          break;
        }

        v.addElement(line);
      }

      if (v.size() > 0) {
        headings = new String[ v.size() ];
        for (int i=0; i<headings.length; i++) {
          headings[i] = (String)v.elementAt(i);
        }
      }

    } else {
      headings = new String[1];
      headings[0] = header;
    }

    lastClose  = System.currentTimeMillis();
    // Starting empty makes the first event's filename differ, so that event opens the file unless
    // the expanded name is also empty.
    currentFilename = "";
  }

  /**
   * A value under the key with the $jrun$dynamic suffix takes precedence over the plain key.
   */
  protected String getProperty(Properties props, String property) {
    String isDynamic = props.getProperty(property + "$jrun$dynamic");
    if (isDynamic == null) {
      return props.getProperty(property);
    }
    return isDynamic;
  }

  protected PrintWriter openFile(String fname) {
    PrintWriter out = null;
    try {
      boolean printHeadings = false;
      // Headings go only at the top of a new or empty file; the stream appends with autoflush on.
      if (headings != null) {
        File file = new File(fname);
        if ((file.exists() == false) || (file.length() == 0)) {
          printHeadings = true;
        }
      }
      FileOutputStream fos = new FileOutputStream(fname, true);
      out = new PrintWriter(fos, true);

      if (printHeadings) {
        Date now = new Date();
        for (int i=0; i<headings.length; i++) {
          out.println(PropertiesUtil.expandDynamicVariables(headings[i], now, null));
        }
      }
      currentFilename = fname;
    } catch (FileNotFoundException fnfe) {
      // if log directory does not exist, try to create it
      String dirPath = new File(fname).getParent();
      if (dirPath != null) {
        File logDir = new File(dirPath);
        // The retry runs only when the directory was missing and then created, so the recursion
        // happens at most once.
        if ((logDir.exists() == false) && (logDir.mkdirs() == true)) {
          out = openFile(fname);
        } else {
          fnfe.printStackTrace(System.err);
        }
      } else {
        fnfe.printStackTrace(System.err);
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return(out);
  }

  public void logEvent(LogEvent e) {
    try {
      synchronized(this) {
        checkForRotation(e);
        // out is null when the open failed, so the event is dropped.
        if ((logEnabled == true) && (out != null)) {
          out.println(e.format(logEventFormat));
          // With autoclose each line closes the file; the next checkForRotation reopens it.
          if (autoclose == true) {
            out.close();
            out = null;
          }
        }
      }
    } catch (Exception ex) {
      // Once disabled, checkForRotation returns at once and nothing more is written by this
      // writer.
      logEnabled = false;
      out = null;
      ex.printStackTrace(System.err);
    }
  }

  protected void checkForRotation(LogEvent e) {
    if (logEnabled == false) {
      return;
    }

    String newFilename = PropertiesUtil.expandDynamicVariables(props, "filename",
      e.getTimestamp(), e.getVariables());
    if (newFilename == null) {
      newFilename = "jrun.log";
    }

    // if the filename has changed due to a date roll
    if (currentFilename.equals(newFilename) == false) {
      if (out != null) {
        out.close();
        lastClose = System.currentTimeMillis();
      }
      out = openFile(newFilename);
    }

    // Rotation happens when file length plus this line plus the separator would pass the limit:
    // with a limit of 1024 and a 1000-byte file, a 20-character line and one-character separator
    // give 1021 and no rotation, a 30-character line gives 1031 and rotation.
    if (rotationSize > 0) { // if rotation is turned on
      // The line is sized as it will be written, in this writer's format.
      int size = e.format(logEventFormat).length();
      boolean rotate = false;

      try {
        File file = new File(currentFilename);
        if (file.length() + size + newlineLen > rotationSize) {
          rotate = true;
        }
      } catch (Exception ex) {}

      if (rotate) {
        // Backups shift up by one: with the default 9 and jrun.log, jrun_9.log is deleted,
        // jrun_8.log becomes jrun_9.log and so on, then jrun.log becomes jrun_1.log and a fresh
        // jrun.log is opened.
        String lastFilename = getRotationName(currentFilename, rotationFiles);
        removeFile(lastFilename);

        for(int i=rotationFiles-1; i>0; i--) {
          String oldFilename = getRotationName(currentFilename, i);
          String newnewFilename = getRotationName(currentFilename, i+1);
          renameFile(oldFilename, newnewFilename);
        }

        if (out != null) {
          out.close();
          lastClose = System.currentTimeMillis();
        }
        renameFile(currentFilename, getRotationName(currentFilename, 1));
        out = openFile(currentFilename);
      }
    }

    // Without autoclose the stream is reopened once more than closeIntervalSeconds whole seconds
    // have passed since the last close.
    if ((autoclose == false) &&
        (((System.currentTimeMillis() - lastClose) / 1000) > closeIntervalSeconds)) {
      if (out != null) {
        out.close();
        out = openFile(currentFilename);
      }
      lastClose = System.currentTimeMillis();
    }

    // try to open the file
    if (out == null) {
      out = openFile(currentFilename);
    }
  }

  private String getRotationName(String fname, int value) {
    int dotIdx = fname.lastIndexOf(".");
    String newName = null;
    // A dot at index 0 is not taken as an extension, so .log becomes .log_1.
    if (dotIdx > 0) {
      newName = fname.substring(0, dotIdx) + "_" + value + fname.substring(dotIdx);
    } else {
      newName = fname + "_" + value;
    }
    return(newName);
  }

  /**
   * Failures only yield false, and the rotation code ignores the result.
   */
  protected boolean removeFile(String fname) {
    boolean success = false;
    try {
      File file = new File(fname);
      success = file.delete();
    } catch (Exception e) {}
    return(success);
  }

  protected boolean renameFile(String oldName, String newName) {
    boolean success = false;
    try {
      File oldFile = new File(oldName);
      File newFile = new File(newName);
      success = oldFile.renameTo(newFile);
    } catch (Exception e) {}
    return(success);
  }

  /**
   * Closing and reopening pushes out written data and restarts the reopen interval.
   */
  public void flush() {
    if (out != null) {
      out.close();
      out = openFile(currentFilename);
    }
    lastClose = System.currentTimeMillis();
  }
}
