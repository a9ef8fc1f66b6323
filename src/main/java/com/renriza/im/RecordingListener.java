package com.renriza.im;

/**
 * Told of a finished recording file so that it can be added to the media store.
 */
public interface RecordingListener {
	void scanMedia(String path);
}
