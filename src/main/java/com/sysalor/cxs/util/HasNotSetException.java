package com.sysalor.cxs.util;

/**
 * A message field is unset, or holds a wrong name or version.
 */
public class HasNotSetException extends Exception {

    public HasNotSetException(String msg) {
        super(msg);
    }
}
