package com.sysalor.cxs.crypto;

/**
 * A cipher working on fixed-size blocks: each encrypt call encrypts one block.
 */
public abstract class BlockCipher extends Cipher {

    public abstract int blockSize();

    public abstract void encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff);
}
