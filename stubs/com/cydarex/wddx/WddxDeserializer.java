/*
 * Stand-in for outside code that no package registry serves: the WDDX deserializer of the
 * com.cydarex.wddx library, as com.cydarex.jrun.cfx.CFServletInvoker uses it. Written from the
 * WDDX 1.0 packet format.
 */
package com.cydarex.wddx;

import com.cydarex.util.SimpleRecordSet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WDDX 1.0 packet into Java values: string to String, number to Double, boolean to
 * Boolean, dateTime to Date, null to null, array to Vector, struct to Hashtable (null members
 * left out) and recordset to SimpleRecordSet.
 */
public class WddxDeserializer {
    private XMLReader reader;

    /**
     * @param parserClassName not used: the JAXP default parser reads the packets
     */
    public WddxDeserializer(String parserClassName) throws Exception {
        reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    }

    public Object deserialize(InputSource in) throws IOException, SAXException {
        Handler handler = new Handler();
        reader.setContentHandler(handler);
        reader.parse(in);
        return handler.result;
    }

    /** An open array, struct or recordset. */
    private static class Frame {
        Object value;
        String name;    // struct: the member being read
        int column;     // recordset: the field being read
        int row;        // recordset: the next row of that field

        Frame(Object value) {
            this.value = value;
        }
    }

    private static class Handler extends DefaultHandler {
        Object result;
        Stack frames = new Stack();
        StringBuffer text;

        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            if (qName.equals("string") || qName.equals("number") || qName.equals("dateTime")) {
                text = new StringBuffer();
            } else if (qName.equals("char")) {
                text.append((char) Integer.parseInt(atts.getValue("code"), 16));
            } else if (qName.equals("boolean")) {
                add(Boolean.valueOf(atts.getValue("value")));
            } else if (qName.equals("null")) {
                add(null);
            } else if (qName.equals("array")) {
                frames.push(new Frame(new Vector()));
            } else if (qName.equals("struct")) {
                frames.push(new Frame(new Hashtable()));
            } else if (qName.equals("var")) {
                ((Frame) frames.peek()).name = atts.getValue("name");
            } else if (qName.equals("recordset")) {
                SimpleRecordSet rs = new SimpleRecordSet();
                try {
                    StringTokenizer names = new StringTokenizer(atts.getValue("fieldNames"), ",");
                    while (names.hasMoreTokens())
                        rs.addColumn(names.nextToken().trim());
                    rs.addRows(Integer.parseInt(atts.getValue("rowCount")));
                } catch (Exception e) {
                    throw new SAXException(e);
                }
                frames.push(new Frame(rs));
            } else if (qName.equals("field")) {
                Frame f = (Frame) frames.peek();
                String[] names = ((SimpleRecordSet) f.value).getColumnNames();
                String name = atts.getValue("name");
                f.column = -1;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equalsIgnoreCase(name))
                        f.column = i;
                }
                f.row = 0;
            }
            // wddxPacket, header, comment and data need nothing
        }

        public void characters(char[] ch, int start, int length) {
            if (text != null)
                text.append(ch, start, length);
        }

        public void endElement(String uri, String local, String qName) throws SAXException {
            if (qName.equals("string")) {
                add(text.toString());
            } else if (qName.equals("number")) {
                add(new Double(text.toString().trim()));
            } else if (qName.equals("dateTime")) {
                add(parseDate(text.toString().trim()));
            } else if (qName.equals("array") || qName.equals("struct") || qName.equals("recordset")) {
                add(((Frame) frames.pop()).value);
            }
        }

        /** Puts a finished value into the open container, or makes it the result. */
        private void add(Object value) throws SAXException {
            text = null;
            if (frames.empty()) {
                result = value;
                return;
            }
            Frame f = (Frame) frames.peek();
            if (f.value instanceof Vector) {
                ((Vector) f.value).addElement(value);
            } else if (f.value instanceof Hashtable) {
                if (value != null)
                    ((Hashtable) f.value).put(f.name, value);
            } else {
                try {
                    ((SimpleRecordSet) f.value).setField(f.row++, f.column, value);
                } catch (Exception e) {
                    throw new SAXException(e);
                }
            }
        }
    }

    /**
     * ISO 8601 as WDDX writes it, with or without leading zeros: "2001-2-3T4:5:6+1:0". Without
     * an offset (or "Z" for UTC) the local time zone is used.
     */
    static Date parseDate(String s) {
        int[] v = new int[6];
        int n = 0;
        int i = 0;
        int len = s.length();
        while (n < 6 && i < len && Character.isDigit(s.charAt(i))) {
            int start = i;
            while (i < len && Character.isDigit(s.charAt(i)))
                i++;
            v[n++] = Integer.parseInt(s.substring(start, i));
            // separators: '-' in the date, 'T', ':' in the time; after the date '-' is an offset
            if (i < len && "-T:".indexOf(s.charAt(i)) != -1 && !(n >= 3 && s.charAt(i) == '-'))
                i++;
        }
        if (i < len && s.charAt(i) == '.') {    // fraction of a second
            i++;
            while (i < len && Character.isDigit(s.charAt(i)))
                i++;
        }
        TimeZone tz = TimeZone.getDefault();
        if (i < len && s.charAt(i) == 'Z') {
            tz = TimeZone.getTimeZone("GMT");
        } else if (i < len && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            int sign = (s.charAt(i) == '-') ? -1 : 1;
            int colon = s.indexOf(':', i);
            int hours = Integer.parseInt(s.substring(i + 1, (colon == -1) ? len : colon));
            int minutes = (colon == -1) ? 0 : Integer.parseInt(s.substring(colon + 1));
            tz = new SimpleTimeZone(sign * (hours * 60 + minutes) * 60000, "");
        }
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
        return c.getTime();
    }
}
