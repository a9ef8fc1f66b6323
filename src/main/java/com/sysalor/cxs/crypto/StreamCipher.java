package com.sysalor.cxs.crypto;

/**
 * A cipher working byte by byte.
 */
public abstract class StreamCipher extends Cipher {

    public abstract byte encrypt(byte clearText);

    public abstract void encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff, int len);
}
