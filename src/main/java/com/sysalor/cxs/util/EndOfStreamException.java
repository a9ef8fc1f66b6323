package com.sysalor.cxs.util;

/**
 * The stream ended while a message field was being read.
 */
public class EndOfStreamException extends Exception {

    public EndOfStreamException(String msg) {
        super(msg);
    }
}
