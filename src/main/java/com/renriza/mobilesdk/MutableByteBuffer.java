package com.renriza.mobilesdk;

/**
 * A thread-safe byte queue that grows as needed: talkback's capture thread writes encoded audio
 * into it and its send thread reads fixed-size frames out. Reads never wait.
 */
public class MutableByteBuffer {
	private byte[] buffer = new byte[4096];
	private int start = 0;
	private int length = 0;

	public synchronized void write(byte[] data, int offset, int len) {
		if (start + length + len > buffer.length) {
			if (length + len > buffer.length) {
				byte[] bigger = new byte[Math.max(buffer.length * 2, length + len)];
				System.arraycopy(buffer, start, bigger, 0, length);
				buffer = bigger;
			} else {
				System.arraycopy(buffer, start, buffer, 0, length);
			}
			start = 0;
		}
		System.arraycopy(data, offset, buffer, start + length, len);
		length += len;
	}

	/**
	 * Takes up to len bytes out. With exactOnly set, nothing is taken and 0 is returned unless
	 * len bytes are there.
	 *
	 * @return the number of bytes taken
	 */
	public synchronized int read(byte[] out, int offset, int len, boolean exactOnly) {
		if (exactOnly && length < len) {
			return 0;
		}
		int count = Math.min(len, length);
		System.arraycopy(buffer, start, out, offset, count);
		start += count;
		length -= count;
		if (length == 0) {
			start = 0;
		}
		return count;
	}

	public synchronized int getDataLen() {
		return length;
	}
}
