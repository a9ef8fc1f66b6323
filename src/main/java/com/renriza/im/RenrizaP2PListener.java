package com.renriza.im;

/**
 * Called from the native P2P library over JNI, so the signature must stay as it is.
 * Types: 0 started, 1 stopped, 2 start failed, 200 media data (data2 = 8-byte LE sequence number).
 */
public interface RenrizaP2PListener {
	void renrizaP2PCallback(byte[] data, int dataLength, int type, byte[] data2);
}
