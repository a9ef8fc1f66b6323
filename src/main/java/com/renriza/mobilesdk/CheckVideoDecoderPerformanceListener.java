package com.renriza.mobilesdk;

/**
 * Told the frame rates CheckVideoDecoderPerformance measured for 720p and VGA decoding.
 */
public interface CheckVideoDecoderPerformanceListener {
	void OnVideoDecoderMaxFPS(int fps720p, int fpsVga);
}
