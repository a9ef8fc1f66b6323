package com.renriza.mobilesdk;

/**
 * What VideoConnectionManager tells the video screen: connection type, stream size, the bit-rate
 * manager's choices, decoded frames and encoded frames (for recording). Calls come from the
 * manager's worker threads.
 */
public interface ImageListener {
	void videoConnTypeUpdated(int connType);
	void hasMicEnabled(String srcId, boolean hasMic);
	void timeout();
	void notReceivingForTooLong(long ms);
	void videoSizeUpdated(int width, int height);
	void vbrFPSUpdated(double fps);
	void vbrQualityUpdated(int quality);
	void vbrRealFPSChanged(double receivedFps, double cameraGenFps);

	/**
	 * One decoded frame: type 1 gives ARGB pixels in bgra, type 3 gives YUV 4:2:0 planes in yuv.
	 */
	void imageUpdated(int[] bgra, int bgraSize, byte[] yuv, int yuvSize, int width, int height,
			int type, int mediaFormat, int rawBufferSize);

	void encodedVideoDataUpdated(VideoFrameData frame);
}
