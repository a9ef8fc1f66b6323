package com.sysalor.cxs.util;

/**
 * The requested proxy or authentication mechanism is not supported.
 */
public class NotAllowedException extends Exception {

    public NotAllowedException(String msg) {
        super(msg);
    }
}
