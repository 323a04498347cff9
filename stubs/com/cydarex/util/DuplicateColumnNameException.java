/*
 * Stand-in for outside code that no package registry serves: the record-set exception of the
 * com.cydarex.util library that CFServletInvoker catches.
 */
package com.cydarex.util;

/**
 * Thrown when a column is added under a name the record set already has.
 */
public class DuplicateColumnNameException extends Exception {
    public DuplicateColumnNameException(String message) {
        super(message);
    }
}
