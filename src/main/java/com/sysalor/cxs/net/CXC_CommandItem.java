package com.sysalor.cxs.net;

/**
 * One item of a server reply: a type (1 text, 2 binary, 3 video, 4 audio) and its bytes. An item
 * cut out of a larger array gets its own copy, so getDataBuf() always holds exactly the item's
 * bytes and getOffset() is 0.
 */
public class CXC_CommandItem {
	private byte[] dataBuf;
	private int offset;
	private int length;
	private int type;

	public CXC_CommandItem(byte[] buf, int offset, int length, int type) {
		if (offset == 0 && length == buf.length) {
			this.dataBuf = buf;
		} else {
			this.dataBuf = new byte[length];
			System.arraycopy(buf, offset, this.dataBuf, 0, length);
		}
		this.offset = 0;
		this.length = length;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public byte[] getDataBuf() {
		return dataBuf;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return new String(dataBuf, offset, length);
	}
}
