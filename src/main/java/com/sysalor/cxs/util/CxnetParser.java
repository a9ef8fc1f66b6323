/*
 * Encodes and decodes one framed message of fourteen fields: eleven fixed-width header fields
 * totalling 27 bytes, then a variable From list, Options block and Data block whose sizes come
 * from header values. Incoming bytes flow from a stream (Read, ReadSpecial) or from datagrams
 * (readUdp) into the shared fieldValues buffers. fieldLengths records, per field, how many bytes
 * are valid or whether it is still unread, and fieldSizes holds the expected widths; the widths of
 * the last three fields are reset from each message's header. Outgoing messages are built with the
 * set methods, which keep Hl, Fl and Dl in step with the variable parts; validateFields checks
 * them and Write, WriteHttp or writeUdp emits them. When CryptoID is 1, Options and Data are
 * encrypted on set and decrypted on get, so CryptoID must be set before them.
 */
package com.sysalor.cxs.util;

import com.sysalor.cxs.crypto.IdeaSolar;
import com.renriza.mobilesdk.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Field indexes are fixed and follow wire order: 0 Name, 1 Version, 2 Hl, 3 Fl, 4 Dir, 5 Dl, 6
 * ServiceID, 7 ActionID, 8 CryptoID, 9 ServerID, 10 To, 11 From, 12 Options, 13 Data. The getters,
 * setters and print methods all rely on these indexes.
 */
public class CxnetParser implements Cloneable {
    // Support 2 bytes names: ** is default
    private byte[][] fieldValues;
    /**
     * Number of valid bytes per field. A value of -100 means the field has not been read or set,
     * and -1 means the stream ended while reading it; checkFieldState and getField turn these
     * markers into exceptions.
     */
    private int[] fieldLengths;
    /**
     * Expected width of each field. Entries 0 to 10 are constant and sum to 27, while entries 11,
     * 12 and 13 are rewritten from Fl, Hl and Dl for each message read.
     */
    private int[] fieldSizes = new int[14];
    /**
     * Receive buffer for readUdp, created lazily with udpBufferSize bytes and reused for every
     * datagram.
     */
    private byte[] udpBuffer;
    /**
     * Reused packet over udpBuffer. readUdp returns it, and it carries the sender address of the
     * last datagram received.
     */
    private DatagramPacket udpPacket;
    /**
     * DatagramSocket.receive discards any bytes of a datagram beyond this buffer size.
     */
    private int udpBufferSize = 10240;
    /**
     * Upper bound for Dl and the Data field; getAllValue also adds 32767 to it to cap a whole
     * message.
     */
    private int maxDataLength = 1024000;
    /**
     * Start of the Data bytes inside fieldValues[13]. It is non-zero only after setData(byte[],
     * int, int) references a caller array, and writeFields, getAllValue, getData, getStgData and
     * getPropData all honour it.
     */
    private int dataOffset;
    /**
     * True while fieldValues[13] is the caller's array kept by setData(byte[], int, int).
     */
    private boolean dataKept;

    /**
     * Allocates the fixed-width buffers once; later reads only reset the lengths.
     */
    public CxnetParser() {
        this.initFields(true);
    }

    /**
     * With init true, restores the default widths, allocates fresh arrays for fields 0 to 10 and
     * drops the UDP buffer and packet. With init false, it only marks every field unread: buffers
     * from the previous message are reused, and the widths of fields 11 to 13 stay until the next
     * header replaces them.
     */
    private void initFields(boolean init) {
        if (init) {
            this.fieldSizes[0] = 1;
            this.fieldSizes[1] = 1;
            this.fieldSizes[2] = 2;
            this.fieldSizes[3] = 2;
            this.fieldSizes[4] = 1;
            this.fieldSizes[5] = 4;
            this.fieldSizes[6] = 2;
            this.fieldSizes[7] = 2;
            this.fieldSizes[8] = 2;
            this.fieldSizes[9] = 2;
            this.fieldSizes[10] = 8;
            this.fieldSizes[11] = 0;
            this.fieldSizes[12] = 0;
            this.fieldSizes[13] = 0;

            this.fieldValues = new byte[this.fieldSizes.length][];

            for (int ii = 0; ii < this.fieldSizes.length; ++ii)
                if (this.fieldSizes[ii] > 0)
                    this.fieldValues[ii] = new byte[this.fieldSizes[ii]];
                else
                    this.fieldValues[ii] = null;

            this.udpBuffer = null;
            this.udpPacket = null;
        }

        // Allocated only on the first call; later calls reset the same array.
        if (this.fieldLengths == null)
            this.fieldLengths = new int[this.fieldSizes.length];

        // -100 marks a field that has not been read or set yet
        for (int ii = 0; ii < this.fieldSizes.length; ++ii)
            this.fieldLengths[ii] = -100;
    }

    /**
     * Reads the Name byte with the socket's current timeout, then raises the timeout to at least
     * 100 ms for the remaining fields and restores the original value in the finally block, even
     * on failure. For example, a timeout of 0, which Java treats as infinite, becomes 100 ms while
     * the body is read, so a peer that stops mid-message causes an InterruptedIOException instead
     * of blocking.
     */
    public void ReadSpecial(Socket so, DataInputStream in)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {
        // Resets lengths only; readHeader and readBody fill them in again.
        this.initFields(false);

        readHeader(in);

        int timeOut = so.getSoTimeout();
        if (timeOut < 100)
            so.setSoTimeout(100);
        try {
            readBody(in);
        } catch (Exception ex) {
            throw ex;
        } finally {
            so.setSoTimeout(timeOut);
        }
    }

    /**
     * Blocking read of one whole message: the Name comes through readHeader, then fields 1 to 13
     * through readBody, which validates the result.
     */
    public void Read(DataInputStream in)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {

        this.initFields(false);

        readHeader(in);

        readBody(in);
    }

    /**
     * Continues a message whose Name byte the caller has already consumed. The given array becomes
     * field 0 by reference with length 1, and readBody then overwrites the lengths of fields 1 to
     * 13.
     */
    public void Read(DataInputStream in, byte[] name)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {

        this.fieldLengths[0] = 1;
        this.fieldValues[0] = name;

        readBody(in);
    }

    /**
     * Reads the single Name byte. A -1 result from readAll means end of stream, and any value
     * other than 65 rejects the message before the rest is read.
     */
    private void readHeader(DataInputStream in)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {
        try {
            this.fieldLengths[0] = CXSUtil.readAll(in, this.fieldValues[0], this.fieldSizes[0], true);

            if (this.fieldLengths[0] == -1)
                throw new EndOfStreamException(
                        "CxnetParser.Read(): Error - client probably typed ^C or closed the socket to cause inputstream to end....");

            if (CXSUtil.byte2int(this.fieldValues[0]) != 65)
                throw new HasNotSetException("CxnetParser: Error - pkg name not right...name=" + CXSUtil.byte2int(fieldValues[0]));
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...." + ex.getMessage());
        } catch (Exception ex) {
            // Non-IO failures, such as a wrong Name, are logged with their stack trace and
            // rethrown unchanged.
            LogUtils.println("-------- e=" + ex.toString());
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Reads fields 1 to 13 in order into their buffers. Fields 11 to 13 have no fixed width, so
     * their sizes are derived as soon as the header values they depend on have arrived. After Fl
     * (field 3), From takes Fl bytes and Options takes Hl - Fl - 27; after Dl (field 5), Data
     * takes Dl bytes. Zero-width fields are marked as length 0 without touching the stream.
     */
    private void readBody(DataInputStream in)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {
        try {
            for (int ii = 1; ii < this.fieldSizes.length; ++ii) {
                if (this.fieldSizes[ii] == 0) {
                    this.fieldLengths[ii] = 0;
                    continue;
                }

                this.fieldLengths[ii] = CXSUtil.readAll(in, this.fieldValues[ii], this.fieldSizes[ii], false);

                // Version must be 1, 2 or 3.
                if (ii == 1) {
                    int version = CXSUtil.byte2int(this.fieldValues[ii]);

                    if ((version != 3) && (version != 1) && (version != 2))
                        throw new HasNotSetException("CxnetParser: Error - pkg version not right...version=" + version);
                } else if (ii == 3) {
                    // Hl (field 2) was read just before this, so both lengths are known here.
                    int fl = CXSUtil.byte2int(this.fieldValues[ii]);

                    // Fl must be 1 to 32767 here; validateFields later demands a multiple of 16
                    // that is at least 16.
                    if ((fl > 32767) || (fl <= 0))
                        throw new Exception("invalid from len," + fl);

                    this.fieldSizes[11] = fl;
                    // The From buffer only grows, so it can be longer than Fl; fieldLengths[11]
                    // tracks the valid part.
                    if ((fieldValues[11] == null) || (fieldValues[11].length < fl)) {
                        fieldValues[11] = new byte[fl];
                    }

                    // The 27 is the combined width of fields 0 to 10 (1+1+2+2+1+4+2+2+2+2+8). For
                    // example, Hl 85 with Fl 48 gives 85 - 48 - 27 = 10 bytes of Options, while Hl
                    // 75 with Fl 48 gives 0 and leaves Options empty.
                    int optlen = CXSUtil.byte2int(this.fieldValues[2]) - fl - 27;
                    if ((optlen > 32767) || (optlen < 0)) {
                        throw new Exception("invalid options len," + optlen);
                    } else if (optlen > 0) {
                        this.fieldSizes[12] = optlen;
                        if ((fieldValues[12] == null) || (fieldValues[12].length < optlen)) {
                            fieldValues[12] = new byte[optlen];
                        }
                    } else {
                        this.fieldSizes[12] = 0;
                    }
                } else if (ii == 5) {
                    int dl = CXSUtil.byte2int(this.fieldValues[ii]);

                    if ((dl > maxDataLength) || (dl < 0))
                        throw new Exception("invalid data len," + dl);

                    // A received Data field always starts at offset 0 of its buffer.
                    this.dataOffset = 0;
                    if (dl > 0) {
                        this.fieldSizes[13] = dl;
                        // A new array is taken while the current one is a caller's array kept by
                        // setData(byte[], int, int), so reading does not overwrite that caller's
                        // bytes.
                        if ((fieldValues[13] == null) || (fieldValues[13].length < dl) || this.dataKept) {
                            fieldValues[13] = new byte[dl];
                            this.dataKept = false;
                        }
                    } else {
                        this.fieldSizes[13] = 0;
                    }
                }
            }
            // Catches short reads and lengths that disagree with the header values.
            if (!validateFields()) {
                throw new HasNotSetException("CxnetParser.Read(): Error - some of the fields are not successfully read....");
            }
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...." + ex.getMessage());
        }
    }

    /**
     * Assembles one message from one or more datagrams. Entries of fieldLengths still at -100 mark
     * the fields yet to be filled. Each datagram fills as many of them, in order, as its bytes
     * fully cover; a field that does not fit stops the pass, and its bytes wait for the next
     * datagram. The reused packet is returned once all fourteen fields are filled, and bytes after
     * the Data field are not kept.
     */
    public DatagramPacket readUdp(DatagramSocket us)
            throws HasNotSetException, InterruptedIOException, EndOfStreamException, ConResetByPeerException, Exception {
        // Marks every field unfilled; the sizes of fields 11 to 13 are rewritten when fields 3 and
        // 5 arrive.
        initFields(false);

        int index = 0;
        byte[] buffer = null;
        int leave = 0;

        try {
            if (this.udpBuffer == null)
                this.udpBuffer = new byte[udpBufferSize];

            for (;;) {
                // keep the unparsed rest of the previous datagram
                byte[] lbuf = null;
                // The leftover is copied out before receive because buffer may be the shared
                // udpBuffer, which the next receive overwrites.
                if (leave > 0) {
                    lbuf = new byte[leave];
                    System.arraycopy(buffer, index, lbuf, 0, leave);
                }

                if (this.udpPacket == null) {
                    this.udpPacket = new DatagramPacket(this.udpBuffer, this.udpBuffer.length);
                }
                // Blocks until a datagram arrives, or throws on the socket's timeout.
                us.receive(this.udpPacket);
                byte[] nbuf = this.udpPacket.getData();
                // The offset and length describe the received bytes inside the packet's array.
                index = this.udpPacket.getOffset();
                leave = this.udpPacket.getLength();

                // Joins the carried bytes and the new datagram into one fresh array and parses it
                // from the start. Example: a first datagram of 20 bytes fills fields 0 to 9 (19
                // bytes) and leaves 1 byte, too few for the 8-byte To field. That byte is carried
                // over, and a second datagram of 40 bytes makes a 41-byte buffer whose first 8
                // bytes complete To.
                if (lbuf != null) {
                    buffer = new byte[lbuf.length + leave];
                    System.arraycopy(lbuf, 0, buffer, 0, lbuf.length);
                    System.arraycopy(nbuf, index, buffer, lbuf.length, leave);
                    leave = buffer.length;
                    index = 0;
                } else {
                    buffer = nbuf;
                }

                int ii;
                for (ii = 0; ii < this.fieldSizes.length; ++ii) {
                    // Skips fields completed by an earlier datagram.
                    if (this.fieldLengths[ii] != -100)
                        continue;

                    if (this.fieldSizes[ii] == 0) {
                        this.fieldLengths[ii] = 0;
                        continue;
                    }

                    // Only whole fields are taken, so a partly received field is parsed from the
                    // combined buffer next time.
                    if (leave >= this.fieldSizes[ii]) {
                        this.fieldLengths[ii] = this.fieldSizes[ii];
                        System.arraycopy(buffer, index, this.fieldValues[ii], 0, this.fieldLengths[ii]);

                        index += this.fieldLengths[ii];
                        leave -= this.fieldLengths[ii];
                    } else {
                        break;
                    }

                    // Applies the same Name check and size derivation as readBody, as soon as each
                    // field is complete.
                    if (ii == 0) {
                        if (CXSUtil.byte2int(this.fieldValues[ii]) != 65)
                            throw new HasNotSetException("CxnetParser: Error - pkg name not right...name=" + CXSUtil.byte2int(fieldValues[0]));
                    } else if (ii == 3) {
                        int fl = CXSUtil.byte2int(this.fieldValues[ii]);

                        if ((fl > 32767) || (fl <= 0))
                            throw new Exception("invalid from len," + fl);

                        this.fieldSizes[11] = fl;
                        if ((fieldValues[11] == null) || (fieldValues[11].length < fl)) {
                            fieldValues[11] = new byte[fl];
                        }

                        int optlen = CXSUtil.byte2int(this.fieldValues[2]) - fl - 27;
                        if ((optlen > 32767) || (optlen < 0)) {
                            throw new Exception("invalid options len," + optlen);
                        } else if (optlen > 0) {
                            this.fieldSizes[12] = optlen;
                            if ((fieldValues[12] == null) || (fieldValues[12].length < optlen)) {
                                fieldValues[12] = new byte[optlen];
                            }
                        } else {
                            this.fieldSizes[12] = 0;
                        }
                    } else if (ii == 5) {
                        int dl = CXSUtil.byte2int(this.fieldValues[ii]);

                        if ((dl > maxDataLength) || (dl < 0))
                            throw new Exception("invalid data len," + dl);

                        this.dataOffset = 0;
                        if (dl > 0) {
                            this.fieldSizes[13] = dl;
                            if ((fieldValues[13] == null) || (fieldValues[13].length < dl) || this.dataKept) {
                                fieldValues[13] = new byte[dl];
                                this.dataKept = false;
                            }
                        } else {
                            this.fieldSizes[13] = 0;
                        }
                    }
                }

                // ii reaches the end only when no field broke the loop, which means the message is
                // complete.
                if (ii >= this.fieldSizes.length)
                    return this.udpPacket;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Produces the same output as Write but leaves out the flush, so the caller decides when the
     * bytes go out.
     */
    public void WriteHttp(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception {
        writeFields(out);
    }

    /**
     * Writes all fields and flushes so the message is sent at once.
     */
    public void Write(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception {
        writeFields(out);

        out.flush();
    }

    /**
     * Refuses to write unless every length matches its header value and Name is 65 with Version 1
     * to 3. It then writes each non-empty field in wire order, with the Data field starting at
     * dataOffset so that a referenced caller array is sent from the right place.
     */
    private void writeFields(DataOutputStream out) throws HasNotSetException, ReadNotReadyException, Exception {
        if (!validateFields()) {
            throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
        }
        int version = CXSUtil.byte2int(this.fieldValues[1]);
        if ((CXSUtil.byte2int(this.fieldValues[0]) != 65) || ((version != 3) && (version != 1) && (version != 2))) {
            throw new HasNotSetException("CxnetParser: Error - pkg name and version not right...");
        }

        for (int ii = 0; ii < this.fieldSizes.length; ++ii) {
            if (this.fieldLengths[ii] > 0) {
                if (ii < 13)
                    out.write(this.fieldValues[ii], 0, this.fieldLengths[ii]);
                else
                    out.write(this.fieldValues[13], this.dataOffset, this.fieldLengths[ii]);
            }
        }
    }

    /**
     * Sends the serialized message as a single datagram to ia and port; validation runs here and
     * again inside getAllValue.
     */
    public void writeUdp(DatagramSocket ds, InetAddress ia, int port) throws HasNotSetException, Exception {
        if (!validateFields()) {
            throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
        }

        byte[] buff = getAllValue();
        ds.send(new DatagramPacket(buff, buff.length, ia, port));
    }

    /**
     * Returns true only when all of these hold: fields 0 to 10 hold exactly their fixed widths,
     * the From length equals Fl and is a multiple of 16 of at least 16, the Options length equals
     * Hl - Fl - 27, and the Data length equals Dl. An unset or ended marker in fields 0 to 11
     * fails these comparisons.
     */
    private boolean validateFields() {
        boolean restcd = false;

        for (int ii = 0; ii < this.fieldSizes.length; ++ii) {
            if (ii < 11) {
                if (this.fieldLengths[ii] != this.fieldSizes[ii])
                    return restcd;
            } else if (ii == 11) {
                if ((this.fieldLengths[ii] != CXSUtil.byte2int(this.fieldValues[3]))
                        || (this.fieldLengths[ii] < 16)
                        || (this.fieldLengths[ii] % 16 != 0))
                    return restcd;
            } else if (ii == 12) {
                if (this.fieldLengths[ii] != CXSUtil.byte2int(this.fieldValues[2]) - CXSUtil.byte2int(this.fieldValues[3]) - 27)
                    return restcd;
            } else if ((ii == 13) && (this.fieldLengths[ii] != CXSUtil.byte2int(this.fieldValues[5])))
                return restcd;
        }
        restcd = true;
        return restcd;
    }

    /**
     * Only 65 is accepted. Setting the Name also resets ServerID to "**" and Dir to 0, so call it
     * before setServerID or setDir.
     */
    public void setName(int ival) throws InvalidContentException {
        if (ival != 65)
            throw new InvalidContentException("CxnetParser: Error - Name field value is invalid while setting....");
        storeField(0, ival);
        this.setServerID("**");
        this.setDir(0);
    }

    /**
     * No range check here; writeFields accepts only versions 1 to 3.
     */
    public void setVersion(int ival) {
        storeField(1, ival);
    }

    /**
     * Hl must equal 27 + Fl + the Options length for validateFields to pass. setFl and the
     * setOptions methods recompute it through this method, and a sum above 32767 throws here.
     */
    public void setHl(int ival) throws InvalidContentException {
        if ((ival < 0) || (ival > 32767))
            throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
        storeField(2, ival);
    }

    /**
     * Fl is the From length in bytes and must be at least 16. When the Options length is already
     * known, Hl is recomputed: for example, Fl 32 with 10 bytes of Options gives Hl 32 + 27 + 10 =
     * 69. If Options is still unset, setOptions computes Hl later.
     */
    public void setFl(int ival) throws InvalidContentException {
        if ((ival < 16) || (ival > 32767))
            throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
        storeField(3, ival);
        if (this.fieldLengths[12] >= 0) {
            this.setHl(ival + 27 + this.fieldLengths[12]);
        }
    }

    /**
     * Any non-zero direction also forces Version to 3, overriding an earlier setVersion. Values of
     * 256 and above are rejected.
     */
    public void setDir(int ival) throws InvalidContentException {
        if (ival >= 256)
            throw new InvalidContentException("CxnetParser: Error - Direction field value is invalid while setting....");
        storeField(4, ival);

        if (ival != 0)
            setVersion(3);
    }

    /**
     * The setData methods call this with the stored Data length; a Dl that differs from the Data
     * length fails validateFields.
     */
    public void setDl(int ival) throws InvalidContentException {
        if ((ival < 0) || (ival > this.maxDataLength))
            throw new InvalidContentException("CxnetParser: Error - DLength field value is invalid while setting....");
        storeField(5, ival);
    }

    /**
     * Accepts the signed 16-bit range so the value fits the 2-byte field; ActionID and CryptoID
     * use the same bound.
     */
    public void setServiceID(int ival) throws InvalidContentException {
        if ((ival > 32767) || (ival < -32768))
            throw new InvalidContentException("CxnetParser: Error - ServiceID field value is invalid while setting....");
        storeField(6, ival);
    }

    public void setActionID(int ival) throws InvalidContentException {
        if ((ival > 32767) || (ival < -32768))
            throw new InvalidContentException("CxnetParser: Error - ActionID field value is invalid while setting....");
        storeField(7, ival);
    }

    /**
     * A value of 1 makes later setOptions and setData calls encrypt, and getOptions and getData
     * decrypt, so set it before those fields.
     */
    public void setCryptoID(int ival) throws InvalidContentException {
        if ((ival > 32767) || (ival < -32768))
            throw new InvalidContentException("CxnetParser: Error - CryptoID field value is invalid while setting....");
        storeField(8, ival);
    }

    /**
     * Requires exactly 2 bytes in the platform default charset, such as "**"; a 2-character string
     * with multi-byte characters is rejected.
     */
    public void setServerID(String sval) throws InvalidContentException {
        byte[] bval = sval.getBytes();
        if (bval.length != 2)
            throw new InvalidContentException("CxnetParser: Error - ServerID field value is invalid while setting....");
        System.arraycopy(bval, 0, this.fieldValues[9], 0, bval.length);
        this.fieldLengths[9] = bval.length;
    }

    /**
     * Copies the From bytes into a buffer that only grows, then stores their count as Fl. setFl
     * rejects fewer than 16 bytes, but only after the copy and the length are already stored.
     */
    public void setFrom(byte[] bval) throws InvalidContentException {
        if (bval.length >= 32767)
            throw new InvalidContentException("CxnetParser: Error - From field value is invalid while setting....");
        if ((fieldValues[11] == null) || (fieldValues[11].length < bval.length)) {
            fieldValues[11] = new byte[bval.length];
        }
        System.arraycopy(bval, 0, this.fieldValues[11], 0, bval.length);
        this.fieldLengths[11] = bval.length;

        this.setFl(bval.length);
    }

    public void setFrom() throws InvalidContentException, RandomFormatException {
        setFrom("00000000000000000000000000000000");
    }

    /**
     * Converts with CXSRandom.String2bytes and stores the bytes, then stores 16 as Fl whatever
     * length the conversion produced.
     */
    public void setFrom(String sval) throws InvalidContentException, RandomFormatException {
        setFrom(CXSRandom.String2bytes(sval));
        this.setFl(16);
    }

    /**
     * Packs a list of 16-byte entries back to back and sets Fl to 16 times their count; for
     * example, three entries give 48 bytes and Fl 48. The length is zeroed first so the running
     * sum starts at 0. An entry of any other size throws part way through, and an empty list
     * reaches setFl(0), which throws because Fl must be at least 16.
     */
    public void setFroms(Vector<byte[]> vrt) throws InvalidContentException {
        fieldLengths[11] = 0;

        if ((vrt.size() * 16) >= 32767)
            throw new InvalidContentException("CxasParser: Error - From field value is to long while setting....");
        if ((fieldValues[11] == null) || (fieldValues[11].length < vrt.size() * 16)) {
            fieldValues[11] = new byte[vrt.size() * 16];
        }

        for (int ii = 0; ii < vrt.size(); ++ii) {
            byte[] bval = vrt.get(ii);
            if (bval.length != 16)
                throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");
            System.arraycopy(bval, 0, this.fieldValues[11], ii * 16, 16);
            fieldLengths[11] += 16;
        }
        setFl(fieldLengths[11]);
    }

    /**
     * Places one 16-byte entry at slot idx, growing the buffer while keeping earlier bytes, and
     * sets the From length to end at that slot. For idx 2, the entry occupies bytes 32 to 47 and
     * Fl becomes 48; slots 0 and 1 keep whatever the buffer already held, and any slots past idx
     * fall outside the new length.
     */
    public void setFrom(byte[] bval, int idx) throws InvalidContentException {
        if ((bval.length != 16) || ((idx + 1) * 16 >= 32767))
            throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");

        if (fieldValues[11] == null) {
            fieldValues[11] = new byte[(idx + 1) * 16];
        } else if (fieldValues[11].length < (idx + 1) * 16) {
            // The old bytes are copied out first because the array is replaced on the next line.
            byte[] nbuf = new byte[fieldValues[11].length];
            System.arraycopy(fieldValues[11], 0, nbuf, 0, fieldValues[11].length);
            fieldValues[11] = new byte[(idx + 1) * 16];
            System.arraycopy(nbuf, 0, fieldValues[11], 0, nbuf.length);
        }

        System.arraycopy(bval, 0, fieldValues[11], idx * 16, bval.length);
        this.fieldLengths[11] = (idx + 1) * 16;

        setFl((idx + 1) * 16);
    }

    public void setFrom(String sval, int idx) throws InvalidContentException, RandomFormatException {
        byte[] bval = CXSRandom.String2bytes(sval);
        setFrom(bval, idx);
    }

    /**
     * Copies into the fixed 8-byte To buffer and records the given length; getTo accepts only a
     * length of 8.
     */
    public void setTo(byte[] bval) throws InvalidContentException {
        System.arraycopy(bval, 0, this.fieldValues[10], 0, bval.length);
        this.fieldLengths[10] = bval.length;
    }

    /**
     * The fixed default string maps to a To value of 0. Any other value must be a decimal number
     * of at most 12 characters: "123456789012" is stored as that long in 8 bytes, while a
     * 13-character or non-numeric string throws InvalidContentException.
     */
    public void setTo(String sval) throws InvalidContentException, RandomFormatException {
        if (sval.equals("00000000000000000000000000000000")) {
            setTo();
        } else {
            try {
                if (sval.length() > 12)
                    throw new Exception();

                long lval = Long.parseLong(sval);
                setTo(CXSUtil.long2byte(lval, 8));
            } catch (Exception ex) {
                throw new InvalidContentException("Invalid Conference ID");
            }
        }
    }

    public void setTo(long lval) throws InvalidContentException, RandomFormatException {
        setTo(CXSUtil.long2byte(lval, 8));
    }

    public void setTo() throws InvalidContentException, RandomFormatException {
        setTo(0L);
    }

    /**
     * Declares empty Options. Hl becomes Fl + 27 when From is already stored; otherwise setFl
     * computes it later, since the Options length is now 0.
     */
    public void setOptions() throws InvalidContentException {
        this.fieldLengths[12] = 0;

        if (this.fieldLengths[11] > 0)
            this.setHl(this.fieldLengths[11] + 27);
    }

    /**
     * 32740 is 32767 minus the 27 fixed header bytes; larger totals that include From are caught
     * by setHl. With CryptoID 1, the bytes are encrypted with IdeaSolar and the limit is checked
     * again on the encrypted size. CryptoID must be set first, because getCryptoID throws while it
     * is unset and that error becomes InvalidContentException.
     */
    public void setOptions(byte[] bval) throws InvalidContentException {
        int cryval;

        if (bval.length > 32740)
            throw new InvalidContentException("CxnetParser: Error - Options field overflows (" + bval.length + ", maximum:32740) while setting a byte array....");

        try {
            cryval = getCryptoID();
        } catch (Exception ex) {
            throw new InvalidContentException(ex.getMessage());
        }

        if (cryval == 1) {
            IdeaSolar is = new IdeaSolar();
            bval = is.encryptSolar(bval, 0);

            if (bval.length > 32740)
                throw new InvalidContentException(
                        "CxnetParser: Error - Options field overflows (" + bval.length + ", maximum:32740) while setting a byte array....");
        }
        if ((fieldValues[12] == null) || (fieldValues[12].length < bval.length)) {
            fieldValues[12] = new byte[bval.length];
        }
        System.arraycopy(bval, 0, this.fieldValues[12], 0, bval.length);
        this.fieldLengths[12] = bval.length;

        // Hl is recomputed only when From has a length; otherwise setFl does it once From is set.
        if (this.fieldLengths[11] >= 0)
            this.setHl(this.fieldLengths[11] + 27 + this.fieldLengths[12]);
    }

    /**
     * Stores the first len bytes without encryption, whatever CryptoID says. The size bound is
     * checked on the array length, not on len.
     */
    public void setOrgOptions(byte[] bval, int len) throws InvalidContentException {
        if (len > bval.length)
            throw new InvalidContentException("CxnetParser: Error - Options field's length is short than length....");

        if (bval.length > 32740)
            throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a byte array....");

        if ((fieldValues[12] == null) || (fieldValues[12].length < len)) {
            fieldValues[12] = new byte[len];
        }

        System.arraycopy(bval, 0, this.fieldValues[12], 0, len);
        this.fieldLengths[12] = len;

        if (this.fieldLengths[11] >= 0)
            this.setHl(this.fieldLengths[11] + 27 + this.fieldLengths[12]);
    }

    /**
     * Stores the 4-byte form from CXSUtil.int2byte. It still goes through setOptions(byte[]), so
     * it is encrypted when CryptoID is 1.
     */
    public void setOptions(int ival) throws InvalidContentException {
        if ((ival < Integer.MIN_VALUE) || (ival > Integer.MAX_VALUE))
            throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a int....");
        setOptions(CXSUtil.int2byte(ival, 4));
    }

    /**
     * Stores the 8-byte form from CXSUtil.long2byte, with the same encryption rule.
     */
    public void setOptions(long lval) throws InvalidContentException {
        setOptions(CXSUtil.long2byte(lval, 8));
    }

    /**
     * Encodes as UTF-8 and falls back to the platform default charset; the character-count check
     * is repeated on the byte count inside setOptions(byte[]).
     */
    public void setOptions(String sval) throws InvalidContentException {
        if (sval.length() > 32740)
            throw new InvalidContentException("CxnetParser: Error -  Options field overflows while setting a String");
        byte[] bval;
        try {
            bval = sval.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bval = sval.getBytes();
        }
        setOptions(bval);
    }

    /**
     * Serializes with Properties.store and stores the result as Options. Any failure, including an
     * InvalidContentException from setOptions, is rethrown with a generic message.
     */
    public void setOptions(Properties pval) throws InvalidContentException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            pval.store(bout, null);
            setOptions(bout.toByteArray());
        } catch (Exception ex) {
            throw new InvalidContentException(
                    "CxnetParser: Error - Option transform failure while setting a Properties object....");
        }
    }

    /**
     * Declares an empty Data field with length 0 and Dl 0, so getData then returns null.
     */
    public void setData() throws InvalidContentException {
        this.fieldLengths[13] = 0;
        this.setDl(0);
        this.dataOffset = 0;
    }

    /**
     * Copies the data into the reusable Data buffer, or with CryptoID 1 copies its encrypted form,
     * then sets Dl to the stored length and the offset to 0. The buffer is replaced only when it
     * is too small, so it may be longer than the data; fieldLengths[13] marks the valid part.
     */
    public void setData(byte[] bval) throws InvalidContentException {
        if (bval.length > this.maxDataLength)
            throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

        int cryval;
        try {
            cryval = this.getCryptoID();
        } catch (Exception ex) {
            throw new InvalidContentException(ex.getMessage());
        }

        if (cryval == 1) {
            IdeaSolar is = new IdeaSolar();
            byte[] nbuf = is.encryptSolar(bval, 0);

            if (nbuf.length > this.maxDataLength)
                throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

            if ((fieldValues[13] == null) || (fieldValues[13].length < nbuf.length))
                fieldValues[13] = new byte[nbuf.length];

            System.arraycopy(nbuf, 0, this.fieldValues[13], 0, nbuf.length);
            this.fieldLengths[13] = nbuf.length;

            this.setDl(this.fieldLengths[13]);
            this.dataOffset = 0;
        } else {
            if ((fieldValues[13] == null) || (fieldValues[13].length < bval.length)) {
                fieldValues[13] = new byte[bval.length];
            }

            System.arraycopy(bval, 0, this.fieldValues[13], 0, bval.length);
            this.fieldLengths[13] = bval.length;

            this.setDl(this.fieldLengths[13]);
            this.dataOffset = 0;
        }
    }

    /**
     * With CryptoID 1, encrypts the bytes from ofs to ofs+len into a private buffer. Otherwise it
     * keeps a reference to the caller's array and offset instead of copying, so the caller must
     * leave those bytes unchanged until the message is written. dataKept makes the next read
     * allocate its own buffer rather than filling the caller's array.
     */
    public void setData(byte[] bval, int ofs, int len) throws InvalidContentException {
        if (len > this.maxDataLength)
            throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

        int cryval;
        try {
            cryval = this.getCryptoID();
        } catch (Exception ex) {
            throw new InvalidContentException(ex.getMessage());
        }

        if (cryval == 1) {
            IdeaSolar is = new IdeaSolar();
            byte[] nbuf = is.encryptSolar(bval, ofs, len);

            if (nbuf.length > this.maxDataLength)
                throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

            if ((fieldValues[13] == null) || (fieldValues[13].length < nbuf.length))
                fieldValues[13] = new byte[nbuf.length];

            System.arraycopy(nbuf, 0, this.fieldValues[13], 0, nbuf.length);
            this.fieldLengths[13] = nbuf.length;

            this.setDl(this.fieldLengths[13]);
            this.dataOffset = 0;
        } else {
            // unencrypted data is referenced in place, starting at ofs
            this.fieldValues[13] = bval;
            this.fieldLengths[13] = len;

            this.setDl(this.fieldLengths[13]);
            this.dataOffset = ofs;
            this.dataKept = true;
        }
    }

    /**
     * Copies the first len bytes without encryption, whatever CryptoID says, and resets the offset
     * to 0.
     */
    public void setOrgData(byte[] bval, int len) throws InvalidContentException {
        if (len > bval.length)
            throw new InvalidContentException("CxnetParser: Error - Data field's length is short than length....");

        if (len > this.maxDataLength)
            throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

        if ((fieldValues[13] == null) || (fieldValues[13].length < len))
            fieldValues[13] = new byte[len];

        System.arraycopy(bval, 0, this.fieldValues[13], 0, len);
        this.fieldLengths[13] = len;

        this.setDl(this.fieldLengths[13]);
        this.dataOffset = 0;
    }

    /**
     * Stores the 4-byte form from CXSUtil.int2byte through setData(byte[]), so it is encrypted
     * when CryptoID is 1.
     */
    public void setData(int ival) throws InvalidContentException {
        if ((ival < Integer.MIN_VALUE) || (ival > Integer.MAX_VALUE))
            throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a int....");
        setData(CXSUtil.int2byte(ival, 4));
    }

    public void setData(long lval) throws InvalidContentException {
        setData(CXSUtil.long2byte(lval, 8));
    }

    /**
     * The character count is checked against maxDataLength here, and the UTF-8 byte count is
     * checked again in setData(byte[]).
     */
    public void setData(String sval) throws InvalidContentException {
        if (sval.length() > this.maxDataLength)
            throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a String....");

        byte[] bval;
        try {
            bval = sval.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bval = sval.getBytes();
        }
        setData(bval);
    }

    /**
     * Any failure while serializing or storing is rethrown as InvalidContentException with a
     * generic message.
     */
    public void setData(Properties pval) throws InvalidContentException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            pval.store(bout, null);
            pval.store(bout, null);
            setData(bout.toByteArray());
        } catch (Exception ex) {
            throw new InvalidContentException("CxnetParser: Error - Data transform failure while setting a Properties object....");
        }
    }

    /**
     * Fills the header in one call: Name (which also sets ServerID and Dir), Version, the three
     * IDs, From and To. CryptoID is set before any Data, as encryption requires. Options and Data
     * are left unset, so setOptions and setData must still be called before validateFields allows
     * the message to be written.
     */
    public void setAll(int pver, int sid, int aid, int cid, byte[] fws, byte[] fwt) throws InvalidContentException {
        setName(65);
        setVersion(pver);
        setServiceID(sid);
        setActionID(aid);
        setCryptoID(cid);

        setFrom(fws);
        setTo(fwt);
    }

    public int getName() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(0);
    }

    public int getVersion() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(1);
    }

    public int getHl() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(2);
    }

    /**
     * Unlike getHl, this returns 16 instead of throwing when Fl is not complete.
     */
    public int getFl() {
        return (this.fieldLengths[3] == this.fieldSizes[3]) ? CXSUtil.byte2int(this.fieldValues[3]) : 16;
    }

    /**
     * Returns 0 instead of throwing when Dir is not complete.
     */
    public int getDir() {
        return (this.fieldLengths[4] == this.fieldSizes[4]) ? CXSUtil.byte2int(this.fieldValues[4]) : 0;
    }

    public int getDl() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(5);
    }

    public int getServiceID() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(6);
    }

    public int getActionID() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(7);
    }

    public int getCryptoID() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getField(8);
    }

    /**
     * Returns "**" unless exactly two bytes are stored.
     */
    public String getServerID() {
        return (this.fieldLengths[9] == 2) ? new String(this.fieldValues[9]) : "**";
    }

    /**
     * Returns the internal buffer, not a copy. It may be longer than Fl, so only the first Fl
     * bytes belong to the message.
     */
    public byte[] getFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        checkFieldState(11);

        return this.fieldValues[11];
    }

    public String getStgFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return CXSRandom.bytes2String(this.getFrom());
    }

    /**
     * Copies the 16-byte entry at slot idx, bytes idx*16 to idx*16+15, after checking that the
     * From length reaches that far; idx 2 needs at least 48 bytes.
     */
    public byte[] getFrom(int idx) throws HasNotSetException, EndOfStreamException, LengthMismatchException {
        checkFieldState(11);
        if (this.fieldLengths[11] < (idx + 1) * 16)
            throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
        byte[] bval = new byte[16];
        System.arraycopy(this.fieldValues[11], idx * 16, bval, 0, bval.length);
        return bval;
    }

    public String getStgFrom(int idx) throws HasNotSetException, EndOfStreamException, LengthMismatchException {
        checkFieldState(11);
        if (this.fieldLengths[11] < (idx + 1) * 16)
            throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
        byte[] bval = new byte[16];
        System.arraycopy(this.fieldValues[11], idx * 16, bval, 0, bval.length);
        return CXSRandom.bytes2String(bval);
    }

    /**
     * The stored length must equal Fl and be a multiple of 16; for example, 48 bytes give 3
     * entries.
     */
    public int getNumberOfFroms() throws HasNotSetException, EndOfStreamException, LengthMismatchException {
        checkFieldState(11);
        if ((this.fieldLengths[11] != CXSUtil.byte2int(this.fieldValues[3])) || (this.fieldLengths[11] % 16 != 0))
            throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
        return this.fieldLengths[11] / 16;
    }

    /**
     * Returns the internal 8-byte buffer, and only when exactly 8 bytes were read or set.
     */
    public byte[] getTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        checkFieldState(10);
        if (this.fieldLengths[10] != 8)
            throw new LengthMismatchException("CxnetParser: Error - To field is not read completely....");

        return this.fieldValues[10];
    }

    /**
     * Inverse of setTo(String): a To value of 0 comes back as the fixed default string, and any
     * other value as its decimal digits.
     */
    public String getStgTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        long lval = CXSUtil.byte2long(getTo());
        return (lval == 0L) ? "00000000000000000000000000000000" : Long.toString(lval);
    }

    public long getLngTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        return CXSUtil.byte2long(getTo());
    }

    /**
     * The Options length is Hl minus the stored From length minus 27, and any result of 0 or less
     * is reported as 0. A positive result must match the stored Options length; for example, Hl 85
     * with 48 From bytes gives 10.
     */
    public int getOl() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        int ofs = CXSUtil.byte2int(this.fieldValues[2]) - this.fieldLengths[11] - 27;

        if (ofs > 0) {
            checkFieldState(12);

            if (this.fieldLengths[12] != ofs)
                throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");
        } else {
            ofs = 0;
        }
        return ofs;
    }

    /**
     * With CryptoID 1, returns a decrypted copy of the first getOl bytes; otherwise returns the
     * internal buffer itself, which may be longer than the Options. Returns null when there are no
     * Options, and a failure reading CryptoID surfaces as EndOfStreamException.
     */
    public byte[] getOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        int ofs = getOl();
        byte[] bval;

        if (ofs > 0) {
            int cryval;

            try {
                cryval = getCryptoID();
            } catch (Exception ex) {
                throw new EndOfStreamException(ex.getMessage());
            }

            if (cryval == 1) {
                IdeaSolar is = new IdeaSolar();
                bval = is.decryptSolar(this.fieldValues[12], 0, ofs);
            } else {
                bval = this.fieldValues[12];
            }
        } else {
            bval = null;
        }
        return bval;
    }

    /**
     * Returns the stored Options bytes as they are, never decrypted, or null when Hl leaves no
     * room for them.
     */
    public byte[] getOrgOptions() throws Exception {
        int ofs = CXSUtil.byte2int(this.fieldValues[2]) - this.fieldLengths[11] - 27;
        byte[] bval;

        if (ofs > 0) {
            checkFieldState(12);
            if (this.fieldLengths[12] != ofs)
                throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");

            bval = this.fieldValues[12];
        } else {
            bval = null;
        }
        return bval;
    }

    /**
     * Decodes the decrypted Options with CXSUtil.byte2int, giving 0 when there are none.
     */
    public int getIntOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getOptions();
        return (bval == null) ? 0 : CXSUtil.byte2int(bval);
    }

    public long getLngOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getOptions();
        return (bval == null) ? 0 : CXSUtil.byte2long(bval);
    }

    /**
     * Decodes fieldLengths[12] bytes as UTF-8; if that throws, the whole array is decoded with the
     * platform charset.
     */
    public String getStgOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getOptions();
        if (bval == null)
            return null;

        try {
            return new String(bval, 0, this.fieldLengths[12], "UTF-8");
        } catch (Exception ex) {
            return new String(bval);
        }
    }

    /**
     * This and the next four getters each return the value of one key from getPropOptions, or null
     * when that key is absent.
     */
    public String getServerIDFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getPropOptions().getProperty("CX_SERVERID");
    }

    public String getIPFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getPropOptions().getProperty("CX_IP");
    }

    public String getUserFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getPropOptions().getProperty("CX_UNAME");
    }

    public String getSubjectFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getPropOptions().getProperty("CX_MSUBJECT");
    }

    public String getPassFromOptions() throws InvalidContentException, EndOfStreamException, HasNotSetException, LengthMismatchException {
        return getPropOptions().getProperty("CX_PASSWD");
    }

    /**
     * Parses the first fieldLengths[12] bytes of the decrypted Options with Properties.load, the
     * reverse of setOptions(Properties); returns null when there are no Options.
     */
    public Properties getPropOptions() throws EndOfStreamException, InvalidContentException, HasNotSetException, LengthMismatchException {
        byte[] bval = getOptions();
        if (bval == null)
            return null;

        Properties pp;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(bval, 0, this.fieldLengths[12]);

            pp = new Properties();
            pp.load(bin);
        } catch (Exception ex) {
            throw new InvalidContentException(
                    "CxnetParser: Error - Option transform failure while getting a Properties object....");
        }
        return pp;
    }

    /**
     * Dl decides whether there is Data, and the stored length must equal it. With CryptoID 1,
     * returns a decrypted copy of the Dl bytes starting at dataOffset. Otherwise returns the
     * internal array, whose Data begins at getOffsetOfData and may be a caller's array kept by
     * setData(byte[], int, int).
     */
    public byte[] getData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        int ofs = CXSUtil.byte2int(this.fieldValues[5]);
        byte[] bval;

        if (ofs > 0) {
            checkFieldState(13);

            if (this.fieldLengths[13] != ofs)
                throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
            int cryval;

            try {
                cryval = getCryptoID();
            } catch (Exception ex) {
                throw new EndOfStreamException(ex.getMessage());
            }

            if (cryval == 1) {
                IdeaSolar is = new IdeaSolar();
                bval = is.decryptSolar(this.fieldValues[13], this.dataOffset, ofs);
            } else {
                bval = this.fieldValues[13];
            }
        } else {
            bval = null;
        }
        return bval;
    }

    /**
     * Returns the Data buffer as stored, without a state check, decryption or offset.
     */
    public byte[] getOrgData() {
        return this.fieldValues[13];
    }

    /**
     * Returns where Data starts in the array from getData or getOrgData: 0 after a read or a
     * copying set, and ofs after an unencrypted setData(byte[], int, int). A negative Dl gives -1.
     */
    public int getOffsetOfData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        int ofs = CXSUtil.byte2int(this.fieldValues[5]);

        if (ofs >= 0) {
            checkFieldState(13);
            if (this.fieldLengths[13] != ofs)
                throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
            ofs = this.dataOffset;
        } else {
            ofs = -1;
        }
        return ofs;
    }

    /**
     * Decodes the Data bytes with CXSUtil.byte2int, giving 0 when there is no Data.
     */
    public int getIntData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getData();
        return (bval == null) ? 0 : CXSUtil.byte2int(bval);
    }

    public long getLngData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getData();
        return (bval == null) ? 0 : CXSUtil.byte2long(bval);
    }

    /**
     * Decodes fieldLengths[13] bytes from dataOffset as UTF-8; if that throws, the whole array is
     * decoded with the platform charset.
     */
    public String getStgData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        byte[] bval = getData();
        if (bval == null)
            return null;
        try {
            return new String(bval, this.dataOffset, this.fieldLengths[13], "UTF-8");

        } catch (Exception ex) {
            return new String(bval);
        }
    }

    /**
     * Parses fieldLengths[13] bytes from dataOffset with Properties.load; returns null when Dl is
     * 0.
     */
    public Properties getPropData() throws EndOfStreamException, InvalidContentException, HasNotSetException, LengthMismatchException {
        byte[] bval = getData();
        if (bval == null)
            return null;

        Properties pp;
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(bval, this.dataOffset, this.fieldLengths[13]);

            pp = new Properties();

            pp.load(bin);
        } catch (Exception ex) {
            throw new InvalidContentException(
                    "CxnetParser: Error - Data transform failure while getting a Properties object....");
        }
        return pp;
    }

    /**
     * Serializes the validated message into one new array, with fields back to back in wire order.
     * Its size is the sum of all lengths: with Fl 16, no Options and 100 bytes of Data, that is 27
     * + 16 + 0 + 100 = 143 bytes. Totals of maxDataLength + 32767 or more are refused.
     */
    public byte[] getAllValue() throws HasNotSetException, Exception {
        int ii;
        int len;

        if (!validateFields()) {
            throw new HasNotSetException("CxnetParser: Error - some of the fields are not read or set successfully....");
        }

        len = 0;
        for (ii = 0; ii < this.fieldSizes.length; ++ii)
            len += this.fieldLengths[ii];

        if (len >= (this.maxDataLength + 32767))
            throw new Exception("CxnetParser: Error - all fields length is invalid....");

        byte[] bval = new byte[len];

        int idx = 0;

        for (ii = 0; ii < this.fieldSizes.length; ++ii) {
            if (this.fieldLengths[ii] > 0)
                System.arraycopy(this.fieldValues[ii], (ii == 13) ? this.dataOffset : 0, bval, idx, this.fieldLengths[ii]);
            idx += this.fieldLengths[ii];
        }
        return bval;
    }

    /**
     * Logs each field's length, where -100 means unset and -1 means the stream ended.
     */
    public void printAllLength() {
        LogUtils.println("\n++++++++field length+++++++++");
        LogUtils.println("Name:      " + this.fieldLengths[0]);
        LogUtils.println("Version:   " + this.fieldLengths[1]);
        LogUtils.println("Hl:        " + this.fieldLengths[2]);
        LogUtils.println("Fl:        " + this.fieldLengths[3]);
        LogUtils.println("Dir:       " + this.fieldLengths[4]);
        LogUtils.println("Dl:        " + this.fieldLengths[5]);
        LogUtils.println("ServiceID: " + this.fieldLengths[6]);
        LogUtils.println("ActionID:  " + this.fieldLengths[7]);
        LogUtils.println("CryptoID:  " + this.fieldLengths[8]);
        LogUtils.println("ServerID:  " + this.fieldLengths[9]);
        LogUtils.println("To:        " + this.fieldLengths[10]);
        LogUtils.println("Froms:      " + this.fieldLengths[11]);
        LogUtils.println("Options:   " + this.fieldLengths[12]);
        LogUtils.println("Data:      " + this.fieldLengths[13]);
    }

    /**
     * Logs the decoded field values; errors while reading From and Options are logged rather than
     * thrown.
     */
    public void printAllValue() {
        LogUtils.println("\n++++++++field value++++++++++");
        LogUtils.println("Name:      " + CXSUtil.byte2int(this.fieldValues[0]));
        LogUtils.println("Version:   " + CXSUtil.byte2int(this.fieldValues[1]));
        LogUtils.println("Hl:        " + CXSUtil.byte2int(this.fieldValues[2]));
        LogUtils.println("Fl:        " + CXSUtil.byte2int(this.fieldValues[3]));
        LogUtils.println("Dir:        " + CXSUtil.byte2int(this.fieldValues[4]));
        LogUtils.println("Dl:        " + CXSUtil.byte2int(this.fieldValues[5]));
        LogUtils.println("ServiceID: " + CXSUtil.byte2int(this.fieldValues[6]));
        LogUtils.println("ActionID:  " + CXSUtil.byte2int(this.fieldValues[7]));
        LogUtils.println("CryptoID:  " + CXSUtil.byte2int(this.fieldValues[8]));
        LogUtils.println("ServerID:  " + new String(this.fieldValues[9]));
        LogUtils.println("To:        " + CXSUtil.byte2long(this.fieldValues[10]));
        LogUtils.println("Froms:      ");

        try {
            int fls = getNumberOfFroms();
            for (int ii = 0; ii < fls; ++ii) {
                LogUtils.println("," + getStgFrom(ii));
            }
        } catch (Exception ex) {
            LogUtils.println(ex.toString());
        }

        try {
            if (this.fieldLengths[12] > 0)
                LogUtils.println("Options:  " + getStgOptions());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the buffers of fields 0 to 11, the Options buffer only when it holds bytes, and the
     * length and size arrays. fieldValues[13], an empty Options buffer, udpBuffer and udpPacket
     * still refer to the same arrays and packet as the original, so writing into one instance's
     * Data or receiving on its UDP buffer affects the other.
     */
    @Override
    public Object clone() {
        try {
            CxnetParser pp = (CxnetParser) super.clone();
            // The outer array is copied first so that replacing an entry in the clone leaves the
            // original's entry in place.
            pp.fieldValues = this.fieldValues.clone();

            for (int ii = 0; ii < 12; ++ii)
                if (this.fieldValues[ii] != null)
                    pp.fieldValues[ii] = this.fieldValues[ii].clone();

            if ((this.fieldLengths[12] > 0) && (this.fieldValues[12] != null))
                pp.fieldValues[12] = this.fieldValues[12].clone();

            pp.fieldLengths = this.fieldLengths.clone();
            pp.fieldSizes = this.fieldSizes.clone();

            return pp;
        } catch (CloneNotSupportedException ex) {
            // super.clone throws this only for classes that do not implement Cloneable.
            throw new InternalError(ex.toString());
        }
    }

    /*
     * CxnetParser private tools
     */

    private void storeField(int field, int ival) {
        // Writes ival into the field's existing fixed-width array with CXSUtil.int2byte and marks
        // the field complete, so getField will decode it.
        CXSUtil.int2byte(this.fieldValues[field], ival);
        this.fieldLengths[field] = this.fieldSizes[field];
    }

    /**
     * Turns the -1 and -100 markers into exceptions; any other length passes, so callers compare
     * lengths themselves.
     */
    private void checkFieldState(int field) throws EndOfStreamException, HasNotSetException {
        if (this.fieldLengths[field] == -1)
            throw new EndOfStreamException("CxnetParser: Error - end of stream while reading [" + field + "] field");

        if (this.fieldLengths[field] == -100)
            throw new HasNotSetException("CxnetParser: Error - [" + field + "] field has not been set yet....");
    }

    /**
     * Decodes a fixed-width integer field only when all its bytes are present. Otherwise, -1 means
     * the stream ended, -100 means the field was never read or set, and any other length means a
     * short read.
     */
    private int getField(int field) throws EndOfStreamException, HasNotSetException, LengthMismatchException {
        if (this.fieldLengths[field] == this.fieldSizes[field])
            return CXSUtil.byte2int(this.fieldValues[field]);

        if (this.fieldLengths[field] == -1)
            throw new EndOfStreamException("CxnetParser: Error - end of stream while reading [" + field + "] field");

        if (this.fieldLengths[field] == -100) {
            throw new HasNotSetException("CxnetParser: Error - [" + field + "] field has not been set yet....");
        }
        throw new LengthMismatchException("CxnetParser: Error - [" + field + "] field is not read completely....");
    }
}
