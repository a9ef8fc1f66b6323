package com.sysalor.cxs.crypto;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * IDEA on single 8-byte blocks (ECB), done by Bouncy Castle's IDEAEngine. The 128-bit IDEA key
 * is the MD5 digest of the key string's UTF-8 bytes, so both ends only need the same string.
 */
public class IdeaCipher extends BlockCipher {
    private final IDEAEngine encryptEngine = new IDEAEngine();
    private final IDEAEngine decryptEngine = new IDEAEngine();

    public IdeaCipher(String keyStr) {
        setKey(keyStr);
    }

    @Override
    public void setKey(String keyStr) {
        byte[] key;
        try {
            key = MessageDigest.getInstance("MD5").digest(keyStr.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        this.encryptEngine.init(true, new KeyParameter(key));
        this.decryptEngine.init(false, new KeyParameter(key));
    }

    @Override
    public int blockSize() {
        return 8;
    }

    @Override
    public void encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff) {
        this.encryptEngine.processBlock(clearText, clearOff, cipherText, cipherOff);
    }

    public void decrypt(byte[] cipherText, int cipherOff, byte[] clearText, int clearOff) {
        this.decryptEngine.processBlock(cipherText, cipherOff, clearText, clearOff);
    }
}
