package com.renriza.mobilesdk;

/**
 * The playback state reported for an audio track on a camera.
 */
public enum AudioTrackStatus {
	STARTED
}
