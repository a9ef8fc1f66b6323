/*
 * Runs one video session with a device. startVideo records the device, registers the instance in a
 * static map by device id, and sets up the media connection on the main handler. Incoming packets
 * go through processP2PData or processServerRelayData, which check headers, decrypt when flagged,
 * split the payload into length-prefixed frames and pass each one to handleVideoData. The first
 * valid frame creates the decoder and a render thread. Decoded frames come back through
 * decodedVideoDataUpdated into a shared queue, which the render thread drains to the ImageListener
 * at a paced rate. stopVideo tears everything down on the main handler.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.renriza.im.ConnectionManager;
import com.renriza.im.MediaConnectionManager;
import com.renriza.im.Seedonkp2pWrapper;
import com.renriza.im.VideoBitRateListener;
import com.renriza.im.VideoBitRateManager;
import com.renriza.im.VideoDecoder;
import com.renriza.im.VideoDecoderListener;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class VideoConnectionManager extends MediaConnectionManager implements VideoBitRateListener, VideoDecoderListener
{
	public interface OnVideoStartFinishedListener
	{
		void onVideoStartSucceeded();
		void onVideoStartFailed();
	}
	
	public interface OnDataReceivedListener
	{
		void onValidDataReceived(Object data);
		void onInvalidDataReceived(Object data);
	}
	
	/**
	 * Shared by all instances and holds one entry per device id, so a later startVideo for the
	 * same id overwrites the earlier entry. Hashtable synchronizes single calls, and stopVideo
	 * locks the table so its check and its remove happen together.
	 */
	private static final Hashtable<String, VideoConnectionManager> instancesByDeviceId = new Hashtable<String, VideoConnectionManager>();
	
	private OnVideoStartFinishedListener videoStartListener;
	private ImageListener imageListener;
	private Timer timeoutTimer;
	private boolean firstFrameReceived;
	/**
	 * decodedVideoDataUpdated fills this queue and VideoRenderTask drains it in FIFO order by
	 * removing index 0; Vector synchronizes each individual call.
	 */
	private Vector<DecodedVideoFrameData> decodedFrameQueue;
	private VideoDecoder videoDecoder;
	/**
	 * Volatile because it is written on the frame-delivery and main-handler paths but read in the
	 * render thread's loop, whose exit depends on it.
	 */
	private volatile boolean videoRunning;
	private Thread renderThread;
	private VideoBitRateManager bitRateManager;
	private int videoWidth;
	private int videoHeight;
	/**
	 * vbrFps comes from the bit-rate manager, realFps is the measured rate and cameraFps comes
	 * from packet headers; the render task paces with the first of realFps, vbrFps and cameraFps
	 * that is at least 1.
	 */
	private double vbrFps;
	private double realFps;
	private double cameraFps;
	
	public int getCurrentVideoWidth()
	{
		return videoWidth;
	}
	
	public int getCurrentVideoHeight()
	{
		return videoHeight;
	}
	
	/**
	 * Returns the UNKNOWN value until the first frame creates the decoder, and again after
	 * stopVideo clears it.
	 */
	public int getCurrentVideoCodec()
	{
		int videoCodec = Device.Codec.UNKNOWN.getValue();
		
		if ((videoDecoder != null))
		{
			videoCodec = videoDecoder.getVideoCodec();
		}
		
		return videoCodec;
	}
	
	public VideoConnectionManager()
	{
		super(true);
		
		this.timeoutTimer = null;
		this.firstFrameReceived = false;
		this.imageListener = null;
		this.decodedFrameQueue = new Vector<DecodedVideoFrameData>();
		this.videoDecoder = null;
		this.videoRunning = false;
		this.renderThread = null;
		this.bitRateManager = null;
		this.videoWidth = 0;
		this.videoHeight = 0;
		vbrFps = 0;
		realFps = 0;
		cameraFps = 0;
	}
	
	public void startVideo(final Device device, final OnVideoStartFinishedListener listener, final ImageListener imageListener)
	{
		startVideo(device, MediaConnType.AUTO, listener, imageListener);
	}
	
	public void startVideo(final Device device, final MediaConnType mediaConnType, final OnVideoStartFinishedListener listener, final ImageListener imageListener)
	{
		// On invalid input no field is changed and the passed listeners are not stored;
		// handleConnResult reports failure using whatever device and listener are already set.
		if ((ConnectionManager.getInstance() == null) || (device == null) || (device.getDeviceId() == null) || (device.getDeviceId().length() == 0))
		{
			handleConnResult(mediaConnType, false);
		}
		else
		{	
			m_currentDevice = device;
			m_deviceAlias = device.getDeviceAlias();
			m_deviceId = device.getDeviceId();
			this.firstFrameReceived = false;
			this.imageListener = imageListener;
			this.videoStartListener = listener;
			
			// Registered before the connection is set up, so getVideoManagerByDeviceId finds this
			// instance as soon as startVideo returns.
			instancesByDeviceId.put(m_deviceId, this);
	
			Runnable r = new Runnable()
			{
				@Override
	            public void run()
	            {
					DeviceHardware productHw = device.getHardware();
					
					// Only for this hardware model: if the stored view state selects camera 1, a
					// new single-camera view state for camera 1 is pushed before connecting.
					if ("CFH-BVA10".equals(productHw.getModel()))
					{
						DeviceSettings deviceSettings = device.getSettings();
						CamSettings camSettings = deviceSettings.getCamSettings();
						ViewState viewState = camSettings.getViewState();
						
						if ((viewState != null) && (viewState.getCam() == 1))
						{
							viewState = new ViewState();
							viewState.setCam(1);
							viewState.setMode(ViewModes.ViewPortMode.SINGLE_CAM);
							
							DevicesManager.getInstance().updateViewState(m_deviceId, viewState, null);
						}
					}
					
					ActivityLogHelper.getInstance().setDeviceAlias(m_deviceAlias);
					ActivityLogHelper.getInstance().startVideoLog();
					setupMediaConnection(device, mediaConnType);
	            }
	        };
	        
            // Setup runs on the main handler, as does stopVideo's teardown, so a start and a stop
            // run in the order they were posted.
            mMainHandler.post(r);
		}
	}
	
	public void stopVideo()
	{
		Runnable r = new Runnable()
		{
			@Override
            public void run()
            {
				// Cleared first so the render loop exits and decodedVideoDataUpdated stops
				// queueing before the decoder is stopped.
				videoRunning = false;
				
				cancelVideoTimeout();
				stopConnectResponseTimer();
				stopCheckDataRecvTimer();
				
				closeMediaConnection();
				
				if (renderThread != null)
				{
					try
					{
						// join(0) waits with no time limit. The render thread sees videoRunning
						// false after at most one 50 ms sleep step plus any imageUpdated call in
						// progress.
						renderThread.join(0);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					renderThread = null;
				}
				
				if (videoDecoder != null)
				{
					videoDecoder.stop();
					videoDecoder = null;
				}
				
				if (bitRateManager != null)
				{
					bitRateManager.stopBitRateCalculationTimer();
					bitRateManager = null;
				}
				
				// This must run before m_deviceId is cleared below, because the id is the map key.
				// A newer manager may have registered under the same id since; its entry stays.
				synchronized (instancesByDeviceId) {
					if (instancesByDeviceId.get(m_deviceId) == VideoConnectionManager.this)
						instancesByDeviceId.remove(m_deviceId);
				}
	
				// With these cleared, handleVideoData ignores late packets and handleConnResult
				// takes its no-device branch.
				m_currentDevice = null;
				m_deviceAlias = "";
				m_deviceId = "";
				
				firstFrameReceived = false;
				imageListener = null;
				videoStartListener = null;
				
				if (ActivityLogHelper.getInstance().isVideoLogStarted())
				{
					ActivityLogHelper.getInstance().resetVideoLog();
				}
            }
        };
        
        mMainHandler.post(r);
	}
	
	/**
	 * Any exception thrown by the listener is swallowed.
	 */
	public void handleHasMic(String src, boolean hasMic)
	{
		try
		{
			if (imageListener != null)
			{
				imageListener.hasMicEnabled(src, hasMic);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Returns null when no manager is registered for the id, or after that manager's stopVideo has
	 * run.
	 */
	public static VideoConnectionManager getVideoManagerByDeviceId(String deviceId)
	{
		return instancesByDeviceId.get(deviceId);
	}

	public int getVideoTimeout()
	{
		// The value is in seconds; handleConnResult multiplies it by 1000 before scheduling.
		return ConnectionManager.getInstance().getVideoStreamingTimeout();
	}
	
	public void setVideoTimeout(int seonds)
	{
		ConnectionManager.getInstance().setVideoStreamingTimeout(seonds);
	}
	
	protected void handleConnType(int connType)
	{
		if (imageListener != null)
		{
			imageListener.videoConnTypeUpdated(connType);
		}
	}
	
	/**
	 * With no current device, only a log line and a video-log reset happen, and neither listener
	 * is called.
	 */
	protected void handleConnResult(MediaConnType mediaConnType, boolean isSuccessful)
	{
		if (m_currentDevice == null)
		{
			LogUtils.println("VideoConnectionManager: handleConnResult, m_currentDevice = null, success=" + isSuccessful);
			ActivityLogHelper.getInstance().resetVideoLog();
		}
		else
		{
			// Encryption counts as enabled whenever an AES key is set; here it only picks the log
			// description's suffix.
			boolean enableEncryption = !TextUtils.isEmpty(m_aesKey);
			
			String desc = "VSTN";
			
			// The description is a prefix chosen by connection type (other types keep the default)
			// plus " SC" or " FL". For example, P2P_TCP with a key that succeeds gives "VDTA SC".
			switch (mediaConnType)
			{
			    case RTP:
			        if (enableEncryption) desc = "VPR" + "A";
			        else desc = "VPR" + "N";
					break;
					
				case P2P_TCP:
					if (enableEncryption) desc = "VDT" + "A";
					else desc = "VDT" + "N";
					break;
					
				default:
					break;
			}
			
			if (isSuccessful) desc += " SC";
			else desc += " FL";
			
			Bundle bundle = new Bundle();
			bundle.putString("cn", desc);
			ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), bundle);
			
			// Only a failed SERVER_RELAY attempt flushes the video log; failures of other types
			// leave it buffered.
			if (!isSuccessful && (mediaConnType == MediaConnType.SERVER_RELAY))
			{
				ActivityLogHelper.getInstance().flushVideoLog();
			}
			
			if (isSuccessful)
			{
				stopConnectResponseTimer();
				startCheckDataRecvTimer();
				
				if (videoStartListener != null)
				{
					videoStartListener.onVideoStartSucceeded();
				}
				
				// With auto-adjust on, each successful result creates a new VideoBitRateManager.
				// Otherwise the listener gets the device's stored fps and quality once, each only
				// if set.
				if (m_currentDevice.getSettings().getCamSettings().isVideoAutoAdjustEnabled())
				{
					bitRateManager = new VideoBitRateManager(this, m_currentDevice);
					bitRateManager.setInitialValues(mediaConnType);
					// the first frame may already have come, and found no manager to tell
					if (firstFrameReceived)
					{
						bitRateManager.setCameraGenFPS((int)cameraFps);
						bitRateManager.startBitRateCalculationTimer();
					}
				}
				else
				{
					if (imageListener != null)
					{
						Double fps = m_currentDevice.getSettings().getCamSettings().getFps();
						
						if (fps != null)
						{
							imageListener.vbrFPSUpdated(fps);
						}
						
						Integer quality = m_currentDevice.getSettings().getCamSettings().getQuality();
						
						if (quality != null)
						{
							imageListener.vbrQualityUpdated(quality);
						}
					}
				}
				
				if (ConnectionManager.getInstance() != null)
				{
					int videoTimeout = ConnectionManager.getInstance().getVideoStreamingTimeout();
					
					if (videoTimeout > 0)
					{
						// Converts seconds to milliseconds, e.g. 60 becomes 60000 ms; zero or a
						// negative value schedules no timeout.
						startVideoTimeout(videoTimeout * 1000);
					}
				}
			}
			else
			{
				if (videoStartListener != null)
				{
					videoStartListener.onVideoStartFailed();
				}
			}
		}
	}
	
	/**
	 * Both packet parsers call this once per frame. Frames are dropped unless a device is set,
	 * m_connType is not -1 and src equals the device alias.
	 */
	public void handleVideoData(String src, int resolutionIndex, int videoFormat, long videoFrameSeqNo, boolean keyFrame, byte[] data, int offset, int len, int cameraFps)
	{
		if (m_currentDevice != null)
		{
			if ((m_connType != -1) && (src != null) && src.equals(m_deviceAlias))
			{
				if (cameraFps != this.cameraFps)
				{
					this.cameraFps = cameraFps;
					
					if (bitRateManager != null)
					{
						bitRateManager.setCameraGenFPS(cameraFps);
					}
				}
				
				// resolutionIndex selects an entry in the device's resolution list, and width and
				// height come from that entry, not from the packet. An index out of range drops
				// the frame, but only after cameraFps has already been updated.
				if ((resolutionIndex < 0) || (resolutionIndex >= m_currentDevice.getCapabilities().getCamCapabilities().getResolutionList().size()))
				{
					LogUtils.println("handleVideoData, invalid resolutionIndex=" + resolutionIndex);
					return;
				}
				
				int width = m_currentDevice.getCapabilities().getCamCapabilities().getResolutionList().get(resolutionIndex).getWidth();
				int height = m_currentDevice.getCapabilities().getCamCapabilities().getResolutionList().get(resolutionIndex).getHeight();
				
				// Decoder and render thread are created only on the first valid frame, and the
				// bit-rate timer starts then (or with the connection result, if that comes later).
				// They use that frame's size and format for the whole session.
				if (!firstFrameReceived)
				{
					firstFrameReceived = true;
					ActivityLogHelper.getInstance().setGotFirstFrame();
					
					videoSizeUpdated(width, height);
					
					decodedFrameQueue.clear();
					
					videoDecoder = new VideoDecoder(this, videoFormat, width, height);
					videoDecoder.start();
					videoRunning = true;
					
					renderThread = new Thread(new VideoRenderTask());
					renderThread.start();
					
					if (bitRateManager != null)
					{
						bitRateManager.startBitRateCalculationTimer();
					}
				}
				
				if (keyFrame && !ActivityLogHelper.getInstance().gotFirstKeyFrame())
				{
					ActivityLogHelper.getInstance().setGotFirstKeyFrame();
				}
				
				// Each frame goes to the decoder, then to bit-rate accounting, then to the
				// listener as encoded data. The VideoFrameData passed to the listener is built
				// from the same buffer, offset and length.
				if (videoDecoder != null)
				{
					videoDecoder.addVideoFrameData(data, offset, len, videoFormat, width, height, videoFrameSeqNo, keyFrame);
				}
				
				if (bitRateManager != null)
				{
					bitRateManager.updateReceivedDataSize(len, resolutionIndex);
				}
				
				if (imageListener != null)
				{
					VideoFrameData frame = new VideoFrameData(data, offset, len, videoFormat, width, height, videoFrameSeqNo, keyFrame);
					imageListener.encodedVideoDataUpdated(frame);
				}
			}
			else
			{
				LogUtils.println("handleVideoData, invalid data from:" + src + ", m_connType=" + m_connType);
			}
		}
	}
	
	/**
	 * Besides notifying the listener, the stored vbrFps feeds the render task's pacing.
	 */
	public void handleNewVideoFPS(double fps)
	{
		vbrFps = fps;
		
		if (imageListener != null)
		{
			imageListener.vbrFPSUpdated(fps);
		}
	}
	
	public void handleNewVideoQuality(int quality)
	{
		if (imageListener != null)
		{
			imageListener.vbrQualityUpdated(quality);
		}
	}
	
	/**
	 * Stored as realFps, which takes priority over the other rates in the render task's pacing.
	 */
	public void handleRealVideoFPS(double fps)
	{
		LogUtils.println("handleRealVideoFPS:recvFps=" + fps +", cameraFps=" + cameraFps);
		realFps = fps;
		
		if (imageListener != null)
		{
			imageListener.vbrRealFPSChanged(fps, cameraFps);
		}
	}

	/**
	 * Frames are dropped unless videoRunning is set, that is before the first frame and after
	 * stopVideo.
	 */
	public void decodedVideoDataUpdated(DecodedVideoFrameData frame)
	{
		if (videoRunning)
		{
			decodedFrameQueue.add(frame);
		}
	}
	
	public void videoSizeUpdated(int width, int height)
	{
		videoWidth = width;
		videoHeight = height;
		
		if (imageListener != null)
		{
			imageListener.videoSizeUpdated(width, height);
		}
	}
	
	/**
	 * Replaces any pending timeout. When it fires on the Timer's thread, it stops the device's
	 * audio manager, then requests stopVideo, then calls the listener's timeout. Any exception
	 * while stopping audio is caught, including one from an audio manager not being returned.
	 */
	private void startVideoTimeout(int timeout)
	{
		cancelVideoTimeout();

		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					AudioConnectionManager audioConnManager = AudioConnectionManager.getAudioConnectionManagerByDeviceId(m_deviceId);
					audioConnManager.stopAudio();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					stopVideo();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (imageListener != null)
				{
					imageListener.timeout();
				}
			}
		};

		timeoutTimer = new Timer();
		timeoutTimer.schedule(timerTask, timeout);
	}

	private void cancelVideoTimeout()
	{
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	/**
	 * Packet layout: two fixed header bytes, then a 4-byte little-endian length that counts 4 info
	 * bytes plus the payload, then isI, camera sequence, fps, frame type, then the payload. For
	 * example, a 110-byte packet must declare 104, leaving 100 payload bytes.
	 */
	protected void processP2PData(byte[] data, long seqNo)
	{
        int totalLen = data.length;
		if (totalLen < 6)
		{
			LogUtils.println("Video processP2PData: imcomplete packet, size=" + totalLen);
		}
		else
		{
			int idx = 0;
			byte cmdType = data[idx++];
			byte dataContentType = data[idx++];

			if ((cmdType != 0x77) || (dataContentType != 0x31))
			{
				LogUtils.println("Video processP2PData: invalid packet header, cmd=" + cmdType + ", AID=" + dataContentType);
			}
			else
			{
				int dataLen = (data[idx++] & 0xFF) << 0;
				dataLen += (data[idx++] & 0xFF) << 8;
				dataLen += (data[idx++] & 0xFF) << 16;
				dataLen += (data[idx++] & 0xFF) << 24;
				
				if ((dataLen < 4) || (dataLen + 6 != totalLen))
				{
					LogUtils.println("Video processP2PData: invalid dataLen=" + dataLen + ", totalLen=" + totalLen);
				}
				else
				{
					byte isI = data[idx++];
					byte cameraSeqNo = data[idx++];
					byte cameraCurFps = data[idx++];
					byte frameType = data[idx++];
					boolean keyFrame = (frameType & 0x01) == 0x01;
					// The top 3 bits of isI hold the codec id and the low 5 bits the video format;
					// for example 0x25 gives codecId 1 and format 5.
					byte codecId = (byte)((isI & 0xE0) >> 5);
					int videoFormat = isI & 0x1F;
					dataLen -= 4;
					
					if (dataLen > 0)
					{
						// The buffer is at least 524288 bytes so decrypted output has room; a
						// larger payload uses its own size.
						byte[] combinedBuffer = new byte[Math.max(524288, dataLen)];
						
						if (codecId == 1) // Encrypted
						{
							byte[] encPacketBuf = new byte[dataLen];
							System.arraycopy(data, idx, encPacketBuf, 0, dataLen);
							idx += dataLen;
							
							if (TextUtils.isEmpty(m_aesKey))
							{
								dataLen = 0;
							}
							else
							{
								byte[] keyBuf = m_aesKey.getBytes();
								// The return value replaces dataLen and is used as the output
								// length, with zero or less treated as failure. An empty key also
								// sets dataLen to 0, so the packet is dropped.
								dataLen = Seedonkp2pWrapper.AESDec(keyBuf, 16, encPacketBuf, dataLen, combinedBuffer, combinedBuffer.length);
							}
							
							if (dataLen <= 0)
							{
								LogUtils.println("Video processP2PData: AESDec failed, ret=" + dataLen);
								return;
							}
						}
						else
						{
							System.arraycopy(data, idx, combinedBuffer, 0, dataLen);
							idx += dataLen;
						}
						
						// The payload is a sequence of 4-byte little-endian lengths, each followed
						// by a frame. For example, with dataLen 20, a length of 8 covers bytes
						// 4–11 and the next length at 12–15 covers bytes 16–19. A bad length stops
						// the loop, but frames already passed on stay delivered.
						int videoIdx = 0;
						
						while (videoIdx + 4 <= dataLen)
						{
							int frameLen = combinedBuffer[videoIdx++] & 0xFF;
							frameLen += (combinedBuffer[videoIdx++] & 0xFF) << 8;
							frameLen += (combinedBuffer[videoIdx++] & 0xFF) << 16;
							frameLen += (combinedBuffer[videoIdx++] & 0xFF) << 24;
							
							if ((frameLen <= 0) || (frameLen > dataLen - videoIdx))
							{
								LogUtils.println("Video processP2PData: invalid video frameLen=" + frameLen + ", totalLen=" + dataLen);
								break;
							}
							
							// An H264 or MPEG4 frame not flagged as key is promoted when its byte
							// at offset 4 equals 0x67. keyFrame is never reset, so it stays true
							// for the packet's later frames.
							boolean needToCheckKeyFrame = !keyFrame &&
														  ((videoFormat == Device.Codec.H264.getValue()) || (videoFormat == Device.Codec.MPEG4.getValue()));
							
							if (needToCheckKeyFrame)
							{
								if ((frameLen > 4) && (combinedBuffer[videoIdx + 4] == (byte)0x67))
								{
									keyFrame = true;
								}
							}
							
							// m_peerId is used as the source, and cameraSeqNo is passed as the
							// resolution index. Because it is a signed byte, values above 127
							// arrive negative and handleVideoData rejects them.
							handleVideoData(m_peerId, cameraSeqNo, videoFormat, seqNo, keyFrame, combinedBuffer, videoIdx, frameLen, cameraCurFps);
							
							videoIdx += frameLen;
						}
					}
					else
					{
						LogUtils.println("Video processP2PData: invalid combinedBuffer size=" + dataLen);
					}
				}
			}
		} 
	}

	/**
	 * Relay layout: a command byte, an unchecked content byte, a big-endian source-id length, the
	 * id bytes, then a big-endian data length measured from the 4 info bytes to the end of the
	 * packet. Frames follow, with little-endian lengths. Nothing is decrypted, and every frame is
	 * passed on as a key frame.
	 */
	protected void processServerRelayData(byte[] data, long seqNo)
	{
		int totalLen = data.length;
		if (totalLen < 6)
		{
			LogUtils.println("Video processServerRelayData: imcomplete packet, size=" + totalLen);
		}
		else
		{
			int idx = 0;
			byte cmdType = data[idx++];
			byte dataContentType = data[idx++];

			if (cmdType != 0x05)
			{
				LogUtils.println("Video processServerRelayData: invalid packet header, cmd=" + cmdType);
			}
			else
			{
				int srcIdLen = (data[idx++] & 0xFF) << 24;
				srcIdLen += (data[idx++] & 0xFF) << 16;
				srcIdLen += (data[idx++] & 0xFF) << 8;
				srcIdLen += (data[idx++] & 0xFF) << 0;

				// Makes sure the id bytes and the 4-byte data length that follows both fit inside
				// the packet.
				if ((srcIdLen < 0) || (srcIdLen > totalLen - idx - 4))
				{
					LogUtils.println("Video processServerRelayData: invalid srcIdLen=" + srcIdLen, ", totalLen=" + totalLen);
				}
				else
				{
					// Decodes the id with the platform default charset.
					String srcId = new String(data, idx, srcIdLen);
					idx += srcIdLen;

					int dataLen = (data[idx++] & 0xFF) << 24;
					dataLen += (data[idx++] & 0xFF) << 16;
					dataLen += (data[idx++] & 0xFF) << 8;
					dataLen += (data[idx++] & 0xFF) << 0;

					if ((dataLen < 4) || (idx + dataLen != totalLen))
					{
						LogUtils.println("Video processServerRelayData: invalid dataLen=" + dataLen + ", totalLen=" + totalLen);
					}
					else
					{
						byte isI = data[idx++];
						byte cameraSeqNo = data[idx++];
						byte cameraCurFps = data[idx++];
						idx++; // frame type byte, not used for relayed data
						byte codecId = (byte)((isI & 0xE0) >> 5);
						int videoFormat = isI & 0x1F;
						
						while (idx + 4 <= totalLen)
						{
							int frameLen = data[idx++] & 0xFF;
							frameLen += (data[idx++] & 0xFF) << 8;
							frameLen += (data[idx++] & 0xFF) << 16;
							frameLen += (data[idx++] & 0xFF) << 24;
							
							if ((frameLen <= 0) || (frameLen > totalLen - idx))
							{
								LogUtils.println("Video processServerRelayData: invalid video frameLen=" + frameLen + ", totalLen=" + totalLen);
								break;
							}
							
							handleVideoData(srcId, cameraSeqNo, videoFormat, seqNo, true, data, idx, frameLen, cameraCurFps);
							
							idx += frameLen;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passes the idle time in milliseconds straight to the listener.
	 */
	protected void OnCheckDataReceiveTimeout(long msIdle)
	{
		if (imageListener != null)
		{
			imageListener.notReceivingForTooLong(msIdle);
		}
	}
	
	/**
	 * Shows at most one queued frame per pass, then sleeps so that passes follow the chosen frame
	 * rate.
	 */
	private class VideoRenderTask implements Runnable
	{
		public void run()
		{
			LogUtils.println("video render thread start---");
			
			while (videoRunning)
			{
				long frameStartTime = System.currentTimeMillis();
				int bufferQueueSize = decodedFrameQueue.size();
				
				if (bufferQueueSize > 0)
				{
					DecodedVideoFrameData frame = decodedFrameQueue.remove(0);
					
					if (imageListener != null)
					{
						int width = frame.getWidth();
						int height = frame.getHeight();
						int videoFormat = frame.getMediaFormat();
						int seqNo = frame.getRawDataSize();
						
						if (frame.isYuv())
						{
							byte[] yuvData = frame.getYuvVideoFrameData();
							imageListener.imageUpdated(null, 0, yuvData, yuvData.length, width, height, 3, videoFormat, seqNo);
						}
						else
						{
							int[] bgraData = frame.getBgraVideoFrameData();
							imageListener.imageUpdated(bgraData, bgraData.length, null, 0, width, height, 1, videoFormat, seqNo);
						}
					}
				}
				
				// Example: realFps 0 and vbrFps 15 give 15; with 5 frames queued, frameDelay is
				// 1000/20 = 50 ms.
				int renderFps = 1;
				
				if (realFps >= 1)
					renderFps = (int)realFps;
				else if (vbrFps >= 1)
					renderFps = (int)vbrFps;
				else if (cameraFps >= 1)
					renderFps = (int)cameraFps;
				
				// Queued frames shorten the delay so the renderer catches up
				long frameDelay = (long)(1000.0 / (renderFps + bufferQueueSize));
				long processTime = System.currentTimeMillis() - frameStartTime;
				processTime = processTime < 0 ? 0 : processTime;
				long sleepTime = frameDelay - processTime;
				
				if (sleepTime > 0)
				{
					// A remaining delay of 50 ms or less is not slept, so the loop moves straight
					// to the next pass.
					if (sleepTime > 50)
					{
						try
						{
							// Sleep in 50 ms steps so a stop request ends the thread quickly
							long actualSleeTime = 0;
							
							while (actualSleeTime + 50 <= sleepTime && videoRunning)
							{
								long count = 50;
								Thread.sleep(count);
								actualSleeTime += count;
							}
							
							if (videoRunning)
							{
								// Sleeps off the remainder; for example, a sleepTime of 130 gives
								// two 50 ms steps and then 30 ms.
								Thread.sleep(sleepTime - actualSleeTime);
							}
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}	
					}
				}
			}
			
			// Frames still queued when the loop ends are discarded.
			decodedFrameQueue.clear();
			
			LogUtils.println("video render thread exit---");
		}
	}
}
