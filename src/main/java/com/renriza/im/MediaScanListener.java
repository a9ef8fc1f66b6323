package com.renriza.im;

/**
 * Told when MediaScanner has finished scanning a saved file. It may be called off the UI thread.
 */
public interface MediaScanListener {
	/**
	 * @param stringResId the message resource the caller passed to scanMediaByName
	 */
	void scanCompleted(String path, int stringResId);
}
