package com.renriza.im;

/**
 * Told by VideoBitRateManager when it chooses a new quality or frame rate for the camera, and
 * when it measures the rate frames really arrive at.
 */
public interface VideoBitRateListener {
	void handleNewVideoQuality(int quality);
	void handleNewVideoFPS(double fps);
	void handleRealVideoFPS(double fps);
}
