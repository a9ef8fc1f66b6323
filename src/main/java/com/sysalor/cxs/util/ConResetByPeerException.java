package com.sysalor.cxs.util;

/**
 * Reading a message failed with an I/O error: the peer reset or closed the connection.
 */
public class ConResetByPeerException extends Exception {

    public ConResetByPeerException(String msg) {
        super(msg);
    }
}
