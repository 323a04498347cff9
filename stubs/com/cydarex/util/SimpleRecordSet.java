/*
 * Stand-in for outside code that no package registry serves: the in-memory record set of the
 * com.cydarex.util library, as CFServletInvoker and the WDDX classes use it.
 */
package com.cydarex.util;

import java.util.Vector;

/**
 * An in-memory record set. Each column keeps its values in a Vector of one entry per row;
 * new rows and the rows of a new column start as null.
 */
public class SimpleRecordSet implements RecordSet {
    private Vector names = new Vector();
    private Vector columns = new Vector();
    private int rowCount;

    public int getColumnCount() {
        return names.size();
    }

    public int getRowCount() {
        return rowCount;
    }

    public String[] getColumnNames() {
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * Column names are compared without regard to case.
     */
    public void addColumn(String name) throws DuplicateColumnNameException {
        for (int i = 0; i < names.size(); i++) {
            if (name.equalsIgnoreCase((String) names.elementAt(i)))
                throw new DuplicateColumnNameException(name);
        }
        Vector values = new Vector();
        values.setSize(rowCount);
        names.addElement(name);
        columns.addElement(values);
    }

    public void addRows(int count) throws NegativeRowNumberException {
        if (count < 0)
            throw new NegativeRowNumberException(String.valueOf(count));
        rowCount += count;
        for (int i = 0; i < columns.size(); i++)
            ((Vector) columns.elementAt(i)).setSize(rowCount);
    }

    public Object getField(int row, int column)
        throws InvalidRowIndexException, InvalidColumnIndexException {
        return column(row, column).elementAt(row);
    }

    public void setField(int row, int column, Object value)
        throws InvalidRowIndexException, InvalidColumnIndexException {
        column(row, column).setElementAt(value, row);
    }

    private Vector column(int row, int column)
        throws InvalidRowIndexException, InvalidColumnIndexException {
        if (row < 0 || row >= rowCount)
            throw new InvalidRowIndexException(String.valueOf(row));
        if (column < 0 || column >= names.size())
            throw new InvalidColumnIndexException(String.valueOf(column));
        return (Vector) columns.elementAt(column);
    }

    /**
     * The columns in order, each with its values, e.g. "{NAME=[a, b], AGE=[1.0, 2.0]}".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(names.elementAt(i)).append('=').append(columns.elementAt(i));
        }
        return buf.append('}').toString();
    }
}
