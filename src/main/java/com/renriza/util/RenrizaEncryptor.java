package com.renriza.util;

import com.renriza.im.AESEncryption;

/**
 * Decrypts the app's stored secrets (base64 text, AES/CBC) through AESEncryption.
 */
public class RenrizaEncryptor {

	private static final RenrizaEncryptor defaultEncryptor = new RenrizaEncryptor();

	public static RenrizaEncryptor getDefaultEncryptor() {
		return defaultEncryptor;
	}

	public String decrypt(String base64) throws Exception {
		return AESEncryption.deCipher(base64);
	}
}
