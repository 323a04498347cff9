/*
 * Stand-in for outside code that no package registry serves: the WDDX serializer of the
 * com.cydarex.wddx library, as com.cydarex.jrun.cfx.CFServletInvoker uses it. Written from the
 * WDDX 1.0 packet format.
 */
package com.cydarex.wddx;

import com.cydarex.util.RecordSet;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a value as a WDDX 1.0 packet. Strings, numbers, booleans, dates, null, arrays (a List
 * such as Vector), structs (a Dictionary such as Hashtable) and record sets are encoded; any
 * other type is an IOException.
 */
public class WddxSerializer {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public void serialize(Object value, Writer out) throws IOException {
        out.write("<wddxPacket version='1.0'><header/><data>");
        write(value, out);
        out.write("</data></wddxPacket>");
        out.flush();
    }

    private void write(Object value, Writer out) throws IOException {
        if (value == null) {
            out.write("<null/>");
        } else if (value instanceof String) {
            out.write("<string>");
            writeText((String) value, out, true);
            out.write("</string>");
        } else if (value instanceof Number) {
            out.write("<number>");
            out.write(number((Number) value));
            out.write("</number>");
        } else if (value instanceof Boolean) {
            out.write("<boolean value='" + value + "'/>");
        } else if (value instanceof Date) {
            out.write("<dateTime>");
            out.write(date((Date) value));
            out.write("</dateTime>");
        } else if (value instanceof List) {
            List list = (List) value;
            out.write("<array length='" + list.size() + "'>");
            for (int i = 0; i < list.size(); i++)
                write(list.get(i), out);
            out.write("</array>");
        } else if (value instanceof Dictionary) {
            Dictionary struct = (Dictionary) value;
            out.write("<struct>");
            for (Enumeration e = struct.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                out.write("<var name='");
                writeText(key.toString(), out, false);
                out.write("'>");
                write(struct.get(key), out);
                out.write("</var>");
            }
            out.write("</struct>");
        } else if (value instanceof RecordSet) {
            writeRecordSet((RecordSet) value, out);
        } else {
            throw new IOException("WDDX cannot encode " + value.getClass().getName());
        }
    }

    /**
     * Column by column: each field element holds one value per row.
     */
    private void writeRecordSet(RecordSet rs, Writer out) throws IOException {
        String[] names = rs.getColumnNames();
        int rows = rs.getRowCount();
        out.write("<recordset rowCount='" + rows + "' fieldNames='");
        for (int c = 0; c < names.length; c++) {
            if (c > 0)
                out.write(',');
            writeText(names[c], out, false);
        }
        out.write("'>");
        try {
            for (int c = 0; c < names.length; c++) {
                out.write("<field name='");
                writeText(names[c], out, false);
                out.write("'>");
                for (int r = 0; r < rows; r++)
                    write(rs.getField(r, c), out);
                out.write("</field>");
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        out.write("</recordset>");
    }

    /**
     * XML-escapes the text; in string content, control characters become char elements.
     */
    private void writeText(String s, Writer out, boolean content) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') {
                out.write("&lt;");
            } else if (ch == '>') {
                out.write("&gt;");
            } else if (ch == '&') {
                out.write("&amp;");
            } else if (ch == '\'' && !content) {
                out.write("&apos;");
            } else if (ch < 0x20 && content) {
                out.write("<char code='" + Character.forDigit(ch >> 4, 16) + Character.forDigit(ch & 0xf, 16) + "'/>");
            } else {
                out.write(ch);
            }
        }
    }

    /** Whole numbers without a fraction ("3", not "3.0"). */
    private static String number(Number n) {
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return n.toString();
    }

    /** ISO 8601 in the local time zone with its offset, e.g. "2001-02-03T04:05:06+01:00". */
    private String date(Date d) {
        int offset = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
        char sign = (offset < 0) ? '-' : '+';
        offset = Math.abs(offset);
        return dateFormat.format(d) + sign + (offset / 600) + (offset / 60 % 10) + ':' + (offset % 60 / 10) + (offset % 10);
    }
}
