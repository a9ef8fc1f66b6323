package com.sysalor.cxs.client;

/**
 * The proxy refused the given credentials.
 */
public class ProxyAuthFailedException extends Exception {

    public ProxyAuthFailedException(String msg) {
        super(msg);
    }
}
