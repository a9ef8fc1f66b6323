/*
 * Packs a message into 8-byte blocks with a 4-byte little-endian length in front, runs each block
 * through the keyed cipher, and can reverse that packing. The first block holds the length plus
 * the first four message bytes; later blocks hold the next eight bytes each, and the last block is
 * zero-filled. Messages of four bytes or fewer fit in one block. decryptSolar reads the length
 * from the first block, which sizes its result and tells it how many bytes of the final block are
 * real. The key is a shared string, optionally prefixed by a caller id.
 */
package com.sysalor.cxs.crypto;

import com.renriza.mobilesdk.LogUtils;
import java.util.Arrays;

public class IdeaSolar {
    /**
     * Shared key text; the String constructor appends it after the given id, so the cipher's key
     * text depends on that id.
     */
    private static final String sharedKey = new String("SHARED_KEY_PLACEHOLDER");
    IdeaCipher ideaCipher;

    public IdeaSolar() {
        this.ideaCipher = new IdeaCipher(sharedKey);
    }

    public IdeaSolar(String cUuid) {
        StringBuffer mixedKey = new StringBuffer(cUuid);
        mixedKey.append(sharedKey);
        this.ideaCipher = new IdeaCipher(mixedKey.toString());
    }

    public byte[] encryptSolar(byte[] clearText, int clearOffset, int len) {
        // Copies the range first, so every later index is relative to 0.
        clearText = Arrays.copyOfRange(clearText, clearOffset, clearOffset + len);
        // Example: len 10 gives totalSize 14, nBlocks 1, padding 2 and a 16-byte result; len 12
        // gives totalSize 16 and padding 8, so the result is 24 bytes and its last block is all
        // zeros.
        int totalSize = len + 4;
        int nBlocks = totalSize / 8;
        int padding = 8 - totalSize % 8;
        byte[] cipherText = new byte[totalSize + padding];
        byte[] inputBlock = new byte[8];
        byte[] legLength = new byte[4];
        encodeLength(legLength, len);
        // First block: length bytes 0 to 3, then message bytes 0 to 3.
        if (len > 4) {
            for (int i = 0; i < 4; i++) {
                inputBlock[i] = legLength[i];
                inputBlock[i + 4] = clearText[i];
            }
            encrypt(inputBlock, 0, cipherText, 0);
            // Middle blocks are enciphered straight from the message, with block k+1 taking bytes
            // 8k+4 to 8k+11.
            for (int i2 = 0; i2 < nBlocks - 1; i2++) {
                encrypt(clearText, (i2 * 8) + 4, cipherText, (i2 * 8) + 8);
            }
            if (padding != 0) {
                // The remaining 8 - padding message bytes come first and zeros fill the rest of
                // the final block; for len 10 that is message bytes 4 to 9 and then two zeros.
                for (int i3 = 0; i3 < 8 - padding; i3++) {
                    inputBlock[i3] = clearText[((nBlocks - 1) * 8) + 4 + i3];
                }
                for (int i4 = 8 - padding; i4 < 8; i4++) {
                    inputBlock[i4] = 0;
                }
                encrypt(inputBlock, 0, cipherText, nBlocks * 8);
            }
        } else if (len == 4) {
            byte[] cipherText2 = new byte[8];
            int i5 = 0;
            while (i5 < 4) {
                inputBlock[i5] = legLength[i5];
                inputBlock[i5 + 4] = clearText[i5];
                i5++;
            }
            encrypt(inputBlock, 0, cipherText2, 0);
            cipherText = cipherText2;
        } else {
            byte[] cipherText3 = new byte[8];
            int i6 = 0;
            while (i6 < 4) {
                inputBlock[i6] = legLength[i6];
                i6++;
            }
            int i7 = 0;
            while (i7 < len) {
                inputBlock[i7 + 4] = clearText[i7];
                i7++;
            }
            int i8 = 0;
            while (i8 < 4 - len) {
                inputBlock[len + 4 + i8] = 0;
                i8++;
            }
            encrypt(inputBlock, 0, cipherText3, 0);
            cipherText = cipherText3;
        }
        return cipherText;
    }

    /**
     * Reads from index 0 and takes the whole array as the message, using the same layout as the
     * ranged overload.
     */
    public byte[] encryptSolar(byte[] clearText, int clearOffset) {
        int len = clearText.length;
        int totalSize = len + 4;
        int nBlocks = totalSize / 8;
        int padding = 8 - totalSize % 8;
        byte[] cipherText = new byte[totalSize + padding];
        byte[] inputBlock = new byte[8];
        byte[] legLength = new byte[4];
        encodeLength(legLength, len);
        if (len > 4) {
            for (int i = 0; i < 4; i++) {
                inputBlock[i] = legLength[i];
                inputBlock[i + 4] = clearText[i];
            }
            encrypt(inputBlock, 0, cipherText, 0);
            for (int i2 = 0; i2 < nBlocks - 1; i2++) {
                encrypt(clearText, (i2 * 8) + 4, cipherText, (i2 * 8) + 8);
            }
            if (padding != 0) {
                for (int i3 = 0; i3 < 8 - padding; i3++) {
                    inputBlock[i3] = clearText[((nBlocks - 1) * 8) + 4 + i3];
                }
                for (int i4 = 8 - padding; i4 < 8; i4++) {
                    inputBlock[i4] = 0;
                }
                encrypt(inputBlock, 0, cipherText, nBlocks * 8);
            }
        } else if (len == 4) {
            byte[] cipherText2 = new byte[8];
            int i5 = 0;
            while (i5 < 4) {
                inputBlock[i5] = legLength[i5];
                inputBlock[i5 + 4] = clearText[i5];
                i5++;
            }
            encrypt(inputBlock, 0, cipherText2, 0);
            cipherText = cipherText2;
        } else {
            byte[] cipherText3 = new byte[8];
            int i6 = 0;
            while (i6 < 4) {
                inputBlock[i6] = legLength[i6];
                i6++;
            }
            int i7 = 0;
            while (i7 < len) {
                inputBlock[i7 + 4] = clearText[i7];
                i7++;
            }
            int i8 = 0;
            while (i8 < 4 - len) {
                inputBlock[len + 4 + i8] = 0;
                i8++;
            }
            encrypt(inputBlock, 0, cipherText3, 0);
            cipherText = cipherText3;
        }
        return cipherText;
    }

    public byte[] decryptSolar(byte[] cipherText, int cipherOffset) {
        // Treats everything from the offset to the end of the array as ciphertext.
        return decryptSolar(cipherText, cipherOffset, cipherText.length - cipherOffset);
    }

    public byte[] decryptSolar(byte[] cipherText, int cipherOffset, int cipHerLen) {
        // The first decrypted block supplies the 4-byte length and the first message bytes.
        byte[] legLength = new byte[8];
        this.ideaCipher.decrypt(cipherText, cipherOffset, legLength, 0);
        byte[] legLength2 = new byte[4];
        for (int i = 0; i < 4; i++) {
            legLength2[i] = legLength[i];
        }
        int realLen = decodeLength(legLength2);
        byte[] clearText = new byte[realLen];
        int n = cipHerLen / 8;
        // With a single block, the whole message sits in bytes 4 onward of the first block.
        if (n <= 1) {
            for (int i2 = 0; i2 < realLen; i2++) {
                clearText[i2] = legLength[i2 + 4];
            }
            return clearText;
        }
        for (int i3 = 0; i3 < 4; i3++) {
            clearText[i3] = legLength[i3 + 4];
        }
        // Middle blocks decrypt straight into place; the last block is decrypted separately
        // because only part of it is message.
        for (int i4 = 1; i4 < n - 1; i4++) {
            this.ideaCipher.decrypt(cipherText, (i4 * 8) + cipherOffset, clearText, ((i4 - 1) * 8) + 4);
        }
        this.ideaCipher.decrypt(cipherText, (cipherOffset + cipHerLen) - 8, legLength, 0);
        // Example: realLen 10 with 16 cipher bytes gives n 2 and lastBytes 10 - 0 - 4 = 6; realLen
        // 12 with 24 bytes gives lastBytes 0, so the zero block is read and dropped.
        int lastBytes = (realLen - ((n - 2) * 8)) - 4;
        for (int i5 = 0; i5 < lastBytes; i5++) {
            clearText[((n - 2) * 8) + 4 + i5] = legLength[i5];
        }
        return clearText;
    }

    /**
     * Enciphers one block and returns the destination array.
     */
    public byte[] encrypt(byte[] clearText, int clearOffset, byte[] cipherText, int cipherOffset) {
        this.ideaCipher.encrypt(clearText, clearOffset, cipherText, cipherOffset);
        return cipherText;
    }

    public void decrypt(byte[] cipherText, int cipherOffset, byte[] clearText, int clearOffset) {
        this.ideaCipher.decrypt(cipherText, cipherOffset, clearText, clearOffset);
    }

    /** Reads a little-endian length from up to four bytes. */
    private int decodeLength(byte[] lengthStr) {
        int realLen = 0;
        // Example: bytes {10,0,0,0} decode to 10; the mask undoes sign extension, so a byte of -1
        // at index 1 adds 0xFF00.
        int[] mask = {255, 65280, 16711680, -16777216};
        if (lengthStr != null && lengthStr.length <= 4) {
            for (int i = 0; i < lengthStr.length; i++) {
                realLen += (lengthStr[i] << (i * 8)) & mask[i];
            }
        }
        return realLen;
    }

    /** Writes the length little-endian into up to four bytes. */
    private void encodeLength(byte[] destStr, int len) {
        int[] mask = {255, 65280, 16711680, -16777216};
        // Arrays longer than four bytes are left untouched; shorter ones receive only the low
        // bytes, for example len 10 into four bytes gives {10,0,0,0}.
        if (destStr != null && destStr.length <= 4) {
            for (int i = 0; i < destStr.length; i++) {
                destStr[i] = (byte) ((mask[i] & len) >> (i * 8));
            }
        }
    }

    /**
     * Demo that encrypts a sample string with the shared key, prints each byte, then decrypts and
     * prints the result; the 10-byte input round-trips through a 16-byte ciphertext.
     */
    public static void main(String[] args) {
        String theClearText = new String("a09812345g");
        int len = theClearText.length();
        byte[] legLength = new byte[len];
        byte[] clearText = theClearText.getBytes();
        byte[] clearText2 = new byte[len];
        IdeaSolar ideaS = new IdeaSolar();
        byte[] cipherText = new byte[len];
        LogUtils.println("the clear text    : ");
        LogUtils.println(theClearText);
        LogUtils.println("clear in binary   : ");
        for (int k = 0; k < len; k++) {
            LogUtils.println(String.valueOf(clearText[k]) + " ");
        }
        LogUtils.println(" ===== begin of our own test ======");
        byte[] cipherText2 = ideaS.encryptSolar(clearText, 0);
        LogUtils.println(" *** encrypt  ***");
        for (int k2 = 0; k2 < cipherText2.length; k2++) {
            LogUtils.println(String.valueOf(cipherText2[k2]) + " ");
        }
        LogUtils.println(" *** decrypted *** ");
        byte[] clearText3 = ideaS.decryptSolar(cipherText2, 0);
        for (int k3 = 0; k3 < clearText3.length; k3++) {
            LogUtils.println(String.valueOf(clearText3[k3]) + " ");
        }
        LogUtils.println("decrypted in string");
        LogUtils.println(new String(clearText3));
        LogUtils.println("===== end of our own test =====");
    }
}
