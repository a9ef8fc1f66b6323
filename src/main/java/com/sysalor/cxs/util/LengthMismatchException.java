package com.sysalor.cxs.util;

/**
 * A message field was only partly read or set.
 */
public class LengthMismatchException extends Exception {

    public LengthMismatchException(String msg) {
        super(msg);
    }
}
