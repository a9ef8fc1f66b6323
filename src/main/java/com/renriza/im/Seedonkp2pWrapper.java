/*
 * Wraps a native peer-to-peer and RTP library through JNI, keeping one native handle per instance
 * and one process-wide set of local media ports plus UPnP state. The static initializer loads the
 * library once, and instance methods pass nativeHandle to native code only when this instance's
 * constructor succeeded. UPnP mapping runs on its own thread and publishes its result through
 * upnpMapped, which startRTP forwards to native code and DestroyUpnp uses to decide which mappings
 * to delete. Every public method catches Throwable and turns it into a failure value (-1, false or
 * -1000) instead of letting it reach the caller.
 */
package com.renriza.im;

import com.renriza.mobilesdk.LogUtils;

public class Seedonkp2pWrapper {
		
	public static final int SDNK_PT_VIDEO_H264 = 102;
	public static final int SDNK_PT_VIDEO_MPEG4 = 99;
	public static final int SDNK_PT_VIDEO_MJPEG = 26;
	public static final int SDNK_PT_AUDIO_G711A = 8;
	
	public static final int RCB_START = 0;
	public static final int RCB_STOP = 1;
	public static final int RCB_FAILED = 2;
	public static final int RCB_DATA = 200;
	
	public static final int RCB_STOP_NORMAL_EXIT = 0;
	public static final int RCB_STOP_NETWORK_ERROR = 1;
	
	public static final int RCB_FAILED_USER_STOP = 0;
	public static final int RCB_FAILED_PUCHING_TIMEOUT = 1;
	public static final int RCB_FAILED_CREATE_RTP = 2;
	
	
	
	
    static {
		// If the first name fails, the prefixed name is tried; a second failure is only printed,
		// so later native calls throw and are absorbed by the wrappers below.
		try{
			java.lang.System.loadLibrary("seedonkp2pWrapper");
			LogUtils.println("RenrizaP2PWrapper::loadLibrary finished!");			
		}catch(Throwable tx){
			//try again with the prefixed name
			try{
				java.lang.System.loadLibrary("libseedonkp2pWrapper");
			}catch(Throwable tx2){
				tx2.printStackTrace();
			}
		}
    }
	
	/**
	 * This flag belongs to each instance, like nativeHandle, so it reflects only the outcome of
	 * this instance's constructor.
	 */
	private boolean initialized = false;
	/**
	 * Math.random()*500 truncates to 0..499, so for 20123 the ports are video RTP 20123, video
	 * RTCP 20124, audio RTP 20133 and audio RTCP 20134; being static, all instances share these
	 * four ports for the life of the loaded class.
	 */
	private static int videoRtpPort = 20000 + (int)(Math.random()*500);
	private static int videoRtcpPort = videoRtpPort + 1;
	private static int audioRtpPort = videoRtpPort + 10;
	private static int audioRtcpPort = audioRtpPort + 1;
	
	/**
	 * Volatile so the write made on InitUpnpThread is seen by startRTP and DestroyUpnp running on
	 * other threads.
	 */
	private static volatile boolean upnpMapped = false;
	
	private static native void ckNative();
	
	private static native int initUpnp();
	private static native void destroyUpnp();
	private static native void addUpnpPortMap(String myLocalIp, int myLocalPort, int myExternalPort, String mapName);
	private static native void delUpnpPortMap(int port);
	private static native void delAllUpnpPortMap(String myLocalIp, String mapName);	
	
	private static native int aesDec(byte[] strkey, int klen, byte[] strData,  int len,byte[] outBuffer, int maxOutLen);
			
	private native long init();
	private native void unInit(long handle);
	private native int send(long handle, byte[] data, int len);
	private native int setListener(long handle, RenrizaP2PListener uibCmdListener);
	private native int startP2PDirect(long handle, String myId, 
			       			  			 String viewerId,
			       			  			 String localIp,
			       			  			 String mac,
			       			  			 String aesKey, 
			       			  			 String natIpA,
			       			  			 int natPortA,
			       			  			 int p2pMode,
			       			  			 boolean isVideo);
	
	private native int startP2PRemote(long handle, String myId, 
  			 							String viewerId,
  			 							String localIp,
  			 							String serverIpAA,
  			 							String serverIpAB,
  			 							int serverTcpPortA,
  			 							int serverTcpPortB,
  			 							int serverUdpPortA,
  			 							int serverUdpPortB,
  			 							int p2pMode,
  			 							boolean isVideo);
	
	 private native int startRTP(long handle, String vid, String dconid, String localIpAddr, 
					 int locRtpPort, int locRtcpPort, String peerAddr,
					 int peerRtpPort, boolean isVideo, int payloadType, int fps, int rbufSize, boolean hasUpnpMapped);
	 
	private native void stop(long handle);
	private native void setMaxResendTimes(long handle, int max);
	
	
	/**
	 * Returns at once; the mapping runs on InitUpnpThread, and any error there is swallowed, which
	 * leaves upnpMapped false.
	 */
	public static void InitUpnp(final String localIp){
		
		//DO THIS JOB in seprated thread
		try{
			LogUtils.println("RenrizaP2PWrapper::InitUpnp");
			
			final Thread t = new Thread(new Runnable() {
			    public void run() {
					try{
		
					int r = initUpnp();
					
					// Only a result of 1 enables mapping. upnpMapped is set after the ports are
					// added, so startRTP sees true only once the mapping is done.
					if(r == 1){
						
						// Clears mappings left under the same two names before adding fresh ones,
						// and each local port is mapped to the identical external port number.
						delAllUpnpPortMap(localIp, "sdnk-v");
						delAllUpnpPortMap(localIp, "sdnk-a");
						
						addUpnpPortMap(localIp, videoRtpPort, videoRtpPort, "sdnk-v");
						addUpnpPortMap(localIp, videoRtcpPort, videoRtcpPort, "sdnk-v");
						addUpnpPortMap(localIp, audioRtpPort, audioRtpPort, "sdnk-a");
						addUpnpPortMap(localIp, audioRtcpPort, audioRtcpPort, "sdnk-a");
						upnpMapped = true;
					}//if upnp
					}catch(Throwable tx){
					}
			    
			    }//run
			}, "InitUpnpThread");
			t.start();	

		}catch(Throwable tx){
		}	
		
	}
	
	/**
	 * The four port mappings are deleted only if InitUpnp finished adding them, while destroyUpnp
	 * is called either way; the result is false only when one of these native calls throws.
	 */
	public static boolean DestroyUpnp(){
		boolean ret = true;
		
		try{
			
			if(upnpMapped == true){
				delUpnpPortMap(videoRtpPort);
				delUpnpPortMap(videoRtcpPort);
				delUpnpPortMap(audioRtpPort);
				delUpnpPortMap(audioRtcpPort);
			}
			
			LogUtils.println("RenrizaP2PWrapper::DestroyUpnp");
			destroyUpnp();			
		}catch(Throwable tx){
			ret = false;
		}	
		
		return ret;
	}
	
	/**
	 * If init throws, for example because the library was not loaded, the handle stays 0 and this
	 * instance's flag becomes false.
	 */
	public Seedonkp2pWrapper(){
		try{
			LogUtils.println("RenrizaP2PWrapper::init");
			nativeHandle = init();
			
			initialized = true;
		}catch(Throwable tx){
			initialized = false;
		}
	}
	
	/**
	 * A missing or unloaded library makes ckNative throw UnsatisfiedLinkError, which is caught
	 * here and reported as false.
	 */
	public static boolean ckNativeLib(){
		boolean ret = true;
		
		try{
			ckNative();
		}catch(Throwable tx){
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns the native result unchanged, or -1000 when the native call throws.
	 */
	public static int AESDec(final byte[] strKey, final int strKeyLen, final byte[] encDataIn, final int encDataLen,  final byte[] clearDataOut, final int clearDataMaxLen){
		int ret = -1000;
		try{
			ret = aesDec(strKey, strKeyLen, encDataIn, encDataLen, clearDataOut, clearDataMaxLen);
		}catch(Throwable tx){
			ret = -1000;
		}
		
		return ret;
	}
	
	public void destroyRenrizaP2P(){
		if(initialized){
			try{
				LogUtils.println("RenrizaP2PWrapper::destroyRenrizaP2P() - 1");									
				unInit(this.nativeHandle);
				// The handle is zeroed after unInit so the released native object is no longer
				// referenced from this instance.
				this.nativeHandle = 0;
				LogUtils.println("RenrizaP2PWrapper::destroyRenrizaP2P() - 2");
			}catch(Throwable tx){
				
			}
		}
	}
	
	public void setRenrizaP2PListener(RenrizaP2PListener li){
		if(initialized){
			try{
				setListener(this.nativeHandle, li);
			}catch(Throwable tx){
				
			}
		}
	}
	
	/**
	 * Chooses local ports by media: the shared video pair by default, the audio pair when isVideo
	 * is false, and passes the current upnpMapped value so the native side learns whether external
	 * mappings exist. Returns -1 when not initialized or when a native call throws.
	 */
	public int startRTP(String vid, String dconid, String localIpAddr,
			String peerAddr, int peerRtpPort, boolean isVideo,
			int payloadType, int fps, int rbufSize) {
		
		int ret = -1;
		
		if(!initialized){
			return ret;
		}
		
		try{
			int locRtpPort = videoRtpPort;
			int locRtcpPort = videoRtcpPort;
			
			if(!isVideo){
				//Audio no needs to set big retry 
				setMaxResendTimes(this.nativeHandle, 0);
				
				locRtpPort = audioRtpPort;
				locRtcpPort = audioRtcpPort;
			}
			
			ret = startRTP(this.nativeHandle, vid, dconid, localIpAddr, 
					locRtpPort, locRtcpPort, peerAddr, 
					peerRtpPort, isVideo, payloadType, fps, rbufSize, upnpMapped);
			
		}catch(Throwable tx){
			ret = -1;
		}
		
		return ret;
	}
	
	public void stop(){
		if(initialized){
			try{
				LogUtils.println("RenrizaP2PWrapper::stop() - 1");
				
				stop(this.nativeHandle);
				
				LogUtils.println("RenrizaP2PWrapper::stop() - 2");
			}catch(Throwable tx){
			}
		}
	}
	
	/**
	 * True only when the native send returns exactly 1; any other value, an uninitialized instance
	 * or a thrown error gives false.
	 */
	public boolean send(byte[] data, int len){
		boolean ret = false;
		
		if(initialized){
			try{
				int r = send(this.nativeHandle, data, len);
				if(r == 1) ret = true;
			}catch(Throwable tx){
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 without calling native code when the constructor failed, otherwise the native
	 * result, or -1 if that call throws.
	 */
	public int startP2PDirect(String myId, String viewerId, String localIp,
							  String mac, 
							  String key, 
						      String natip,
						      int natport,
						      int p2pContype,
						      boolean isVideo){
		int ret = -1;
		
		if(!initialized){
			return ret;
		}
		
		try{
			ret = startP2PDirect(this.nativeHandle, myId, viewerId, localIp, mac, key, natip, natport, p2pContype, isVideo);
		}catch(Throwable tx){
			ret = -1;
		}
		
		return ret;
	}
	
	@Deprecated
	public int startP2PRemote(String myId, String viewerId, String localIp,
							  String serverIpAA,
							  String serverIpAB,
							  int serverTcpPortA,
							  int serverTcpPortB,
 			 				  int serverUdpPortA,
 			 				  int serverUdpPortB,
							  int p2pContype,
							  boolean isVideo){
		int ret = -1;
		
		if(!initialized){
			return ret;
		}
		
		try{
			ret = startP2PRemote(this.nativeHandle, myId, viewerId, localIp,
								 serverIpAA,
								 serverIpAB,
								 serverTcpPortA,
								 serverTcpPortB,
								 serverUdpPortA,
								 serverUdpPortB,
								 p2pContype,
								 isVideo);
		}catch(Throwable tx){
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Stays 0 until init() returns; it is the only link between this object and its native state.
	 */
	private long nativeHandle = 0;
}
