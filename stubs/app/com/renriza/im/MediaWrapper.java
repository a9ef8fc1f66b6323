package com.renriza.im;

import com.renriza.mobilesdk.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the app's JNI wrapper of a native media library (ffmpeg video decoding, Speex
 * denoise, resampling, MP4 muxing) that is not here. It lets the code run:
 * - decoding gives a YUV 4:2:0 frame of the stream's size whose luma plane is the given data,
 *   repeated, on grey chroma;
 * - deNoise passes the samples through; resample converts 16-bit PCM by linear interpolation;
 * - the "MP4" writer writes each frame it gets to the file as a record: a 4-byte tag ("H264",
 *   "YUV ", "BGRA", "PCM "), a little-endian 32-bit length, then the bytes; it is not an MP4
 *   container. Closing it hands the file to the RecordingListener to scan;
 * - Yuv420PToArgb is a real BT.601 conversion.
 */
public class MediaWrapper {

	private final int kind;
	private int width;
	private int height;
	private int videoCodec = -1;
	private boolean decoderOpen = false;
	private int inRate;
	private int outRate;

	private RecordingListener recordingListener = null;
	private FileOutputStream writer = null;
	private String writerPath = null;

	/**
	 * @param kind 1 video (decode and write), 3 Speex DSP, 4 resampler
	 */
	public MediaWrapper(int kind) {
		this.kind = kind;
	}

	public boolean InitFfmpegVideo(int width, int height) {
		this.width = width;
		this.height = height;
		return kind == 1 && width > 0 && height > 0;
	}

	public boolean OpenVideoDecoder(int codec) {
		videoCodec = codec;
		decoderOpen = true;
		return true;
	}

	public void setVideoCodec(int codec) {
		videoCodec = codec;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	/**
	 * @param outWH receives the frame's width and height
	 * @return bytes written to out, or 0 when nothing was decoded
	 */
	public int decodeVideoOutYUV(byte[] in, int inOffset, int inLen, byte[] out, int outOffset, int outCapacity,
			int[] outWH) {
		int lumaSize = width * height;
		int frameSize = lumaSize * 3 / 2;
		if (!decoderOpen || inLen <= 0 || frameSize <= 0 || outCapacity < frameSize) {
			return 0;
		}
		for (int i = 0; i < lumaSize; i++) {
			out[outOffset + i] = in[inOffset + i % inLen];
		}
		for (int i = lumaSize; i < frameSize; i++) {
			out[outOffset + i] = (byte) 128;
		}
		outWH[0] = width;
		outWH[1] = height;
		return frameSize;
	}

	public void Destroy() {
		decoderOpen = false;
		closeWriter();
	}

	public boolean InitResampler(int inRate, int outRate) {
		this.inRate = inRate;
		this.outRate = outRate;
		return kind == 4 && inRate > 0 && outRate > 0;
	}

	/**
	 * Resamples 16-bit little-endian mono PCM; in and out may be the same array when downsampling.
	 *
	 * @return bytes written to out
	 */
	public int resample(byte[] in, int inOffset, int inLen, byte[] out, int outOffset, int outCapacity, int flag) {
		int inSamples = inLen / 2;
		if (inSamples <= 0 || inRate <= 0 || outRate <= 0) {
			return 0;
		}
		int outSamples = Math.min((int) ((long) inSamples * outRate / inRate), outCapacity / 2);
		for (int j = 0; j < outSamples; j++) {
			double pos = (double) j * inRate / outRate;
			int i0 = Math.min((int) pos, inSamples - 1);
			int i1 = Math.min(i0 + 1, inSamples - 1);
			double frac = pos - i0;
			int s0 = (short) ((in[inOffset + 2 * i0] & 0xFF) | (in[inOffset + 2 * i0 + 1] << 8));
			int s1 = (short) ((in[inOffset + 2 * i1] & 0xFF) | (in[inOffset + 2 * i1 + 1] << 8));
			int s = (int) Math.round(s0 + (s1 - s0) * frac);
			out[outOffset + 2 * j] = (byte) s;
			out[outOffset + 2 * j + 1] = (byte) (s >> 8);
		}
		return outSamples * 2;
	}

	public void InitSpeexDsp(int sampleRate, int frameSamples) {
	}

	public void deNoise(byte[] pcm, int offset, int len) {
	}

	public void setRecordingListener(RecordingListener listener) {
		recordingListener = listener;
	}

	public synchronized boolean OpenVideoWriter(String path, boolean withAudio, int codec, int flags) {
		closeWriter();
		try {
			writer = new FileOutputStream(path);
			writerPath = path;
			return true;
		} catch (IOException e) {
			LogUtils.println("MediaWrapper: cannot open " + path + ": " + e);
			return false;
		}
	}

	public synchronized void closeWriter() {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			LogUtils.println("MediaWrapper: close failed: " + e);
		}
		writer = null;
		if (recordingListener != null) {
			recordingListener.scanMedia(writerPath);
		}
	}

	public boolean addH264Video(byte[] data, int offset, int len) {
		return writeRecord("H264", data, offset, len);
	}

	public boolean addYuvVideo(byte[] yuv, int offset, int len, long timeMs, int width, int height) {
		return writeRecord("YUV ", yuv, offset, len);
	}

	public boolean addBgraVideo(int[] pixels, int offset, int count, long timeMs, int width, int height) {
		byte[] bytes = new byte[count * 4];
		for (int i = 0; i < count; i++) {
			int p = pixels[offset + i];
			bytes[4 * i] = (byte) p;
			bytes[4 * i + 1] = (byte) (p >> 8);
			bytes[4 * i + 2] = (byte) (p >> 16);
			bytes[4 * i + 3] = (byte) (p >> 24);
		}
		return writeRecord("BGRA", bytes, 0, bytes.length);
	}

	public boolean addPcmAudio(byte[] pcm, int offset, int len) {
		return writeRecord("PCM ", pcm, offset, len);
	}

	private synchronized boolean writeRecord(String tag, byte[] data, int offset, int len) {
		if (writer == null) {
			return false;
		}
		try {
			writer.write(tag.getBytes("US-ASCII"));
			writer.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
			writer.write(data, offset, len);
			return true;
		} catch (IOException e) {
			LogUtils.println("MediaWrapper: write failed: " + e);
			return false;
		}
	}

	/**
	 * Converts planar YUV 4:2:0 (Y, then U, then V, each chroma plane a quarter size) to ARGB.
	 */
	public static void Yuv420PToArgb(int width, int height, byte[] yuv, int len, int[] argb) {
		int lumaSize = width * height;
		int chromaWidth = (width + 1) / 2;
		int uStart = lumaSize;
		int vStart = lumaSize + chromaWidth * ((height + 1) / 2);
		if (len < vStart + (vStart - uStart)) {
			return;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (yuv[y * width + x] & 0xFF) - 16;
				int chroma = (y / 2) * chromaWidth + x / 2;
				int d = (yuv[uStart + chroma] & 0xFF) - 128;
				int e = (yuv[vStart + chroma] & 0xFF) - 128;
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
