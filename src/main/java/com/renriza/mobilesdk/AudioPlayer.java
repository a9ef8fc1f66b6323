package com.renriza.mobilesdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the camera's audio: mono 16-bit PCM through a streaming AudioTrack at 8000 Hz, or 16000 Hz
 * when the stream is not 8K.
 */
public class AudioPlayer {
	private final boolean is8K;
	private AudioTrack audioTrack;

	public AudioPlayer(boolean is8K) {
		this.is8K = is8K;
		int sampleRate = is8K ? 8000 : 16000;
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT), sampleRate / 2);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	public boolean is8K() {
		return is8K;
	}

	/**
	 * Writes len bytes of PCM: from bbuffer, or from sbuffer (len / 2 samples) when bbuffer is null.
	 */
	public synchronized void write(short[] sbuffer, byte[] bbuffer, int len) {
		if (audioTrack == null) {
			return;
		}
		if (bbuffer != null) {
			audioTrack.write(bbuffer, 0, len);
		} else if (sbuffer != null) {
			audioTrack.write(sbuffer, 0, len / 2);
		}
	}

	public synchronized void stop() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
