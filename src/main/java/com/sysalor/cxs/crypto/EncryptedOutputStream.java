/*
 * Wraps an output stream so that written bytes are enciphered before they reach it, in one of two
 * modes fixed by the constructor. Block mode writes a random IV first, then collects bytes into a
 * block-sized buffer. Each full or flushed block goes through the CBC wrapper and is written
 * followed by one byte holding how many of its bytes were real. Stream mode enciphers each byte as
 * it is written. setEncrypting(false) flushes any pending block, and after that bytes pass through
 * unchanged.
 */
package com.sysalor.cxs.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedOutputStream extends FilterOutputStream {
    private CbcBlockCipher cbcCipher;
    private int blockSize;
    private byte[] buffer;
    private byte[] cipherBuffer;
    /**
     * Number of pending plaintext bytes in buffer; it resets to 0 after each block is written.
     */
    private int bufferCount;
    private int blockLimit;
    /**
     * Starts true; while it is false, every write goes to the underlying stream as is.
     */
    private boolean encrypting = true;
    /**
     * Exactly one of blockCipher and streamCipher is non-null, and write and flush test
     * blockCipher to pick the mode.
     */
    private BlockCipher blockCipher = null;
    private StreamCipher streamCipher = null;
    private Cipher cipher;

    public EncryptedOutputStream(BlockCipher blockCipher, OutputStream out) throws IOException {
        super(out);
        this.blockCipher = blockCipher;
        this.blockSize = blockCipher.blockSize();
        this.cbcCipher = new CbcBlockCipher(blockCipher);
        this.blockLimit = this.blockSize;
        this.buffer = new byte[this.blockSize];
        this.cipherBuffer = new byte[this.blockSize];
        this.bufferCount = 0;
        this.cipher = blockCipher;
        // The IV goes out before any data, so the stream starts with blockSize IV bytes ahead of
        // the ciphertext.
        out.write(this.cbcCipher.setRandomIv(), 0, this.blockSize);
    }

    public EncryptedOutputStream(StreamCipher streamCipher, OutputStream out) {
        super(out);
        this.streamCipher = streamCipher;
        // Stream mode leaves the buffers null, and a blockSize of 1 marks byte-at-a-time output.
        this.blockSize = 1;
        this.cipher = streamCipher;
    }

    public void setKey(String key) {
        // Passes the key to whichever cipher the constructor chose; in block mode that is the same
        // object the CBC wrapper was built on.
        this.cipher.setKey(key);
    }

    public void setEncrypting(boolean on) throws IOException {
        // A partial block is padded and written before passthrough begins, so plain bytes never
        // land ahead of data that was written earlier.
        if (this.encrypting && !on) {
            flush();
        }
        this.encrypting = on;
    }

    /** Pads the pending block with random bytes, encrypts it and writes it followed by the count of real bytes. */
    private void encryptBuffer() throws IOException {
        for (int i = this.bufferCount; i < this.blockLimit; i++) {
            this.buffer[i] = (byte) (256.0d * Math.random());
        }
        this.cbcCipher.encrypt(this.buffer, 0, this.cipherBuffer, 0);
        this.out.write(this.cipherBuffer, 0, this.blockSize);
        // Example: block size 8 with three pending bytes gives 8 cipher bytes and then the byte 3;
        // a full block ends with 8.
        this.out.write((byte) this.bufferCount);
        this.bufferCount = 0;
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(int b) throws IOException {
        if (this.encrypting) {
            if (this.blockCipher != null) {
                byte[] bArr = this.buffer;
                int i = this.bufferCount;
                this.bufferCount = i + 1;
                bArr[i] = (byte) b;
                if (this.bufferCount >= this.blockLimit) {
                    encryptBuffer();
                    return;
                }
                return;
            }
            this.out.write(this.streamCipher.encrypt((byte) b));
            return;
        }
        this.out.write(b);
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(byte[] b, int off, int len) throws IOException {
        if (this.encrypting) {
            if (this.blockCipher != null) {
                for (int i = off; i < off + len; i++) {
                    byte[] bArr = this.buffer;
                    int i2 = this.bufferCount;
                    this.bufferCount = i2 + 1;
                    bArr[i2] = b[i];
                    if (this.bufferCount >= this.blockLimit) {
                        encryptBuffer();
                    }
                }
                return;
            }
            // Stream mode allocates a new len-sized output array on each call.
            byte[] con = new byte[len];
            this.streamCipher.encrypt(b, off, con, 0, len);
            this.out.write(con, 0, len);
            return;
        }
        this.out.write(b, off, len);
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream, java.io.Flushable
    public void flush() throws IOException {
        // Only a non-empty partial block is written, so repeated flushes emit no empty blocks.
        if (this.encrypting && this.blockCipher != null && this.bufferCount != 0) {
            encryptBuffer();
        }
        this.out.flush();
    }
}
