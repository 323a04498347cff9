/*
 * Stand-in for outside code that no package registry serves: the record-set exception of the
 * com.cydarex.util library that CFServletInvoker catches.
 */
package com.cydarex.util;

/**
 * Thrown when a row index is outside the record set.
 */
public class InvalidRowIndexException extends Exception {
    public InvalidRowIndexException(String message) {
        super(message);
    }
}
