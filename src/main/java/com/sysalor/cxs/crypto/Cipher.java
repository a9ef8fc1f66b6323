package com.sysalor.cxs.crypto;

/**
 * A cipher keyed by a string.
 */
public abstract class Cipher {

    public abstract void setKey(String keyStr);
}
