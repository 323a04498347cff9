/*
 * Stand-in for outside code that no package registry serves: the record-set exception of the
 * com.cydarex.util library that CFServletInvoker catches.
 */
package com.cydarex.util;

/**
 * Thrown when a column index is outside the record set.
 */
public class InvalidColumnIndexException extends Exception {
    public InvalidColumnIndexException(String message) {
        super(message);
    }
}
