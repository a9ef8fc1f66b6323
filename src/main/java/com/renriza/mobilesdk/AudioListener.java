package com.renriza.mobilesdk;

/**
 * What AudioConnectionManager tells the video screen: the connection type and each block of
 * decoded 16-bit PCM audio.
 */
public interface AudioListener {
	void audioConnTypeUpdated(int connType);

	/**
	 * @param sbuffer PCM as shorts, or null when the audio comes in bbuffer
	 * @param bbuffer PCM as little-endian bytes
	 * @param len byte count in bbuffer
	 * @param is8K true for 8000 Hz audio, false for 16000 Hz
	 */
	void audioUpdated(short[] sbuffer, byte[] bbuffer, int len, boolean is8K);
}
