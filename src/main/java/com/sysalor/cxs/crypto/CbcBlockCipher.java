package com.sysalor.cxs.crypto;

import java.security.SecureRandom;

/**
 * Cipher block chaining over a block cipher: each clear block is XORed with the previous cipher
 * block (the IV for the first one) before it is encrypted.
 */
public class CbcBlockCipher {
    private final BlockCipher blockCipher;
    private final byte[] chain;
    private final byte[] temp;

    public CbcBlockCipher(BlockCipher blockCipher) {
        this.blockCipher = blockCipher;
        this.chain = new byte[blockCipher.blockSize()];
        this.temp = new byte[blockCipher.blockSize()];
    }

    /**
     * Starts a new chain from a random IV and returns that IV, which the receiver needs to
     * decrypt.
     */
    public byte[] setRandomIv() {
        byte[] iv = new byte[this.chain.length];
        new SecureRandom().nextBytes(iv);
        System.arraycopy(iv, 0, this.chain, 0, iv.length);
        return iv;
    }

    public void encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff) {
        for (int i = 0; i < this.temp.length; i++) {
            this.temp[i] = (byte) (clearText[clearOff + i] ^ this.chain[i]);
        }
        this.blockCipher.encrypt(this.temp, 0, cipherText, cipherOff);
        System.arraycopy(cipherText, cipherOff, this.chain, 0, this.chain.length);
    }
}
