package com.sysalor.cxs.util;

/**
 * A 32-character hex id is malformed.
 */
public class RandomFormatException extends Exception {

    public RandomFormatException() {
        super();
    }

    public RandomFormatException(String msg) {
        super(msg);
    }
}
