package com.renriza.im;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the app's GLES 2.0 video renderer, whose source is not here. It keeps the latest
 * YUV frame, shares its texture corner coordinates with DigitalPTZUtil, and on each draw asks the
 * PTZ callback to update them and clears the surface; it does not draw the picture.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer {

	public interface OnTransctPTZListener {
		void transctPTZ();
	}

	/** Texture corners {x,y, x+w,y, x,y+h, x+w,y+h}, shared with and moved by DigitalPTZUtil. */
	private static final float[] coordVertices = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private OnTransctPTZListener mCallback = null;
	private byte[] yuvFrame = null;

	public static float[] getCoordVertices() {
		return coordVertices;
	}

	public void setmCallback(OnTransctPTZListener callback) {
		mCallback = callback;
	}

	public synchronized void setYuvData(byte[] yuv, int size, int width, int height) {
		if (yuvFrame == null || yuvFrame.length != size) {
			yuvFrame = new byte[size];
		}
		System.arraycopy(yuv, 0, yuvFrame, 0, size);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mCallback != null) {
			mCallback.transctPTZ();
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
