/*
 * Times the H.264 decoder on two bundled raw clips and records the resulting frame rates. run
 * decodes the "_720p" clip and then the "vga" clip on the calling thread. It then passes both
 * results to MyStaticObject, the default shared preferences and the listener, in that order. Each
 * clip holds a little-endian width and height, then records made of a flag word, a length word and
 * that many bytes of encoded data.
 */
package com.renriza.mobilesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renriza.im.MediaWrapper;
import com.renriza.util.MyStaticObject;

import java.io.IOException;
import java.io.InputStream;

public class CheckVideoDecoderPerformance implements Runnable {

	private Context context = null;
	private CheckVideoDecoderPerformanceListener listener = null;

	public CheckVideoDecoderPerformance(Context context, CheckVideoDecoderPerformanceListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Masking each shifted byte stops sign extension, so bytes 00 05 00 00 give 0x0500, which is
	 * 1280.
	 */
	static int toIntLittleEndian(byte[] data) {
		return (data[0] & 0xFF) | ((data[1] << 8) & 0xFF00) | ((data[2] << 16) & 0xFF0000) | ((data[3] << 24) & 0xFF000000);
	}

	private int measureFps(String resolution) {
		try {
			InputStream inputStream = context.getResources().openRawResource(MyStaticObject.getResourceId(context, resolution, "raw"));
			final byte[] bytes = new byte[4];
			inputStream.read(bytes);
			final int width = toIntLittleEndian(bytes);
			inputStream.read(bytes);
			final int height = toIntLittleEndian(bytes);

			MediaWrapper wrapper = new MediaWrapper(1);
			wrapper.InitFfmpegVideo(width, height);
			wrapper.OpenVideoDecoder(Device.Codec.H264.getValue());
			int[] outlen = new int[2];
			// The buffer is sized width*height*3/2, one 4:2:0 YUV frame, for example 1,382,400
			// bytes at 1280x720.
			byte[] out = new byte[width * height * 3 / 2];

			boolean started = false;
			double sumTime = 0;
			int totalFrame = 0;
			double warmTime = 0;
			int warmFrame = 0;
			while (inputStream.read(bytes) == 4) {
				final int nflags = toIntLittleEndian(bytes);
				if (inputStream.read(bytes) != 4) {
					break;
				}

				final int nlen = toIntLittleEndian(bytes);
				if (nlen <= 0) {
					break;
				}

				byte[] data = new byte[nlen];
				if (inputStream.read(data) != data.length) {
					break;
				}

				long tick1 = System.currentTimeMillis();
				wrapper.decodeVideoOutYUV(data, 0, data.length, out, 0, out.length, outlen);
				long tick2 = System.currentTimeMillis();
				// Timing begins at the second record flagged 1, and unflagged records before that
				// point are not timed. warmFrame is reset to 1 there so that it then counts the
				// flagged records timed from that point.
				if (nflags == 1) {
					warmFrame++;
					if (!started && warmFrame == 2) {
						started = true;
						warmFrame = 1;
					}

					if (started) {
						warmTime += (tick2 - tick1);
					}
				}
				else {
					if (started) {
						sumTime += (tick2 - tick1);
						totalFrame++;
					}
				}
			}

			// Subtracts the mean flagged decode time from 500 and scales by unflagged frames per
			// millisecond. For example, warmTime 40 over 2 frames with 100 frames in 400 ms gives
			// (500 - 20) * 100 / 400 = 120.
			int fps = (int) ((500.0 - warmTime / warmFrame) * totalFrame / sumTime);

			wrapper.Destroy();
			inputStream.close();

			return fps;

		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public void run() {
		if (context != null) {
			int _720pFPS = measureFps("_720p");
			int vgaFPS = measureFps("vga");

			//Publish the measurements through MyStaticObject, the preferences and the listener
			MyStaticObject.setMaxDecodeFPS(_720pFPS, vgaFPS);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor et = sharedPref.edit();
			et.putInt("720p_max_fps", _720pFPS);
			et.putInt("vga_max_fps", vgaFPS);
			et.commit();

			if (listener != null) {
				listener.OnVideoDecoderMaxFPS(_720pFPS, vgaFPS);
			}
		}
	}
}
