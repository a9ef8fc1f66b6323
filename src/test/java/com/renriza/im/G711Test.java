package com.renriza.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

	private static byte[] pcm(int... samples) {
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			b[2 * i] = (byte) samples[i];
			b[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return b;
	}

	/** μ-law code points (ITU-T G.711): these fail for A-law or a sign or segment slip. */
	@Test
	public void encodesMuLawCodePoints() {
		byte[] out = new byte[6];
		G711.encode(pcm(0, 1000, -1000, 32767, -32768, -1), 0, out, 0, 6, 0);
		assertEquals(0xFF, out[0] & 0xFF);
		assertEquals(0xCE, out[1] & 0xFF);
		assertEquals(0x4E, out[2] & 0xFF);
		assertEquals(0x80, out[3] & 0xFF);
		assertEquals(0x00, out[4] & 0xFF);
		assertEquals(0x7F, out[5] & 0xFF);
	}

	/** A 1 kHz tone at 8 kHz survives encode then decode within half a μ-law step. */
	@Test
	public void toneRoundTripStaysWithinQuantisationError() {
		int n = 800;
		int[] tone = new int[n];
		for (int i = 0; i < n; i++) {
			tone[i] = (int) Math.round(20000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
		}
		byte[] input = new byte[2 * n + 6];
		System.arraycopy(pcm(tone), 0, input, 6, 2 * n);

		byte[] coded = new byte[n + 3];
		G711.encode(input, 6, coded, 3, n, 0);
		byte[] decoded = new byte[2 * n];
		G711.decode(coded, 3, n, decoded);

		for (int i = 0; i < n; i++) {
			int back = (short) ((decoded[2 * i] & 0xFF) | (decoded[2 * i + 1] << 8));
			// A μ-law step in the segment of |x| is at most (|x| + 132) / 16.
			int bound = (Math.abs(tone[i]) + 132) / 32 + 1;
			assertTrue("sample " + i + ": " + tone[i] + " -> " + back, Math.abs(back - tone[i]) <= bound);
		}
	}
}
