/*
 * Counts incoming video bytes and packets, and on a fixed-rate timer turns them into a measured
 * frame rate and bit-rate figures. When those figures stray from what the current camera settings
 * should produce, it sends new quality, frame rate or resolution values to the device.
 * setInitialValues must run first, because it loads the connection type and the device's current
 * camera settings, which the timer task and the search methods read. updateReceivedDataSize and
 * the timer task share the byte and packet counters under one lock. On every second or third tick
 * the task calls a per-model adjust method, and each adjusting path ends in applyCameraSettings.
 */
package com.renriza.im;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Resolution;
import com.renriza.util.MyStaticObject;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:
 * After starting media connection, this class will record received data size and packet count, and calculate bit rate every 5 seconds.
 * Also it will calculate the FPS and Quality camera settings which is synchronized with what received from camera.
 */
public class VideoBitRateManager {
	// CameraSetting
	private int maxFps720P = 20;
	/**
	 * Both frame-rate caps are replaced in the constructor by values from MyStaticObject. A
	 * maxFps720P below 12 makes the initial-settings methods pick a 640-wide resolution instead of
	 * 1280.
	 */
	private int maxVgaFps = 30;
	
	/**
	 * The current camera setting, loaded in setInitialValues and replaced by the clamped values in
	 * applyCameraSettings. The adjust methods use quality as an index into their bit-rate maps.
	 */
	private double fps = 0;
	private int quality = 0;
	
	private Resolution resolution;
	/**
	 * width picks the branch in both search methods: exactly 1280 or 640 matter there.
	 */
	private int width;
	private int height;

	private MediaConnectionManager.MediaConnType connectionType;
	private VideoBitRateListener listener;

	/**
	 * Outputs of the search methods. A value of 0 leaves that setting unchanged, because
	 * applyCameraSettings only applies positive values.
	 */
	private double adjustedFps = 0;
	private int adjustedQuality = 0;
	
	/**
	 * realFps is the packet count of the last 5-second tick divided by 5. cameraGenFps comes from
	 * setCameraGenFPS, and the two are compared to get fpsJitter.
	 */
	private double realFps;
	private double cameraGenFps;
	private Device device;
	
	/**
	 * adjustBitRate averages the per-tick figure over the whole check window. receivedBitRate
	 * holds only the last tick and is just logged.
	 */
	private double adjustBitRate;
	private double receivedBitRate;

	/**
	 * Guards receivedBytes and receivedPacketCount between callers of updateReceivedDataSize and
	 * the timer thread.
	 */
	private Object lock = new Object();
	private long receivedBytes = 0;
	private long receivedPacketCount = 0;
	private long accumulatedBytes = 0;
	private int tickCount = 0;
	private Timer timer = null;
	
	public VideoBitRateManager(VideoBitRateListener listener, Device device) {
		this.listener = listener;
		this.device = device;
		this.maxFps720P = MyStaticObject.getMax720PFPS();
		this.maxVgaFps = MyStaticObject.getMaxVGAFPS(); 

	}

	/**
	 * Each part is applied only when it is set: quality above 0, frame rate above 0, resolution
	 * non-null. Values are clamped to the device's range. For example, qty 7 with a maximum of 5
	 * becomes 5, and a frame rate of 12.0 is written as FPS=12 while 12.5 is written as FPS=12.5.
	 */
	private void applyCameraSettings(int qty, double cameraFps, Resolution resolution) {
		int maxQuality = device.getCapabilities().getCamCapabilities().getQualityMax();
		int minQuality = device.getCapabilities().getCamCapabilities().getQualityMin();
		double maxFps = device.getCapabilities().getCamCapabilities().getFpsMax();
		double minFps = device.getCapabilities().getCamCapabilities().getFpsMin();

		String cmd = "";
		if (qty > 0) {
			quality = qty > maxQuality ? maxQuality : qty;
			quality = quality < minQuality ? minQuality : quality;

			if (listener != null) {
				listener.handleNewVideoQuality(quality);
			}

			if (cmd.length() == 0) {
				cmd += String.format(Locale.US, "QTY=%d", quality);
			} else {
				cmd += String.format(Locale.US, "+QTY=%d", quality);
			}
		}
		if (cameraFps > 0) {
			fps = cameraFps > maxFps ? maxFps : cameraFps;
			fps = fps < minFps ? minFps : fps;

			if (listener != null) {
				listener.handleNewVideoFPS(fps);
			}
			// A "+" separator is added only when an earlier part is already in the command.
			if (cmd.length() == 0) {
				cmd += "FPS=";
			} else {
				cmd += "+FPS=";
			}
			if (CameraInfoUtils.isZeroAfterDecimal(fps)) {
				cmd += String.format(Locale.US, "%.0f", fps);
			} else {
				cmd += String.format(Locale.US, "%.1f", fps);
			}
		}
		
		if (resolution != null) {
			this.resolution = resolution;
			this.width = resolution.getWidth();
			this.height = resolution.getHeight();
			// SIZE carries the resolution's position in the capability list, not its width or
			// height.
			int resolutionPos = device.getCapabilities().getCamCapabilities().getResolutionPosition(resolution);

			if (cmd.length() == 0) {
				cmd += String.format("SIZE=%s", resolutionPos);
			} else {
				cmd += String.format("+SIZE=%s", resolutionPos);
			}
		}
		
		// When nothing was set, nothing is sent. Otherwise all parts go to ContactManager in a
		// single command ending in SAVE=0.
		if (cmd.length() > 0) {
			cmd += "+SAVE=0";
			
			LogUtils.println("Auto adjust change camera setting:" + cmd);
			ContactManager.getInstance().modifyDevice(device.getDeviceAlias(), cmd);
		}
	}

	
	/**
	 * Must run before startBitRateCalculationTimer, since the tick logic depends on
	 * connectionType, fps, quality and width.
	 */
	public void setInitialValues(MediaConnectionManager.MediaConnType connectionType) {
		this.connectionType = connectionType;
		this.fps = device.getSettings().getCamSettings().getFps();
		this.quality = device.getSettings().getCamSettings().getQuality();
		String resId = device.getSettings().getCamSettings().getResolutionId();
		this.resolution = device.getCapabilities().getCamCapabilities().getResolutionById(resId);
		if (this.resolution != null) {
			this.width = resolution.getWidth();
			this.height = resolution.getHeight();
		}

		// With auto-adjust off, the loaded values are only reported to the listener and no command
		// is sent.
		boolean autoAdjust = device.getSettings().getCamSettings().isVideoAutoAdjustEnabled();
		if(autoAdjust) {
			String modelName = device.getModelName();
			// The first model keeps its current values. Models not listed here get
			// applyDefaultSettings.
			if (modelName.equals("Imogen-I")) {
				notifyCurrentValues();
			}
			else if (modelName.equals("Imogen-II")) {
				applyImogenIISettings();
			}
			else if (modelName.equals("Imogen-A5")
					|| modelName.equals("Imogen-A51")) {
				applyImogenA5Settings();
			}
			else if (modelName.equals("Imogen-X860-I")) {
				applyImogenX860Settings();
			}
			else if (modelName.equals("Imogen-AIT8328-I")
					|| modelName.equals("Imogen-AIT8328-III")) {
				applyImogenAIT8328Settings();
			}
			else {
				applyDefaultSettings();
			}
		}
		else {
			if (listener != null) {
				listener.handleNewVideoFPS(fps);
				listener.handleNewVideoQuality(quality);
			}
		}
	}
	
	private void notifyCurrentValues() {
		if (listener != null) {
			listener.handleNewVideoFPS(fps);
			listener.handleNewVideoQuality(quality);
		}
	}
	
	/**
	 * Example: with maxFps720P 20 and SERVER_RELAY, this picks the 1280-wide resolution, quality 1
	 * and 12 fps. With RTP it picks quality 3 and 20 fps.
	 */
	private void applyDefaultSettings() {
		int qty;
		double frameRate;
		Resolution size;
		if (maxFps720P < 12) {
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
			qty = 3;
			frameRate = 15;
		}
		else {
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
			if (connectionType == MediaConnectionManager.MediaConnType.RTP) {
				qty = 3;
				frameRate = 20;
			}
			else if (connectionType == MediaConnectionManager.MediaConnType.SERVER_RELAY) {
				qty = 1;
				frameRate = 12;
			}
			else {
				qty = 2;
				frameRate = 12;
			}
		}

		applyCameraSettings(qty, frameRate, size);
	}
	
	/**
	 * Uses the 320-wide resolution at quality 5 whatever the frame-rate caps are, with 20 fps on
	 * RTP and 15 fps otherwise.
	 */
	private void applyImogenIISettings() {
		int qty;
		double frameRate;
		Resolution size;
		size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(320);
		qty = 5;
		frameRate = connectionType == MediaConnectionManager.MediaConnType.RTP ? 20 : 15; 
		applyCameraSettings(qty, frameRate, size);
	}
	
	private void applyImogenA5Settings() {
		int qty;
		double frameRate;
		Resolution size;
		if (maxFps720P < 12) {
			qty = 3;
			frameRate = 15;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			qty = 3;
			frameRate = connectionType == MediaConnectionManager.MediaConnType.RTP ? 20 : 15;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		applyCameraSettings(qty, frameRate, size);
	}
	
	/**
	 * Same choice as applyImogenAIT8328Settings: 640 wide at quality 5 and 20 fps under a low 720p
	 * cap, otherwise 1280 wide at quality 3.
	 */
	private void applyImogenX860Settings() {
		int qty;
		double frameRate;
		Resolution size;
		if (maxFps720P < 12) {
			qty = 5;
			frameRate = 20;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			qty = 3;
			frameRate = connectionType == MediaConnectionManager.MediaConnType.RTP ? 20 : 15;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		applyCameraSettings(qty, frameRate, size);
	}
	
	private void applyImogenAIT8328Settings() {
		int qty;
		double frameRate;
		Resolution size;
		if (maxFps720P < 12) {
			qty = 5;
			frameRate = 20;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(640);
		}
		else {
			qty = 3;
			frameRate = connectionType == MediaConnectionManager.MediaConnType.RTP ? 20 : 15;
			size = device.getCapabilities().getCamCapabilities().getResolutionByWidth(1280);
		}
		applyCameraSettings(qty, frameRate, size);
	}
	
	/**
	 * fpsJitter is measured against this value, so it needs to be set before the first check tick.
	 */
	public void setCameraGenFPS(int fps) {
		this.cameraGenFps = fps;
	}
	
	/**
	 * Cancels any running timer and zeroes all counters, so a restart begins a fresh measuring
	 * window.
	 */
	public void startBitRateCalculationTimer() {
		stopBitRateCalculationTimer();
		receivedBytes = 0;
		receivedPacketCount = 0;
		accumulatedBytes = 0;
        tickCount = 0;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				tickCount++;
				synchronized (lock) {
					// Each updateReceivedDataSize call counts as one frame. For example, 75 calls
					// in 5 s gives 15.0.
					realFps = receivedPacketCount * 1.0 / 5;
					
					if (listener != null) {
						listener.handleRealVideoFPS(realFps);
					}
					
                    // Example: 64000 bytes in one tick gives 100.
                    receivedBitRate = receivedBytes * 1.0 / 640;
                    
                    // accumulatedBytes keeps growing until a check tick resets it.
                    accumulatedBytes += receivedBytes;
                    
                	receivedBytes = 0;
                	receivedPacketCount = 0;
				}

                // check every 15s (RTP) or 10s (others) if we need to adjust the video setting
                long tickCheck = 0;
                // 1920 is 3×640 and 1280 is 2×640, so adjustBitRate is the mean per-tick figure on
                // the same scale as receivedBitRate. For example, three RTP ticks of 64000 bytes
                // each give 192000/1920 = 100.
                if (connectionType == MediaConnectionManager.MediaConnType.RTP) {
                    tickCheck = tickCount % 3;
                    adjustBitRate = accumulatedBytes * 1.0 / 1920;
                }
                else {
                    tickCheck = tickCount % 2;
                    adjustBitRate = accumulatedBytes * 1.0 / 1280;
                }
                if (tickCheck == 0) {
                    LogUtils.println("check fpsJitter");
                    accumulatedBytes = 0;
					
					// The relative shortfall of received frames. With cameraGenFps 20: a realFps
					// of 15 gives 0.25 and adjusts, 17 gives 0.15 and only logs, and 22 gives -0.1
					// and adjusts.
					double fpsJitter = (cameraGenFps - realFps) / cameraGenFps;
					if (fpsJitter < 0 || fpsJitter > 0.2) {
						boolean autoAdjust = device.getSettings().getCamSettings().isVideoAutoAdjustEnabled();
						if (autoAdjust) {
	                        String modelName = device.getModelName();
							if (modelName.equals("Imogen-I")) {
								adjustForImogenI(fpsJitter);
							}
							else if (modelName.equals("Imogen-II")) {
								adjustForImogenII(fpsJitter);
							}
							else if (modelName.equals("Imogen-IV")) {
								adjustForImogenIV(fpsJitter);
							}
							else if (modelName.equals("Imogen-V")
									|| modelName.equals("Imogen-VII")
									|| modelName.equals("Imogen-VI")
									|| modelName.equals("Imogen-VIII")
									|| modelName.equals("Imogen-IX")
									|| modelName.equals("Imogen-XI") 
									|| modelName.equals("Imogen-XIII")
									) {
								adjustForImogenV(fpsJitter);
							}
							else if (modelName.equals("Imogen-A5")
									|| modelName.equals("Imogen-A51")) {
								adjustForImogenA5(fpsJitter);
							}
							else if (modelName.equals("Imogen-X860-I")) {
								adjustForX860(fpsJitter);
							}
							else if (modelName.equals("Imogen-AIT8328-I")
									|| modelName.equals("Imogen-AIT8328-III")) {
								adjustForAIT8328(fpsJitter);
							}
							else{
								// Models without an adjust method are only logged.
								LogUtils.println("Unsupported camera model:" + modelName);
							}
						}
					}
					else {
						LogUtils.println("fpsJitter=" + fpsJitter + ", no need to adjust down");
					}
                }
			}
		};
		// A new Timer and thread is made on each start, and the first run comes 5 s after
		// scheduling.
		timer = new Timer();
		timer.scheduleAtFixedRate(task, 5000, 5000);
	}
	
	/**
	 * Does nothing when no timer is running.
	 */
	public void stopBitRateCalculationTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Any exception from the index lookup leaves rs null, and the data is still counted. width and
	 * height are refreshed only when the index resolves to the current resolution.
	 */
	public void updateReceivedDataSize(long dataSize, int sizeIndex) {
		synchronized (lock) {
			receivedBytes += dataSize;
			receivedPacketCount++;
			Resolution rs = null;
			try {
				rs = device.getCapabilities().getCamCapabilities().getResolutionList().get(sizeIndex);
			}
			catch (Exception ex) {
				
			}
			if (rs != null && rs.equals(resolution)) {
				this.width = rs.getWidth();
			    this.height = rs.getHeight();
			}
		}
	}

	/**
	 * Estimates a setting's bit rate as map[q]×(15+2×fps)/(35×factor) and looks for the highest
	 * setting at or below adjustBitRate. At width 1280 the factor is forced to 1.
	 */
	private void searchLowerSettings(int[] map, int factor) {
		adjustedFps = 0;
		adjustedQuality = 0;
		int tmpFactor = factor;
		if (width == 1280) {
			tmpFactor = 1;
		}
		
		// Returns with both outputs at 0, so applyCameraSettings sends nothing.
		if (quality == device.getCapabilities().getCamCapabilities().getQualityMin()
				&& fps == device.getCapabilities().getCamCapabilities().getFpsMin()) {
			LogUtils.println("already use the lowest quality and fps setting, can't adjust down now");
			return;
		}
		
		boolean findProperSetting = false;
		int i = quality;
		int currentFps = (int)this.fps;
		int calibration = 15;

		// 1. reduce quality only, keeping the current fps
		int minQty = 1;
		// Floor for step 1: quality 1 on RTP, 3 otherwise.
		if (connectionType != MediaConnectionManager.MediaConnType.RTP) {
			minQty = 3;
		}
		while (i > minQty) {
			i--;
			// Example, RTP, width 1280, quality 3, fps 20, adjustForImogenIV map: i=2 gives
			// 700×55/35 = 1100. With adjustBitRate 1200 the result is quality 2 with fps left at
			// 0, so the frame rate is unchanged.
			if (map[i] * (calibration + fps * 2.0) / (35 * tmpFactor) <= adjustBitRate) {
				adjustedQuality = i;
				findProperSetting = true;
				break;
			}
		}
		// 2. reduce fps down to 12 with the quality reached above
		if (!findProperSetting) {
			while (currentFps > 12) {
				currentFps--;
				// All operands here are int, so the division truncates, unlike the double
				// arithmetic in step 1.
				if (map[i] * (calibration + currentFps * 2) / (35 * tmpFactor) <= adjustBitRate) {
					adjustedQuality = i;
					adjustedFps = currentFps;
					findProperSetting = true;
					break;
				}
			}
		}
		
		// 3. reduce quality again at 12 fps
		if (!findProperSetting) {
			while (i > device.getCapabilities().getCamCapabilities().getQualityMin()) {
				i--;
				// 39 is 15 + 12×2, the estimate at 12 fps.
				if (map[i] * 39 / (35 * tmpFactor) <= adjustBitRate) {
					adjustedQuality = i;
					adjustedFps = 12;
					findProperSetting = true;
					break;
				}
			}
		}
		
		// 4. reduce fps only
		if (!findProperSetting) {
			while (currentFps > device.getCapabilities().getCamCapabilities().getFpsMin()) {
				currentFps--;
				if (map[i] * (calibration + currentFps * 2) / (35 * tmpFactor) <= adjustBitRate) {
					adjustedQuality = i;
					adjustedFps = currentFps;
					findProperSetting = true;
					break;
				}
			}
		}
		
		// 5.use lower setting
		if (!findProperSetting) {
			// Final fallback. applyCameraSettings still clamps it into the device's range.
			adjustedQuality = 1;
			adjustedFps = 5;
		}
	}
	
	/**
	 * Raises fps up to three steps, capped at the lowest of 20, the resolution cap and the device
	 * maximum, and stops one step before the estimate would exceed adjustBitRate. Widths other
	 * than 1280 and 640 leave both outputs at 0, so nothing is sent.
	 */
	private void searchHigherSettings(int[] map, int factor) {
		adjustedFps = 0;
		adjustedQuality = 0;
		int i;
		int factor2 = factor;
		boolean findProperSetting = false;
		if (width == 1280) {
			int currentQuality = quality;
			int currentFps = (int)fps;
			int calibration = 15;
			double maxFps = Math.min(20, Math.min(maxFps720P, device.getCapabilities().getCamCapabilities().getFpsMax()));
			i = currentFps;
			for (int count = 0; count < 3 && i < maxFps; count++) {
				i++;
				// check the higher frameRate with current quality
				if (map[currentQuality] * (calibration + i * 2) / 35 > adjustBitRate) {
					adjustedQuality = currentQuality;
					adjustedFps = i - 1;
					findProperSetting = true;
					break;
				}
			}
			
			if (!findProperSetting) {
				// At quality 4 or above, only fps rises by 3, and applyCameraSettings clamps the
				// result to the device maximum.
				if (currentQuality >= 4) {
					adjustedQuality = currentQuality;
					adjustedFps = fps + 3;
					return;
				}
										
				i = currentFps;
				int i2 = currentQuality + 1;
				// If the next quality already exceeds the budget at the current fps, quality stays
				// and fps rises by 3.
				if (map[i2] * (calibration + i * 2) / 35 > adjustBitRate) {
					adjustedQuality = currentQuality;
					adjustedFps = i + 3;
					return;
				}
							
				for (int count = 0; count < 3 && i < maxFps; count++) {
					i++;
					// check the higher frameRate with the next quality
					if (map[i2] * (calibration + i * 2) / 35 > adjustBitRate) {
						adjustedQuality = i2;
						adjustedFps = i - 1;
						findProperSetting = true;
						break;
					}
				}
				// No step exceeded the budget, so the next quality is taken with fps 3 higher.
				if (!findProperSetting) {
					adjustedQuality = i2;
					adjustedFps = fps + 3;
				}
				return;
			}
		}
		else if (width == 640) {
			int currentQuality = quality;
			int currentFps = (int)fps;
			int calibration = 15;
			double maxFps = Math.min(20, Math.min(maxVgaFps, device.getCapabilities().getCamCapabilities().getFpsMax()));
			i = currentFps;
			for (int count = 0; count < 3 && i < maxFps; count++) {
				i++;
				// check the higher frameRate with current quality
				if (map[currentQuality] * (calibration + i * 2) / (35 * factor2) > adjustBitRate) {
					adjustedQuality = currentQuality;
					adjustedFps = i - 1;
					findProperSetting = true;
					break;
				}
			}
			
			if (!findProperSetting) {
				// The 640-wide branch mirrors the 1280 one, but uses the VGA cap, divides by the
				// factor and starts raising fps alone at quality 5.
				if (currentQuality >= 5) {
					adjustedQuality = currentQuality;
					adjustedFps = fps + 3;
					return;
				}
										
				i = currentFps;
				int i2 = currentQuality + 1;
				if (map[i2] * (calibration + i * 2) / (35 * factor2) > adjustBitRate) {
					adjustedQuality = currentQuality;
					adjustedFps = i + 3;
					return;
				}
							
				for (int count = 0; count < 3 && i < maxFps; count++) {
					i++;
					// check the higher frameRate with the next quality
					if (map[i2] * (calibration + i * 2) / (35 * factor2) > adjustBitRate) {
						adjustedQuality = i2;
						adjustedFps = i - 1;
						findProperSetting = true;
						break;
					}
				}
				if (!findProperSetting) {
					adjustedQuality = i2;
					adjustedFps = fps + 3;
				}
				return;
			}
		}
	}
	
	private void adjustForImogenI(double fpsJitter) {
	}
	
	private void adjustForImogenII(double fpsJitter) {
		
		
	}
	
	/**
	 * maxBitRate scales the map estimate at cameraGenFps by the pixel area relative to 1280×720.
	 * Example: quality 3, cameraGenFps 20, 640×480 gives 980×55/35×1/3 ≈ 513. An adjustBitRate of
	 * 350 then gives a jitter of about 0.32 and a search for lower settings.
	 */
	private void adjustForImogenIV(double fpsJitter) {
		
		int[] map = new int[6];
        map[1] = 420;
        map[2] = 700;
        map[3] = 980;
        map[4] = 1400;
        map[5] = 2100;
        
        double maxBitRate =  map[quality] * ((15 + cameraGenFps * 2.0) / 35) * width * height / (1280.0 * 720.0);
        double bitRateJitter = (maxBitRate - adjustBitRate) / maxBitRate;
        
        LogUtils.println("----- setting bitrate:" + maxBitRate);
        LogUtils.println("----- received bitrate:" + receivedBitRate);
        LogUtils.println("----- adjust bitrate:" + adjustBitRate);
        LogUtils.println("----- jitter:" + bitRateJitter);
        // No change is made when fpsJitter and bitRateJitter have opposite signs.
        if ((fpsJitter < 0 && bitRateJitter > 0)
        	|| (fpsJitter > 0 && bitRateJitter < 0)) {
        	LogUtils.println("----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitRateJitter + ", no need to adjust");
        	return;
        }

        // At 0.25 or more the search goes lower, at -0.1 or less it goes higher, and in between
        // nothing changes. This model divides by 3, while the others using a map divide by 4.
        if (bitRateJitter >= 0.25) {
            searchLowerSettings(map, 3);
        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
        }
        else if (bitRateJitter <= -0.1) {
        	searchHigherSettings(map, 3);
        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
        }
	}
	
	/**
	 * Same flow as adjustForImogenIV, with a higher bit-rate map and factor 4.
	 */
	private void adjustForImogenV(double fpsJitter) {
		
			int[] map = new int[6];
	        map[1] = 560;
	        map[2] = 840;
	        map[3] = 1200;
	        map[4] = 1640;
	        map[5] = 2160;
	        
			double maxBitRate =  map[quality] * ((15 + cameraGenFps * 2.0) / 35) * width * height / (1280.0 * 720.0);
	        double bitRateJitter = (maxBitRate - adjustBitRate) / maxBitRate;
	        
	        LogUtils.println("----- setting bitrate:" + maxBitRate);
	        LogUtils.println("----- received bitrate:" + receivedBitRate);
	        LogUtils.println("----- adjust bitrate:" + adjustBitRate);
	        LogUtils.println("----- jitter:" + bitRateJitter);
	        if ((fpsJitter < 0 && bitRateJitter > 0)
	        	|| (fpsJitter > 0 && bitRateJitter < 0)) {
	        	LogUtils.println("----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitRateJitter + ", no need to adjust");
	        	return;
	        }

	        if (bitRateJitter >= 0.25) {
	            searchLowerSettings(map, 4);
	        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
	        }
	        else if (bitRateJitter <= -0.1) {
	        	searchHigherSettings(map, 4);
	        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
	        }
	}
	
	/**
	 * Same flow again, with the lowest bit-rate map and factor 4.
	 */
	private void adjustForImogenA5(double fpsJitter) {
		
		int[] map = new int[6];
        map[1] = 240;
        map[2] = 480;
        map[3] = 720;
        map[4] = 960;
        map[5] = 1200;
        
		double maxBitRate =  map[quality] * ((15 + cameraGenFps * 2.0) / 35) * width * height / (1280.0 * 720.0);
        double bitRateJitter = (maxBitRate - adjustBitRate) / maxBitRate;
        
        LogUtils.println("----- setting bitrate:" + maxBitRate);
        LogUtils.println("----- received bitrate:" + receivedBitRate);
        LogUtils.println("----- adjust bitrate:" + adjustBitRate);
        LogUtils.println("----- jitter:" + bitRateJitter);
		if ((fpsJitter < 0 && bitRateJitter > 0)
	        	|| (fpsJitter > 0 && bitRateJitter < 0)) {
	        LogUtils.println("----- fpsJitter=" + fpsJitter + ", bitrateJitter=" + bitRateJitter + ", no need to adjust");
	        return;
	    }

        if (bitRateJitter >= 0.25) {
            searchLowerSettings(map, 4);
        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
        }
        else if (bitRateJitter <= -0.1) {
        	searchHigherSettings(map, 4);
        	applyCameraSettings(adjustedQuality, adjustedFps, resolution);
        }
	}
	
	/**
	 * Bit rate is only logged here: quality moves one step on fpsJitter alone. A jitter between
	 * 0.2 and 0.25 reaches this method but changes nothing. Passing -1 and null means only QTY is
	 * sent.
	 */
	private void adjustForX860(double fpsJitter) {
		        
        LogUtils.println("----- received bitrate:" + receivedBitRate);
        LogUtils.println("----- adjust bitrate:" + adjustBitRate);
        
        int qtyMin = device.getCapabilities().getCamCapabilities().getQualityMin();
        int qtyMax = device.getCapabilities().getCamCapabilities().getQualityMax();
        
        adjustedQuality = -1;
        if (fpsJitter >= 0.25) {
            // down
            if (quality == qtyMin) {
            	return;
            }
            adjustedQuality = quality - 1;
        }
        else if (fpsJitter <= -0.2) {
            if (quality == qtyMax) {
            	return;
            }
            adjustedQuality = quality + 1;
        }
        else {
        	return;
        }
    	applyCameraSettings(adjustedQuality, -1, null);
	}
	
	/**
	 * Same behaviour as adjustForX860: one quality step, bounded by the device's minimum and
	 * maximum.
	 */
	private void adjustForAIT8328(double fpsJitter) {

		LogUtils.println("----- received bitrate:" + receivedBitRate);
		LogUtils.println("----- adjust bitrate:" + adjustBitRate);

		int qtyMin = device.getCapabilities().getCamCapabilities()
				.getQualityMin();
		int qtyMax = device.getCapabilities().getCamCapabilities()
				.getQualityMax();

		adjustedQuality = -1;
		if (fpsJitter >= 0.25) {
			// down
			if (quality == qtyMin) {
				return;
			}
			adjustedQuality = quality - 1;
		} else if (fpsJitter <= -0.2) {
			if (quality == qtyMax) {
				return;
			}
			adjustedQuality = quality + 1;
		} else {
			return;
		}
		applyCameraSettings(adjustedQuality, -1, null);
	}
}
