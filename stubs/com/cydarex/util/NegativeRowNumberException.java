/*
 * Stand-in for outside code that no package registry serves: the record-set exception of the
 * com.cydarex.util library that CFServletInvoker catches.
 */
package com.cydarex.util;

/**
 * Thrown when a negative number of rows is added.
 */
public class NegativeRowNumberException extends Exception {
    public NegativeRowNumberException(String message) {
        super(message);
    }
}
