package com.sysalor.cxs.util;

/**
 * The authentication setter called does not match the connection's authentication type.
 */
public class AuthNotSetException extends Exception {

    public AuthNotSetException(String msg) {
        super(msg);
    }
}
