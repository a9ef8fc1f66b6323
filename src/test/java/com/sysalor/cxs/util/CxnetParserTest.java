/*
 * Tests CxnetParser frames written with Write or getAllValue and read back with Read. A frame with
 * crypto id 1 keeps its options out of the clear bytes yet round-trips options and data, and
 * IdeaSolar decrypts a block correctly only with the key it encrypted with. Bad version or From
 * headers and a cut-short frame raise HasNotSetException, while only an I/O error raises
 * ConResetByPeerException.
 */
package com.sysalor.cxs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sysalor.cxs.crypto.IdeaSolar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class CxnetParserTest {

    @Test
    public void ideaEncryptedOptionsAndDataSurviveRoundTripAndNeedTheKey() throws Exception {
        Properties options = new Properties();
        options.put("CX_UNAME", "alice");
        options.put("CX_PASSWD", "secret");
        byte[] data = new byte[100];
        // The bytes are i * 7 cut to 8 bits, so they wrap: i = 37 gives 259, which is stored as 3.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);

        CxnetParser out = frame(1);
        out.setOptions(options);
        out.setData(data);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.Write(new DataOutputStream(wire));
        // ISO-8859-1 maps each byte to one char, so contains looks for the ASCII name and password
        // directly in the raw bytes.
        String raw = new String(wire.toByteArray(), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("alice"));
        assertFalse(raw.contains("secret"));

        CxnetParser in = new CxnetParser();
        in.Read(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        assertEquals(1, in.getCryptoID());
        assertEquals(options, in.getPropOptions());
        assertArrayEquals(data, in.getData());

        // Only the same key gives the clear block back.
        byte[] block = "8 bytes!".getBytes(StandardCharsets.US_ASCII);
        byte[] enc = new byte[8];
        // The no-argument IdeaSolar and one built from a 32-hex-character key are compared on the
        // same 8-byte block.
        new IdeaSolar().encrypt(block, 0, enc, 0);
        byte[] right = new byte[8];
        byte[] wrong = new byte[8];
        new IdeaSolar().decrypt(enc, 0, right, 0);
        new IdeaSolar("0123456789abcdef0123456789abcdef").decrypt(enc, 0, wrong, 0);
        assertArrayEquals(block, right);
        assertFalse(Arrays.equals(block, wrong));
    }

    @Test
    public void badHeadersAreRefusedAsParseErrorsNotAsResets() throws Exception {
        byte[] good = frame(2).getAllValue();

        byte[] badVersion = good.clone();
        // Setting byte 1 to 4 must make Read throw HasNotSetException rather than accept the
        // frame.
        badVersion[1] = 4;
        expectRead(badVersion, HasNotSetException.class);

        // From length 20 passes the first check but is not a multiple of 16; Hl grows with it so
        // the Options length stays 0.
        byte[] badFrom = new byte[good.length + 4];
        System.arraycopy(good, 0, badFrom, 0, good.length);
        badFrom[2] = (byte) (good[2] + 4);
        badFrom[4] = 20;
        expectRead(badFrom, HasNotSetException.class);

        // A frame cut short ends the stream: still a parse error.
        expectRead(Arrays.copyOf(good, good.length - 5), HasNotSetException.class);

        // Only an I/O failure counts as a connection reset.
        CxnetParser cp = new CxnetParser();
        try {
            // Every read throws, and Read must turn that into ConResetByPeerException. The
            // AssertionError from fail() is not caught below, so accepting the stream fails the
            // test.
            cp.Read(new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("reset");
                }
            }));
            fail();
        } catch (ConResetByPeerException expected) {
        }
    }

    /**
     * Builds a frame from the fixed header values and the no-argument setFrom, setTo, setOptions
     * and setData, so only cryptoId differs between callers.
     */
    private static CxnetParser frame(int cryptoId) throws Exception {
        CxnetParser cp = new CxnetParser();
        cp.setName(65);
        cp.setVersion(3);
        cp.setServiceID(121);
        cp.setActionID(519);
        cp.setCryptoID(cryptoId);
        cp.setFrom();
        cp.setTo();
        cp.setOptions();
        cp.setData();
        return cp;
    }

    /**
     * The class must match exactly, so a subclass of the expected exception fails too; the
     * AssertionError from fail() is an Error, not an Exception, so it escapes the catch and fails
     * the test.
     */
    private static void expectRead(byte[] bytes, Class<? extends Exception> type) {
        try {
            new CxnetParser().Read(new DataInputStream(new ByteArrayInputStream(bytes)));
            fail("accepted a bad frame");
        } catch (Exception ex) {
            assertEquals(type, ex.getClass());
        }
    }
}
