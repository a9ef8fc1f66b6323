package com.sysalor.cxs.util;

import java.nio.charset.StandardCharsets;

/**
 * A byte array read from the front by a read cursor; the write cursor marks the end of the valid
 * bytes. Multi-byte values are little-endian like the rest of the CXNET format. A string is an
 * int32 byte count followed by that many UTF-8 bytes.
 */
public class ByteBuffer {
	private byte[] buffer;
	private int readCursor;
	private int writeCursor;

	/**
	 * Wraps buf without copying; all of it counts as valid bytes.
	 */
	public ByteBuffer(byte[] buf) {
		buffer = buf;
		readCursor = 0;
		writeCursor = buf.length;
	}

	/**
	 * A zero-filled buffer of size bytes, all counted as valid, to be filled through getBuffer().
	 */
	public ByteBuffer(int size) {
		this(new byte[size]);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getWriteCursor() {
		return writeCursor;
	}

	public int getRemainingSize() {
		return writeCursor - readCursor;
	}

	public byte readByte() {
		ensure(1);
		return buffer[readCursor++];
	}

	public int readInt() {
		ensure(4);
		int value = (buffer[readCursor] & 0xFF)
				| ((buffer[readCursor + 1] & 0xFF) << 8)
				| ((buffer[readCursor + 2] & 0xFF) << 16)
				| ((buffer[readCursor + 3] & 0xFF) << 24);
		readCursor += 4;
		return value;
	}

	public String readString() {
		int len = readInt();
		if (len < 0)
			throw new IndexOutOfBoundsException("ByteBuffer: negative string length " + len);
		ensure(len);
		String s = new String(buffer, readCursor, len, StandardCharsets.UTF_8);
		readCursor += len;
		return s;
	}

	/**
	 * Fills dst completely from the read cursor.
	 */
	public void readByteArray(byte[] dst) {
		ensure(dst.length);
		System.arraycopy(buffer, readCursor, dst, 0, dst.length);
		readCursor += dst.length;
	}

	private void ensure(int n) {
		if (n > getRemainingSize())
			throw new IndexOutOfBoundsException("ByteBuffer: " + n + " bytes wanted, " + getRemainingSize() + " left");
	}
}
