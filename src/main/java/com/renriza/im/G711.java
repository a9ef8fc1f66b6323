package com.renriza.im;

/**
 * G.711 μ-law, the app's audio codec: one byte per 16-bit sample, 8000 samples a second.
 * Talkback encodes the microphone with it (its start packet declares "ulaw", pads with 0xFF, the
 * μ-law zero, and finds silence from the inverted μ-law magnitude bits), and the camera's G.711
 * audio (format 8194) is decoded with it.
 */
public class G711 {

	/** The only law the app uses; encode's law argument is always this. */
	public static final int LAW_ULAW = 0;

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * Encodes 16-bit little-endian PCM samples to μ-law, one byte per sample.
	 *
	 * @param pcm PCM bytes, two per sample, low byte first
	 * @param samples number of samples to encode
	 * @param law {@link #LAW_ULAW}
	 */
	public static void encode(byte[] pcm, int offset, byte[] out, int outOffset, int samples, int law) {
		for (int i = 0; i < samples; i++) {
			int lo = pcm[offset + 2 * i] & 0xFF;
			int sample = (short) ((pcm[offset + 2 * i + 1] << 8) | lo);
			out[outOffset + i] = linearToUlaw(sample);
		}
	}

	/**
	 * Decodes μ-law bytes to 16-bit little-endian PCM; out receives 2 * len bytes from index 0.
	 */
	public static void decode(byte[] in, int offset, int len, byte[] out) {
		for (int i = 0; i < len; i++) {
			int sample = ulawToLinear(in[offset + i]);
			out[2 * i] = (byte) sample;
			out[2 * i + 1] = (byte) (sample >> 8);
		}
	}

	private static byte linearToUlaw(int sample) {
		int sign = 0;
		if (sample < 0) {
			sign = 0x80;
			sample = -sample;
		}
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;

		// The segment is the position of the highest set bit above bit 7 (0..7).
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static int ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xFF;
		int t = ((u & 0x0F) << 3) + BIAS;
		t <<= (u & 0x70) >> 4;
		return (u & 0x80) != 0 ? BIAS - t : t - BIAS;
	}
}
