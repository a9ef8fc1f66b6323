package com.sysalor.cxs.util;

/**
 * A message is not ready to be read or written.
 */
public class ReadNotReadyException extends Exception {

    public ReadNotReadyException() {
        super();
    }

    public ReadNotReadyException(String msg) {
        super(msg);
    }
}
