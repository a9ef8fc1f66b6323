package com.sysalor.cxs.net;

import com.sysalor.cxs.crypto.IdeaCipher;

/**
 * Tells whether IDEA encryption can be used on this system.
 */
public class Idea {
	private static boolean available = false;

	private final boolean valid;

	/**
	 * Checks once that an IDEA cipher can be built and run.
	 */
	public static synchronized void initLib() {
		if (!available) {
			try {
				new IdeaCipher("").encrypt(new byte[8], 0, new byte[8], 0);
				available = true;
			} catch (Throwable t) {
				available = false;
			}
		}
	}

	public Idea() {
		valid = available;
	}

	public boolean isValid() {
		return valid;
	}
}
