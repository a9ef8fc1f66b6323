package com.renriza.mobilesdk;

/**
 * One encoded video frame. The bytes are copied from the caller's buffer, which is reused, and
 * start at index 0.
 */
public class VideoFrameData {
	private final byte[] data;
	private final int videoFormat;
	private final int width;
	private final int height;
	private final boolean keyFrame;

	public VideoFrameData(byte[] buffer, int offset, int length, int videoFormat, int width, int height,
			long sequenceNumber, boolean keyFrame) {
		this.data = new byte[length];
		System.arraycopy(buffer, offset, this.data, 0, length);
		this.videoFormat = videoFormat;
		this.width = width;
		this.height = height;
		this.keyFrame = keyFrame;
	}

	public byte[] getVideoFrameData() {
		return data;
	}

	public int getDataSize() {
		return data.length;
	}

	public int getVideoFormat() {
		return videoFormat;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}
}
