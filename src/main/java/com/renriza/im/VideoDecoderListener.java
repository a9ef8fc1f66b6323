package com.renriza.im;

import com.renriza.mobilesdk.DecodedVideoFrameData;

/**
 * Told by VideoDecoder, on its decode thread, when the stream's size changes and when a frame is
 * decoded.
 */
public interface VideoDecoderListener {
	void videoSizeUpdated(int width, int height);
	void decodedVideoDataUpdated(DecodedVideoFrameData frame);
}
