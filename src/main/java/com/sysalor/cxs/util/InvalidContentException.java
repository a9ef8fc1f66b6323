package com.sysalor.cxs.util;

/**
 * A message field setter was given a value out of range.
 */
public class InvalidContentException extends Exception {

    public InvalidContentException(String msg) {
        super(msg);
    }
}
