package cydarex.jrun.jsp;

import cydarex.jrun.scripting.LineNumberTable;
import cydarex.jrun.util.StringUtils;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Holds the line number mapping for a Servlet Java class compiled from
 * a JSP file.
 */
public class JSPLineNumberTable implements LineNumberTable, Serializable {
  private String[] files;
  private int[]    jspLines;
  private int[]    pageIndices;
    
  public JSPLineNumberTable(String lineNbrMatchMap, String[] files) {
    // JSP Page Filenames
    this.files = files;

    // Comma-separated entries, each of the form
    // JSP Page Index:JSP Line
    int jspMapCnt = StringUtils.occurrences(lineNbrMatchMap, ',') + 1;
    this.jspLines = new int[jspMapCnt];
    this.pageIndices = new int[jspMapCnt];
    int c = 0;
    StringTokenizer stLineNbrMatchMap = 
     new StringTokenizer(lineNbrMatchMap, ",");
    while (stLineNbrMatchMap.hasMoreTokens()) {
      String lmap = stLineNbrMatchMap.nextToken();
      int colon1Loc = lmap.indexOf(':');
      this.pageIndices[c] = Integer.valueOf(lmap.substring(0, colon1Loc)).intValue();
      this.jspLines[c] = Integer.valueOf(lmap.substring(colon1Loc + 1)).intValue();
      c++;
    }  
  }
    
  public int getSourceLine(int index) {
    // index is the position within the map string; an out-of-range index throws
    // ArrayIndexOutOfBoundsException.
    return jspLines[index];
  }
  
  public String getSourceFile(int index) {
    return files[pageIndices[index]];
  }
}
