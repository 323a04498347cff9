/*
 * Stand-in for outside code that no package registry serves: the record-set interface of the
 * com.cydarex.util library, as CFServletInvoker and the WDDX classes use it.
 */
package com.cydarex.util;

/**
 * A table of named columns and numbered rows (both counted from 0), such as a query result.
 */
public interface RecordSet {
    int getRowCount();

    String[] getColumnNames();

    Object getField(int row, int column)
        throws InvalidRowIndexException, InvalidColumnIndexException;
}
