/*
 * Decodes queued video frames on a dedicated worker thread and hands each result to a listener.
 * addVideoFrameData appends frames to a shared queue and wakes the worker through queueLock. The
 * worker takes frames in arrival order and rebuilds the native decoder whenever format or
 * dimensions change. It decodes H.264 and MPEG-4 into a YUV buffer and MJPEG into an ARGB buffer
 * through BitmapFactory. Frames are accepted only between start and stop; stop clears running,
 * wakes the worker and waits while it empties the queue and destroys the decoder.
 */
package com.renriza.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.renriza.mobilesdk.ActivityLogHelper;
import com.renriza.mobilesdk.DecodedVideoFrameData;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.VideoFrameData;

import java.util.Vector;

public class VideoDecoder {
	
	/**
	 * Stays null when no app context exists at construction, so decoded frames are then never
	 * delivered.
	 */
	private VideoDecoderListener listener = null;
	private boolean running = false;
	
	/**
	 * Advances only when a frame is accepted, and is used to detect gaps in the frame sequence.
	 */
	private long lastFrameIndex = 0;
	/**
	 * The constructor seeds format and size, so a first frame that matches them does not trigger
	 * videoSizeUpdated.
	 */
	private int videoFormat;
	private int videoWidth;
	private int videoHeight;
	private Vector<VideoFrameData> frameQueue = new Vector<VideoFrameData>(); 
	
	private MediaWrapper mediaWrapper = null;
	/**
	 * Reused across frames and reallocated only when the pixel count changes.
	 */
	private int[] argbBuffer = null;
	private byte[] yuvBuffer = null;
	private Object queueLock = new Object();
	private Thread decodeThread = null;
	
	private Runnable decodeRunnable = new Runnable() {
		@Override
		public void run() {
			while (running) {
				if (frameQueue.size() <= 0) {
					synchronized(queueLock) {
						try {
							// Rechecked under the lock because a frame or stop may arrive after
							// the unlocked size check; notify is also sent under this lock, so the
							// wakeup cannot be lost.
							if (running && frameQueue.size() <= 0)
								queueLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (!running)
					break;
				// The queue can still be empty after waking, for example after an interrupt, in
				// which case the loop simply waits again.
				if (frameQueue.size() > 0) {
					VideoFrameData frameData = frameQueue.remove(0);
					
					int videoFormat = frameData.getVideoFormat();
					int videoWidth = frameData.getWidth();
					int videoHeight = frameData.getHeight();
					
					if (VideoDecoder.this.videoFormat != videoFormat
							|| VideoDecoder.this.videoWidth != videoWidth
							|| VideoDecoder.this.videoHeight != videoHeight) {
						VideoDecoder.this.videoFormat = videoFormat;
						VideoDecoder.this.videoWidth = videoWidth;
						VideoDecoder.this.videoHeight = videoHeight;
						
						if (listener != null) {
							listener.videoSizeUpdated(videoWidth, videoHeight);
						}

						// Destroying the decoder here forces the null check below to rebuild it
						// with the new format and dimensions.
						if (mediaWrapper != null) {
							mediaWrapper.Destroy();
							mediaWrapper = null;
						}
					}
					
					if (mediaWrapper == null) {
						// On failure the frame is skipped and the decoder stays null, so the next
						// frame tries initialization again.
						if (!initDecoder(videoFormat, videoWidth, videoHeight)) {
							LogUtils.println("Re-Initialize video decoder failed");
							continue;
						}
					}
					
					// For 640x480 this is 307200 pixels, the int length of the ARGB buffer.
					int pixelCount = videoWidth * videoHeight;

					if (argbBuffer != null && argbBuffer.length != pixelCount) { // validate Argb buffer length
						argbBuffer = null;
					}
					
					if (argbBuffer == null) {
						argbBuffer = new int[pixelCount];
					}

					int decodeResult = 0;
					boolean outYuv = true;
					int frameDataSize = frameData.getDataSize();
					boolean isKeyFrame = frameData.isKeyFrame();
					int[] outDimension = new int[2];
					if (videoFormat == Device.Codec.H264.getValue() || videoFormat == Device.Codec.MPEG4.getValue()) {
						// Planar 4:2:0 needs 1.5 bytes per pixel: 640*480*3/2 = 460800 bytes.
						int yuvSize = videoWidth * videoHeight * 3 / 2;
						if (yuvBuffer != null && yuvBuffer.length != yuvSize) {
							yuvBuffer = null;
						}
						if (yuvBuffer == null) {
							yuvBuffer = new byte[yuvSize];
						}
						decodeResult = mediaWrapper.decodeVideoOutYUV(frameData.getVideoFrameData(), 0, frameDataSize, 
								yuvBuffer, 0, yuvBuffer.length, outDimension);
					} else if (videoFormat == Device.Codec.MJPEG.getValue()) {
						outYuv = false;
						Bitmap bitmap = decodeJpegFrame(frameData.getVideoFrameData(), 0, frameDataSize);
						if (bitmap != null) {
							// For MJPEG the result is only a success marker (4 bytes per ARGB
							// pixel); the frame handed on below carries pixelCount instead.
							decodeResult = pixelCount * 4;
							bitmap.getPixels(argbBuffer, 0, videoWidth, 0, 0, videoWidth, videoHeight);
							outDimension[0] = videoWidth;
							outDimension[1] = videoHeight;
						} else {
							LogUtils.println("Decode mjpeg failed");
						}
					}
					
					if (decodeResult > 0 && listener != null) {
						// A successfully decoded key frame while the video log is active discards
						// the log in progress.
						if (ActivityLogHelper.getInstance().isVideoLogStarted() && isKeyFrame) {
							ActivityLogHelper.getInstance().resetVideoLog();
						}
						DecodedVideoFrameData decodedVideoFrameData = null;
						if (outYuv) {
							decodedVideoFrameData = new DecodedVideoFrameData(yuvBuffer, decodeResult, 
									outDimension[0], outDimension[1], videoFormat, frameDataSize, isKeyFrame);
						} else {
							decodedVideoFrameData = new DecodedVideoFrameData(argbBuffer, pixelCount, 
									outDimension[0], outDimension[1], videoFormat, frameDataSize, isKeyFrame);
						}
						listener.decodedVideoDataUpdated(decodedVideoFrameData);
					} else {
						// A key frame that produced no output while logging is active is recorded
						// as a decode failure, and the log is posted.
						if (ActivityLogHelper.getInstance().isVideoLogStarted() && isKeyFrame) {
							// since no video data is decoded from this key-frame, put this log in
							Bundle bundle = new Bundle();
							bundle.putString("cn", ActivityLogHelper.getInstance().getLastVideoConnectionType() + " DF");
							ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
							ActivityLogHelper.getInstance().flushVideoLog();
						}
					}
				}
			}
			
			// Runs on the worker after the loop exits, so pending frames and the native decoder
			// are released on the same thread that used them.
			frameQueue.clear();
			
			if (mediaWrapper != null) {
				mediaWrapper.Destroy();
				mediaWrapper = null;
			}
				
			LogUtils.println("VideoDecoder decode video thread exit");
		}
	};
	
	public VideoDecoder(VideoDecoderListener listener, int videoCodec, int videoWidth, int videoHeight) {
		if (SdkConfig.getAppContext() != null) {
			this.listener = listener;
			this.videoFormat = videoCodec;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			initDecoder(videoCodec, videoWidth, videoHeight);
		}		
	}

	/**
	 * Creates a fresh decoder and initializes it for the given size. A codec decoder is opened
	 * only for H.264 or MPEG-4; for other codecs only the codec value is recorded. On any failure
	 * the decoder is destroyed and left null, and false is returned.
	 */
	private boolean initDecoder(int videoCodec, int videoWidth, int videoHeight) {	
		if (mediaWrapper != null) {
			mediaWrapper.Destroy();
			mediaWrapper = null;
		}
		
		boolean result = false;
		
		mediaWrapper = new MediaWrapper(1);
		result = mediaWrapper.InitFfmpegVideo(videoWidth, videoHeight);
		if (result) {
			if (videoCodec == Device.Codec.H264.getValue() || videoCodec == Device.Codec.MPEG4.getValue()) {
				result = mediaWrapper.OpenVideoDecoder(videoCodec);
			} else {
				mediaWrapper.setVideoCodec(videoCodec);
			}
		}
		
		if (!result) {
			mediaWrapper.Destroy();
			mediaWrapper = null;
			LogUtils.println("Initialize video decoder failed");
		}
		return result;	
	}
	
	// Looks for the JPEG start-of-image marker, then requires the end-of-image marker at the end of the frame
	private Bitmap decodeJpegFrame(byte[] data, int offset, int size) {
		// Scans byte pairs for the FF D8 start marker; a frame shorter than two bytes never enters
		// the loop and yields null. Once the marker is found, the last two bytes must be FF D9,
		// and the whole range from offset, not from the marker, is decoded.
		int pos = offset + 1;
		while(pos - offset < size) {
	        int i0 = data[pos-1] & 0x00FF;
	        int i1 = data[pos  ] & 0x00FF;

	        if ((i0 == 0x00FF) && (i1 == 0x00D8)) {
	        	int e0 = data[offset + size - 2] & 0x00FF;
	        	int e1 = data[offset + size - 1] & 0x00FF;

	        	if ((e0 != 0x00FF) || (e1 != 0x00D9)) {
	        		return null; //bad frame
	        	}

	        	return BitmapFactory.decodeByteArray(data, offset, size);
	        }

	        pos++;
	    }
		
		return null;
	}

	public void addVideoFrameData(byte[] frameData, int offset, int frameSize, 
							      int videoFormat, int videoWidth, int videoHeight,
								  long frameIndex, boolean isKeyframe) {
		
		if (running) {
	
			// Index 0, the next index in sequence and any key frame are accepted. With
			// lastFrameIndex 10, a non-key frame 12 is dropped, and because lastFrameIndex stays
			// 10, frame 13 is dropped too until a key frame arrives.
			if (frameIndex != 0 && frameIndex != lastFrameIndex + 1 && !isKeyframe) {
				LogUtils.println("needToDrop: drop non-key frame:" + frameIndex + ", frame lost, lastFrameIndex=" + lastFrameIndex);
			} else {
				lastFrameIndex = frameIndex;
				VideoFrameData data = new VideoFrameData(frameData, offset, frameSize, 
														 videoFormat, videoWidth, videoHeight,
														 frameIndex, isKeyframe);
				// The frame is queued before the notify, so the woken worker finds it.
				frameQueue.add(data);
				synchronized(queueLock) {
					queueLock.notify();
				}
			}
		}
	}
	
	public void start() {
		// Repeated calls while running are ignored, and frames added before start are discarded by
		// addVideoFrameData.
		if (!running) {
			running = true;
			decodeThread = new Thread(decodeRunnable, "DecodeVideoThread");
			decodeThread.start();
		}
	}
	
	public void stop() {
		running = false;
		synchronized(queueLock) {
			queueLock.notify();
		}
		if (decodeThread != null) {
			try {
				// A zero timeout waits without limit for the worker to finish its current frame
				// and its cleanup.
				decodeThread.join(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			decodeThread = null;
		}
	}
	
	/**
	 * Returns UNKNOWN whenever no decoder exists, such as after a failed initialization or after
	 * stop.
	 */
	public int getVideoCodec() 
	{
		if (mediaWrapper != null)
		{
			return mediaWrapper.getVideoCodec();
		}
		
		return Device.Codec.UNKNOWN.getValue();
	} 

}
