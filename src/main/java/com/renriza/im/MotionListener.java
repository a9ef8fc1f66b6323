/*
 * Receives one pushed motion image with its sender, receiver, file name and type.
 */
package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

public interface MotionListener {
	void motionImgReceived(String sender, String receiver, String fileName, String type, ByteBuffer img);
}
