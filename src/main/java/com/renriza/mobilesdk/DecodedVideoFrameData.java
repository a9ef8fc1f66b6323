package com.renriza.mobilesdk;

/**
 * One decoded video frame, either YUV 4:2:0 bytes or ARGB pixels. The decoder reuses its output
 * buffers, so the given part is copied.
 */
public class DecodedVideoFrameData {
	private byte[] yuvData = null;
	private int[] bgraData = null;
	private final int width;
	private final int height;
	private final int mediaFormat;
	private final int rawDataSize;

	/**
	 * @param yuv decoded planes; the first yuvLength bytes are kept
	 * @param rawDataSize size of the encoded frame
	 */
	public DecodedVideoFrameData(byte[] yuv, int yuvLength, int width, int height, int mediaFormat,
			int rawDataSize, boolean keyFrame) {
		this.yuvData = new byte[yuvLength];
		System.arraycopy(yuv, 0, this.yuvData, 0, yuvLength);
		this.width = width;
		this.height = height;
		this.mediaFormat = mediaFormat;
		this.rawDataSize = rawDataSize;
	}

	/**
	 * @param bgra decoded pixels; the first pixelCount are kept
	 */
	public DecodedVideoFrameData(int[] bgra, int pixelCount, int width, int height, int mediaFormat,
			int rawDataSize, boolean keyFrame) {
		this.bgraData = new int[pixelCount];
		System.arraycopy(bgra, 0, this.bgraData, 0, pixelCount);
		this.width = width;
		this.height = height;
		this.mediaFormat = mediaFormat;
		this.rawDataSize = rawDataSize;
	}

	public boolean isYuv() {
		return yuvData != null;
	}

	public byte[] getYuvVideoFrameData() {
		return yuvData;
	}

	public int[] getBgraVideoFrameData() {
		return bgraData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getMediaFormat() {
		return mediaFormat;
	}

	public int getRawDataSize() {
		return rawDataSize;
	}
}
