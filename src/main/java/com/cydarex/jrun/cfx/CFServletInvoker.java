/*
 * Forwards each request to a servlet named by the JRUN_TARGET header, converting WDDX packet
 * request attributes to objects before the call and back to packets after it. init builds the
 * shared deserializer, serializer and attribute prefix. service turns every prefixed string
 * attribute into a deserialized value stored under the unprefixed name, and keeps a copy of each
 * value made by cloneAfterCasting. It then includes the target and uses equalsAfterCasting against
 * those copies to decide which values to serialize back under the prefixed name. The unprefixed
 * attributes are then removed, so afterwards the request holds packets only for values the target
 * changed.
 */
package com.cydarex.jrun.cfx;

import cydarex.jrun.util.RB;

import com.cydarex.util.DuplicateColumnNameException;
import com.cydarex.util.InvalidColumnIndexException;
import com.cydarex.util.InvalidRowIndexException;
import com.cydarex.util.NegativeRowNumberException;
import com.cydarex.util.RecordSet;
import com.cydarex.util.SimpleRecordSet;
import com.cydarex.wddx.WddxDeserializer;
import com.cydarex.wddx.WddxSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Implements SingleThreadModel, so the container runs at most one request at a time per instance;
 * the deserializer and serializer fields are reused across requests with no other locking.
 */
public class CFServletInvoker extends GenericServlet implements SingleThreadModel {
    /**
     * Both converters are created in init and reused by every service call.
     */
    WddxDeserializer wddxIn;
    WddxSerializer wddxOut;
    String prefix;

    public void init() throws ServletException {
        try {
            // The deserializer is given the class name of the parser that the default SAX factory
            // supplies, through its older getParser view; any failure is logged and rethrown as
            // ServletException, so the servlet does not come into service.
            this.wddxIn = new WddxDeserializer(SAXParserFactory.newInstance().newSAXParser().getParser().getClass().getName());
        } catch (Exception e) {
            this.getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorInWddx"), e);
            throw new ServletException(e);
        }

        try {
            this.wddxOut = new WddxSerializer();
        } catch (Exception e) {
            this.getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorInWddx"), e);
            throw new ServletException(e);
        }

        // Attributes starting with this prefix carry WDDX packets; "com.cydarex.cfx." is used when
        // the init parameter is absent.
        this.prefix = this.getInitParameter("prefix");
        if (this.prefix == null) {
            this.prefix = "com.cydarex.cfx.";
        }

    }

    /**
     * Answers 404 with a localized message when the JRUN_TARGET header is missing or names no
     * servlet the context knows; otherwise it runs the convert, include and convert-back cycle.
     * Both casts assume an HTTP request and response.
     */
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String target = httpRequest.getHeader("JRUN_TARGET");
        if (target == null) {
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, RB.getString(this, request.getLocale(), "CFServletInvoker.NoTarget"));
        } else {
            RequestDispatcher dispatcher = this.getServletContext().getNamedDispatcher(target);
            if (dispatcher == null) {
                httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, RB.getString(this, request.getLocale(), "CFServletInvoker.NoDispatcher"));
            } else {
                // Matching names are gathered before any attribute is touched, so attributes are
                // not removed or added while the container's name enumeration is still being
                // walked.
                Vector prefixedNames = new Vector();
                Enumeration attributeNames = httpRequest.getAttributeNames();

                while (attributeNames.hasMoreElements()) {
                    String name = (String) attributeNames.nextElement();
                    // Names under java. or javax. are skipped even if the prefix is set to one of
                    // them, so container attributes are never rewritten.
                    if (name.startsWith(this.prefix) && !name.startsWith("java.") && !name.startsWith("javax.")) {
                        prefixedNames.addElement(name);
                    }
                }

                // names and originals are parallel: index i holds an unprefixed name and the
                // snapshot of the value deserialized for it.
                Vector names = new Vector();
                Vector originals = new Vector();
                Enumeration prefixedEnum = prefixedNames.elements();

                // Replace each WDDX packet attribute with its deserialized value under the unprefixed name.
                while (prefixedEnum.hasMoreElements()) {
                    String name = (String) prefixedEnum.nextElement();
                    String packet = (String) httpRequest.getAttribute(name);
                    // The packet attribute is removed before parsing, so it is gone even if
                    // deserialization fails; a failed packet is logged under its prefixed name and
                    // reaches the target in neither form.
                    httpRequest.removeAttribute(name);

                    try {
                        Object value = this.wddxIn.deserialize(new InputSource(new StringReader(packet)));
                        // With the default prefix, the attribute com.cydarex.cfx.query is exposed
                        // to the target as query.
                        name = name.substring(this.prefix.length());
                        httpRequest.setAttribute(name, value);
                        names.addElement(name);
                        // The snapshot is kept apart from the object the target receives, so
                        // in-place changes to a Hashtable, Vector or record set show up in the
                        // later comparison; an unhandled type or a failed record-set copy gives a
                        // null snapshot.
                        Object copy = this.cloneAfterCasting(value);
                        originals.addElement(copy);
                    } catch (Exception e) {
                        this.getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorDeserializing", name));
                    }
                }

                // The target runs through include, so it writes into the same response and control
                // returns here to copy results back.
                dispatcher.include(request, response);
                int count = names.size();

                // Serialize back only the values the target changed.
                for (int i = 0; i < count; ++i) {
                    String name = (String) names.elementAt(i);
                    Object original = originals.elementAt(i);
                    Object current = httpRequest.getAttribute(name);
                    // A null current value means the target removed the attribute, and nothing is
                    // written back for it; a null snapshot never compares equal, so any value with
                    // one is always reserialized.
                    if (current != null && !this.equalsAfterCasting(current, original)) {
                        try {
                            StringWriter writer = new StringWriter();
                            this.wddxOut.serialize(current, writer);
                            String packet = writer.toString();
                            // Only changed values return under the prefixed name; the packet for
                            // an unchanged value was removed before the include and is not
                            // restored.
                            httpRequest.setAttribute(this.prefix + name, packet);
                        } catch (Exception e) {
                            this.getServletContext().log(RB.getString(this, "CFServletInvoker.ErrorSerializing", name));
                        }
                    }

                    // Removed whether or not it was written back, so no object deserialized by
                    // this call stays on the request after service returns.
                    httpRequest.removeAttribute(name);
                }

            }
        }
    }

    /**
     * Copies the WDDX value types; Hashtable and Vector elements are copied recursively, and
     * elements of types not handled here are shared with the snapshot.
     */
    public Object cloneAfterCasting(Object value) {
        // Stays null for a null argument or any type not listed below, and callers treat that as a
        // snapshot that never matches.
        Object copy = null;
        if (value instanceof Double) {
            Double number = (Double) value;
            copy = new Double(number.doubleValue());
        } else if (value instanceof String) {
            String text = (String) value;
            copy = new String(text);
        } else if (value instanceof RecordSet) {
            // The record set is handed to cloneRecordSet, which works on it as a SimpleRecordSet.
            copy = this.cloneRecordSet(value);
        } else if (value instanceof Date) {
            Date date = (Date) value;
            copy = new Date(date.getTime());
        } else if (value instanceof Hashtable) {
            // put only replaces the values of keys already present, so the key set does not change
            // while its keys are being enumerated.
            Hashtable tableCopy = (Hashtable) ((Hashtable) value).clone();
            Enumeration keys = tableCopy.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object element = tableCopy.get(key);
                Object elementCopy = this.cloneAfterCasting(element);
                if (elementCopy != null) {
                    tableCopy.put(key, elementCopy);
                }
            }
            copy = tableCopy;
        } else if (value instanceof Boolean) {
            Boolean flag = (Boolean) value;
            copy = new Boolean(flag.booleanValue());
        } else if (value instanceof Vector) {
            // Elements are replaced in place by index, so the copy keeps the original order and
            // size.
            Vector vectorCopy = (Vector) ((Vector) value).clone();
            for (int i = 0; i < vectorCopy.size(); ++i) {
                Object elementCopy = this.cloneAfterCasting(vectorCopy.elementAt(i));
                if (elementCopy != null) {
                    vectorCopy.setElementAt(elementCopy, i);
                }
            }
            copy = vectorCopy;
        }
        return copy;
    }

    /**
     * Returns true only when both arguments are of the same listed kind and match; mixed kinds,
     * null or unlisted types give false. Doubles, Strings, Dates and Booleans use equals, while
     * record sets, tables and vectors are compared by their toString text.
     */
    public boolean equalsAfterCasting(Object first, Object second) {
        boolean equal = false;
        if (first instanceof Double && second instanceof Double) {
            equal = ((Double) first).equals(second);
        } else if (first instanceof String && second instanceof String) {
            equal = ((String) first).equals(second);
        } else if (first instanceof SimpleRecordSet && second instanceof SimpleRecordSet) {
            SimpleRecordSet firstSet = (SimpleRecordSet) first;
            SimpleRecordSet secondSet = (SimpleRecordSet) second;
            equal = firstSet.toString().equals(secondSet.toString());
        } else if (first instanceof Date && second instanceof Date) {
            equal = ((Date) first).equals(second);
        } else if (first instanceof Hashtable && second instanceof Hashtable) {
            Hashtable firstTable = (Hashtable) first;
            Hashtable secondTable = (Hashtable) second;
            equal = firstTable.toString().equals(secondTable.toString());
        } else if (first instanceof Boolean && second instanceof Boolean) {
            equal = ((Boolean) first).equals(second);
        } else if (first instanceof Vector && second instanceof Vector) {
            Vector firstVector = (Vector) first;
            Vector secondVector = (Vector) second;
            // For example, a vector holding 1.0 and a prints as [1.0, a] both as the current value
            // and as its untouched copy, so it compares equal and is not reserialized.
            equal = firstVector.toString().equals(secondVector.toString());
        }

        return equal;
    }

    /**
     * Builds a new SimpleRecordSet with the same column names in order, then the same number of
     * rows, then copies each field by row and column index; the field objects from getField are
     * stored without being copied here. The argument must be a SimpleRecordSet or the cast fails.
     */
    public Object cloneRecordSet(Object value) {
        Object failed = null;
        SimpleRecordSet source = (SimpleRecordSet) value;
        int columnCount = source.getColumnCount();
        int rowCount = source.getRowCount();
        String[] columnNames = source.getColumnNames();
        SimpleRecordSet copy = new SimpleRecordSet();

        try {
            int row;
            // This counter walks column indexes, adding names in source order so that column i of
            // the copy matches column i of the source for setField below.
            for (row = 0; row < columnCount; ++row) {
                copy.addColumn(columnNames[row]);
            }

            // Rows are all added before any setField, since fields are addressed by existing row
            // index; a 3-column, 2-row source gives 6 setField calls.
            copy.addRows(rowCount);

            for (row = 0; row < rowCount; ++row) {
                for (int column = 0; column < columnCount; ++column) {
                    copy.setField(row, column, source.getField(row, column));
                }
            }

            return copy;
        } catch (DuplicateColumnNameException e) {
            // Each record-set exception is logged by name only, and the method then returns null.
            this.getServletContext().log("DuplicateColumnNameException.");
        } catch (NegativeRowNumberException e) {
            this.getServletContext().log("NegativeRowNumberException");
        } catch (InvalidRowIndexException e) {
            this.getServletContext().log("InvalidRowIndexException.");
        } catch (InvalidColumnIndexException e) {
            this.getServletContext().log("InvalidColumnIndexException.");
        }

        return failed;
    }

    /**
     * Logs one line per item as label: item; each element must be a String, otherwise the cast
     * throws ClassCastException.
     */
    public void debugDumpList(String label, Enumeration items) {
        while (items.hasMoreElements()) {
            String item = (String) items.nextElement();
            this.getServletContext().log(label + ": " + item);
        }

    }
}
