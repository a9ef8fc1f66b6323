/*
 * Writes an MP4 file through a MediaWrapper from H.264 data, raw image frames or PCM audio that
 * the caller feeds in. The constructor sets the frame size and initialises the wrapper; in
 * audio-only mode it loads a bundled drawable to use as the frame image. startRecording opens a
 * file named by its start time on external storage, and stopRecording closes and destroys the
 * wrapper, which a later start rebuilds. Start, stop and the record methods synchronize on one
 * lock, and the record methods return false unless recording is on.
 */
package com.renriza.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renriza.im.MediaWrapper;
import com.renriza.im.RecordingListener;
import com.renriza.util.MyStaticObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoRecorder {
	private boolean recording = false;
	private boolean videoOnly = false;
	private boolean audioOnly = false;
	private long startTimeMs;
	private int width;
	private int height;
	private int[] pixels = null;
	private MediaWrapper mediaWrapper = null;
	private RecordingListener recordingListener = null;
	private boolean wrapperDestroyed = false;
	/**
	 * Guards recording, wrapperDestroyed and the wrapper calls made by start, stop and the record
	 * methods.
	 */
	private Object lock = new Object();
	
	
	public VideoRecorder(RecordingListener recordingListener, 
			boolean videoOnly, boolean audioOnly, int width, int height) {
		
		// Without an app context nothing is set up: mediaWrapper stays null and width and height
		// stay 0.
		if(SdkConfig.getAppContext() != null) {
			this.videoOnly = videoOnly;
			this.audioOnly = audioOnly;
			
			if(this.audioOnly) {
				int audioOnlyImageId = MyStaticObject.getResourceId(SdkConfig.getAppContext(), "audio_256x256", "drawable");
				Bitmap img = BitmapFactory.decodeResource(SdkConfig.getAppContext().getResources(), audioOnlyImageId);
				this.width = img.getWidth();
				this.height = img.getHeight();
				// pixels holds width*height ints, one per pixel, copied row by row with a stride
				// of width.
				pixels = new int[this.width * this.height];
				img.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
			} else {
				this.width = width;
				this.height = height;
			}
			
			mediaWrapper = new MediaWrapper(1);
			mediaWrapper.InitFfmpegVideo(this.width, this.height);
			mediaWrapper.setRecordingListener(recordingListener);
			this.recordingListener = recordingListener;
		}
		
	}
	
	public boolean startRecording(String appName, int videoCodec) {
		boolean retVal = false;
		
		synchronized(lock) {
			if(recording == false) {
		
				// stopRecording destroys the wrapper, so a restart must build and initialise a new
				// one with the stored size.
				if(wrapperDestroyed) {
					mediaWrapper = new MediaWrapper(1);
					mediaWrapper.InitFfmpegVideo(this.width, this.height);
					mediaWrapper.setRecordingListener(recordingListener);
					wrapperDestroyed = false;
				}
				String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// A null appName falls back to a default folder name under the storage root.
					sdRoot += "/" + (appName==null?"Renriza":appName);
					File root = new File(sdRoot);
					if (root.exists() || root.mkdirs()) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
						// The name is the local start time to the second, so two starts in the
						// same second get the same path.
						String videoFile = sdRoot + "/" + sdf.format(new Date()) + ".mp4";
						// This start time is the zero point for the frame timestamps that
						// recordVideo computes.
						startTimeMs = System.currentTimeMillis();
						// An audio track is requested unless videoOnly is set. recording becomes
						// true only if the writer opens, and stays false if storage is not mounted
						// or the folder can't be made.
						recording = mediaWrapper.OpenVideoWriter(videoFile, !videoOnly, videoCodec, 0);
					}
				}
				if(recording == true && audioOnly == true) {
					// In audio-only mode this thread supplies the video track by repeating the
					// static image.
					new Thread(imageWriter, "WriteAudioOnlyImgThread").start();
				}
				retVal = recording;
			}
		}
		return retVal;
	}
	
	public void stopRecording() {
		synchronized(lock) {
			if(recording == true) {
				// Clearing the flag under the lock makes later record calls return false before
				// the wrapper is destroyed, and it also ends the image thread's loop.
				recording = false;
				mediaWrapper.closeWriter();
				mediaWrapper.Destroy();
				wrapperDestroyed = true;
			}
		}
	}
	
	public boolean recordH264Video(byte bytes[], int offset, int length) {
		synchronized(lock) {
			if(recording == false) {
				return false;
			}
			
			return mediaWrapper.addH264Video(bytes, offset, length);
		}
	}
	
	public boolean recordVideo(boolean yuvImg, int[] pixels, int pixelsCount, byte[] yuvBytes, int yuvCount, int width, int height) {
		synchronized(lock) {
			if(recording == false) {
				return false;
			}
			
			// The timestamp is milliseconds since startRecording; for example, a frame sent 1500
			// ms after start is stamped 1500.
			long timeMs = System.currentTimeMillis() - startTimeMs;
			if (yuvImg) {
				return mediaWrapper.addYuvVideo(yuvBytes, 0, yuvCount, timeMs, width, height);
			} else {
				return mediaWrapper.addBgraVideo(pixels, 0, pixelsCount, timeMs, width, height);
			}
		}
	}
	
	public boolean recordAudio(byte bytes[], int offset, int length) {
		synchronized(lock) {
			if(recording == false) {
				return false;
			}
			
			return mediaWrapper.addPcmAudio(bytes, offset, length);
		}
	}
	
	// In audio-only mode, keeps writing the static image about once a second while recording
	private Runnable imageWriter = new Runnable() {
		@Override
		public void run() {
			// Each pass writes one frame, then sleeps in 20 steps of 50 ms (about 1 s). It checks
			// recording between steps, so a stop ends the thread within about 50 ms.
			while (recording) {
				recordVideo(false, pixels, pixels.length, null, 0, width, height);
				for(int i=0; recording && i<20; ++i) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			LogUtils.println("VideoRecorder writer static image thread exit");
		}
	};

}
