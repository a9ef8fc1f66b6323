/*
 * Encrypts UTF-8 strings with AES in CBC mode with PKCS5 padding and turns the ciphertext into
 * base64 text, and can reverse both steps. doCipher encrypts and then calls encode, while deCipher
 * calls decode and then decrypts. Both get a fresh Cipher from createCipher, built from the same
 * static key and iv, so deCipher can only recover doCipher output while those values stay
 * unchanged. The base64 work is done by hand with base64Alphabet and decodeTable, and the static
 * block fills the table once.
 */
package com.renriza.im;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles AES256 encryption and decryption.
 */
public class AESEncryption
{
	private static String key = "PLACEHOLDER_AES_KEY_32_CHARS_XYZ";
	private static String transformation = "AES/CBC/PKCS5Padding";
	private static byte[] iv = new byte[16];
	
	
	/**
	 * Index 64 is the '=' pad, which encode picks when a group has fewer than three bytes.
	 */
	private static char[] base64Alphabet = new 
			char[] { 
				'A','B','C','D','E','F','G','H',
				'I','J','K','L','M','N','O','P',
				'Q','R','S','T','U','V','W','X',
				'Y','Z','a','b','c','d','e','f',
				'g','h','i','j','k','l','m','n',
				'o','p','q','r','s','t','u','v',
				'w','x','y','z','0','1','2','3',
				'4','5','6','7','8','9','+','/',
				'='
			};	
	private static byte[] decodeTable = new byte[256];
	static 
	{
        for (int i = 0; i < 256; i++) 
        {
        	// The value -1 marks characters outside the alphabet, '=' among them, so decode skips
        	// them.
        	decodeTable[i] = (byte)-1;
        }
        for (int i = 'A'; i <= 'Z'; i++) 
        {
        	decodeTable[i] = (byte) (i - 'A' );
        }
        for (int i = 'a'; i <= 'z'; i++) 
        {
        	decodeTable[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) 
        {
        	decodeTable[i] = (byte) (i - '0' + 52);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
	}
	

	/**
	 * Encode the byte data to base64
	 */
	public static char[] encode(byte[] data)
	{
		// Every three input bytes, rounded up, become four chars; for example, 4 bytes give
		// ((4+2)/3)*4 = 8 chars.
		char[] out = new char[((data.length + 2) / 3) * 4];
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;
			// Up to three bytes are packed into a 24-bit value, which is then cut into four 6-bit
			// indices from the low end.
			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i + 1) < data.length) 
			{
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) 
			{
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}
			// With only one byte left, trip and quad are both false, so the last two chars become
			// '='.
			out[index + 3] = base64Alphabet[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = base64Alphabet[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = base64Alphabet[val & 0x3F];
			val >>= 6;
			out[index + 0] = base64Alphabet[val & 0x3F];
		}
		return out;
	}
	
	/**
	 * Decode from base64 to bytes
	 */
	public static byte[] decode(char[] data)
	{
		int validChars = data.length;
        for (int i = 0; i < data.length; i++) 
        {
        	// Chars above 0xff count as invalid before any lookup, so the index always stays
        	// within the 256-entry table.
        	if (data[i] > 0xff || decodeTable[data[i]] < 0) 
        	{
        	    --validChars;
        	}
        }
        
        // Byte count follows from the valid chars: 4 chars give 3 bytes, a leftover of 3 gives 2
        // and a leftover of 2 gives 1; for example, 6 valid chars give 3+1 = 4 bytes.
        int len = (validChars / 4) * 3;
        if (validChars % 4 == 3)
        {
        	len += 2;
        }
        else if (validChars % 4 == 2)
        {
        	++len;
        }
            
        byte[] out = new byte[len];
        int shift = 0;
        int accum = 0;
        int index = 0;
        for (int ix = 0; ix < data.length; ix++) 
        {
        	int value = (data[ix] > 0xFF) ? -1 : decodeTable[data[ix]];
        	if (value >= 0) 
        	{
        		accum <<= 6;
        		shift += 6;
        		accum |= value;
        		// A byte is written once 8 bits are pending, and the remaining low bits stay in
        		// accum for the next char.
        		if (shift >= 8) 
        		{
        		    shift -= 8;
        		    out[index++] = (byte) ((accum >> shift) & 0xff);
        		}
        	}
        }
        if (index != out.length) 
        {
        	throw new Error(
				"Miscalculated data length (wrote " + index + " instead of " + out.length + ")");
        }
        return out;
    }
    
    /**
     * Encrypt and encode the specified string using the given key.
     */
	public static char[] doCipher(final String main) throws Exception
	{
        final byte[] mainBuffer = main.getBytes("UTF-8");
        
        // encrypt main string
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        // doFinal adds PKCS5 padding, so the ciphertext length is always a multiple of 16 bytes.
        byte[] enc = cipher.doFinal(mainBuffer);
        char[] enc64 = encode(enc);
        return enc64;
	}
	
	/**
	 * Decrypt and decode.
	 */
	public static String deCipher(final String m) throws Exception
	{
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        byte[] dec64 = decode(m.toCharArray());
        // doFinal removes the padding and throws if the decoded bytes are not validly padded under
        // this key and iv.
        byte[] dec = cipher.doFinal(dec64);
        String decm = new String(dec, "UTF-8");
        return decm;
    }
    

	private static Cipher createCipher(int mode) throws Exception
	{
        // The length of the key bytes sets the AES key size, and init rejects any length other
        // than 16, 24 or 32.
        final byte[] keybt = key.getBytes("UTF-8");
        
        SecretKeySpec spec = new SecretKeySpec(keybt, "AES");
        Cipher cipher = Cipher.getInstance(transformation);
        
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
    	
        // Any mode other than ENCRYPT_MODE sets the cipher up for decryption.
        if (mode == Cipher.ENCRYPT_MODE)
        {
            cipher.init(Cipher.ENCRYPT_MODE, spec, ivSpec);
        }
        else 
        {
            cipher.init(Cipher.DECRYPT_MODE, spec, ivSpec);
        }
    	return cipher;
    }

}
