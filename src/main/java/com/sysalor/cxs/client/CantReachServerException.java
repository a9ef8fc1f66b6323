package com.sysalor.cxs.client;

/**
 * The server could not be reached: the connection was refused or the host is unknown.
 */
public class CantReachServerException extends Exception {

    public CantReachServerException(String msg) {
        super(msg);
    }
}
