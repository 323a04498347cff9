package cydarex.jrun.jsp;

import cydarex.jrun.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns the XML form of a page into a Java source file with one of
 * the jsp-<language>.xsl stylesheets, using the Xalan-J XSLT processor
 * (found through its jar's service entry). The stylesheets call the
 * static methods of XTHelper as extension functions (namespace
 * http://xml.apache.org/xalan/java).
 *
 * The stylesheet marks the generated code with comment lines, which
 * this class reads to build the line number table:
 * <pre>
 *   //@file PATH     the page file
 *   //@page PATH     the start of an included file
 *   //@end           the end of an included file
 *   //@line N K      the next K lines are lines N.. of the current file
 *   //@at N          the next lines come from line N of the current file
 *   //@linemap       replaced by the fields __jspLineMap and __jspFiles
 * </pre>
 * Lines not marked map to -1. Characters outside ASCII are written as
 * unicode escapes, so the file compiles whatever the compiler's encoding.
 */
public class XT {

    /** The longest piece of the line map written as one string constant. */
    private static final int MAP_CHUNK = 30000;

    /** The most characters of template text written by one out.write. */
    private static final int TEXT_CHUNK = 20000;

    private Templates templates;

    /**
     * Reports errors by throwing them instead of printing them, and
     * keeps the text of xsl:message, which comes as a warning.
     */
    private static class Listener implements ErrorListener {
        StringBuffer messages = new StringBuffer();

        public void warning(TransformerException e) {
            messages.append(e.getMessage());
        }

        public void error(TransformerException e) throws TransformerException {
            throw e;
        }

        public void fatalError(TransformerException e) throws TransformerException {
            throw e;
        }
    }

    /**
     * Loads and compiles the stylesheet.
     */
    public XT(InputSource stylesheet) throws SAXException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // extension functions are only available without secure processing
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
            factory.setErrorListener(new Listener());
            templates = factory.newTemplates(new SAXSource(stylesheet));
        }
        catch (TransformerException e) {
            throw new SAXException(e.getMessageAndLocation(), e);
        }
    }

    /**
     * Writes the Java source for the page XML read from xml to out, and
     * gives ctx the line number table of that source.
     */
    public void process(InputSource xml, OutputStream out, TranslationContext ctx)
        throws SAXException, IOException
    {
        StringWriter java = new StringWriter();
        Listener listener = new Listener();
        try {
            Transformer transformer = templates.newTransformer();
            transformer.setErrorListener(listener);
            transformer.transform(new SAXSource(xml), new StreamResult(java));
        }
        catch (TransformerException e) {
            // a stylesheet that stops with xsl:message says why in the message
            if (listener.messages.length() > 0)
                throw new SAXException(listener.messages.toString(), e);
            throw new SAXException(e.getMessageAndLocation(), e);
        }

        Vector lines = new Vector();
        BufferedReader reader = new BufferedReader(new StringReader(java.toString()));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            lines.addElement(line);

        // entry i of the map belongs to line i; entry 0 and one past the end are spare
        StringBuffer map = new StringBuffer("0:-1");
        Vector files = new Vector();
        Stack includes = new Stack();
        int mapLine = -1;
        int file = 0;
        int jspLine = -1;
        int counted = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.startsWith("//@")) {
                map.append(",0:-1");
                if (line.startsWith("//@file ") || line.startsWith("//@page ")) {
                    String name = StringUtils.substitute(line.substring(8), "\\\\", "\\");
                    if (!files.contains(name))
                        files.addElement(name);
                    if (line.startsWith("//@page ")) {
                        includes.push(Integer.valueOf(file));
                        file = files.indexOf(name);
                    }
                }
                else if (line.startsWith("//@end")) {
                    if (!includes.empty())
                        file = ((Integer) includes.pop()).intValue();
                }
                else if (line.startsWith("//@linemap")) {
                    mapLine = i;
                }
                else if (line.startsWith("//@line ") || line.startsWith("//@at ")) {
                    StringTokenizer args = new StringTokenizer(line.substring(line.indexOf(' ')));
                    jspLine = Integer.parseInt(args.nextToken());
                    counted = args.hasMoreTokens() ? Integer.parseInt(args.nextToken()) : -1;
                }
                continue;
            }
            if (counted == 0)
                jspLine = -1;
            map.append(',').append(jspLine == -1 ? 0 : file).append(':').append(jspLine);
            if (counted > 0) {
                counted--;
                jspLine++;
            }
        }
        map.append(",0:-1");

        String[] fileNames = new String[files.size()];
        files.copyInto(fileNames);
        ctx.setLineNumberTable(new JSPLineNumberTable(map.toString(), fileNames));

        if (mapLine != -1)
            lines.setElementAt(mapFields(map.toString(), fileNames), mapLine);

        Writer w = new OutputStreamWriter(out, "ISO-8859-1");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.length() > TEXT_CHUNK && line.trim().startsWith("out.write(\"")
                && line.endsWith("\");"))
                line = splitText(line);
            for (int j = 0; j < line.length(); j++) {
                char c = line.charAt(j);
                if (c < 0x80) {
                    w.write(c);
                }
                else {
                    String hex = Integer.toHexString(c);
                    w.write("\\u0000".substring(0, 6 - hex.length()));
                    w.write(hex);
                }
            }
            w.write('\n');
        }
        w.flush();
    }

    /**
     * Splits the string of a long out.write("..."); line into several
     * calls on the same line, as a string constant has a length limit.
     */
    private static String splitText(String line) {
        int start = line.indexOf('"') + 1;
        String text = line.substring(start, line.length() - 3);
        StringBuffer sb = new StringBuffer(line.substring(0, start));
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c);
            // an escape sequence is one character of the string
            if (c == '\\')
                sb.append(text.charAt(++i));
            if (++count == TEXT_CHUNK && i + 1 < text.length()) {
                sb.append("\"); out.write(\"");
                count = 0;
            }
        }
        return sb.append("\");").toString();
    }

    /**
     * Returns the line that declares the line map and the file names
     * in the generated class.
     */
    private static String mapFields(String map, String[] files) {
        StringBuffer sb = new StringBuffer("    public static final String[] __jspLineMap = {");
        for (int i = 0; i < map.length(); i += MAP_CHUNK) {
            if (i > 0)
                sb.append(", ");
            sb.append('"').append(map.substring(i, Math.min(map.length(), i + MAP_CHUNK))).append('"');
        }
        sb.append("}; public static final String[] __jspFiles = {");
        for (int i = 0; i < files.length; i++) {
            if (i > 0)
                sb.append(", ");
            String name = StringUtils.substitute(files[i], "\\", "\\\\");
            sb.append('"').append(StringUtils.substitute(name, "\"", "\\\"")).append('"');
        }
        sb.append("};");
        return sb.toString();
    }
}
