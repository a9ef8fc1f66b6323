/*
 * Runs a server-relayed audio or video stream through ConnectionManager for one media type chosen
 * at construction. start() opens the comm channel on an AsyncTask; on success the result handler
 * starts a refresh thread that loops on a blocking refresh-wait request and forwards relayed data
 * to the listener, plus a timer that sends keep-alives. The listener hears the connection result
 * whether it succeeded or not. stop() deletes the comm channel first, then clears m_running, which
 * the refresh thread polls, and cancels the timer.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.renriza.mobilesdk.LogUtils;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ServerRelaySocketManager {
	/**
	 * Both the first delay and the period of the keep-alive timer, so the first keep-alive goes
	 * out 60 s after start and then every 60 s.
	 */
	protected static final int KEEP_ALIVE_EVERY_MS = 60000;
	
	protected boolean m_isForVideo = true;
	protected ServerRelayListener m_serverRelayListener = null;
	protected volatile boolean m_running = false;
	protected Thread m_avRefreshThread = null;
	protected Timer m_avKeepAliveTimer = null;
	
	public ServerRelaySocketManager(boolean isForVideo, ServerRelayListener sListener) {
		m_isForVideo = isForVideo;
		m_serverRelayListener = sListener;
	}
	
	protected void startAVKeepAliveTimer(){
		// Cancelling any earlier timer first keeps at most one keep-alive timer per manager across
		// repeated calls.
		stopAVKeepAliveTimer();
		
		//Start Keep alive task
		TimerTask task = new TimerTask() {
		    @Override
		    public void run() {
		    	if(ConnectionManager.getInstance() != null){
			        long currentTime = System.currentTimeMillis();
			        LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager keepalive, curent: " + currentTime);		        			
					// The keep-alive type argument is picked by media, one value for video and
					// another for audio.
					ConnectionManager.getInstance().sendKeepSocketAlive(m_isForVideo ? 3 : 2);
		    	}
		    }
		};
		m_avKeepAliveTimer = new Timer();
		m_avKeepAliveTimer.scheduleAtFixedRate(task, KEEP_ALIVE_EVERY_MS, KEEP_ALIVE_EVERY_MS);		
	}
	
	protected void stopAVKeepAliveTimer(){
		if (m_avKeepAliveTimer != null) {
			m_avKeepAliveTimer.cancel();
			m_avKeepAliveTimer = null;
		}		
	}
	
	protected void startAVRefreshThread(){
		// Refuses to start when a loop is already running, a thread object is still held, there is
		// no ContactManager, or isDevice() is true.
		if(m_running || m_avRefreshThread != null) return;
		if(ContactManager.getInstance() == null) return;
		if(ContactManager.getInstance().isDevice()) return;
		
		try{
			// Set before the thread starts so its while loop sees true on the first check.
			m_running = true;
			
			m_avRefreshThread = new Thread(new Runnable() {
				public void run() {
					
					LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager::run() - start");					
									
					// Each pass blocks inside the refresh-wait call, so clearing m_running takes
					// effect only after the current wait returns.
					while(m_running){
						Vector<CXC_CommandItem> vRet = null;
						
						if(ConnectionManager.getInstance() != null){
							if(m_isForVideo){
								vRet = ConnectionManager.getInstance().sendVideoRefreshWait();
							}else{
								vRet = ConnectionManager.getInstance().sendAudioRefreshWait();
							}
						}
						
						handleAVResponse(vRet);
					}//while running					

					LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager::run() - ended");
						
				}
			}, m_isForVideo ? "VideoRefreshThread" : "AudioRefreshThread");
				
			m_avRefreshThread.start();
			
			//Start Keep alive task
			startAVKeepAliveTimer();
			
		}catch(Exception ex){
			LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager startAVRefreshThread failed: " + ex);
		}
	}
	
	protected void stopAVRefreshThread(){
		m_running = false;
		
		//Stop Keep alive timer
		stopAVKeepAliveTimer();
		
		if(m_avRefreshThread != null){
			try {
				// join(0) waits with no time limit for the loop to exit; if interrupted,
				// m_avRefreshThread stays set and startAVRefreshThread will refuse to start again.
				m_avRefreshThread.join(0);
				
				m_avRefreshThread = null;
			}	catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Does nothing for null, an empty vector, or a first item that does not render as "ACK";
	 * otherwise later items are forwarded in order until the vector ends or m_running is cleared.
	 */
	protected void handleAVResponse(Vector<CXC_CommandItem> vRet){
		if(vRet == null) return;
		
		try{
			Enumeration<CXC_CommandItem> enVectors = vRet.elements();
			if (enVectors.hasMoreElements() == true) {
				CXC_CommandItem oItem = enVectors.nextElement();
										
				if(oItem != null && oItem.toString().equals("ACK") ){
					while (m_running && enVectors.hasMoreElements()){
						CXC_CommandItem oItem2 = enVectors.nextElement();									
						
						// only item types 3 and 4 carry relayed data
						if(oItem2.getType() == 3 
								|| oItem2.getType() == 4){
							if(m_serverRelayListener != null){
								m_serverRelayListener.serverRelayReceived(oItem2.getDataBuf());			
							}
						}											
					}
				}
			}
		}catch(Exception tx){
			LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager handleAVResponse failed: " + tx);
		}		
	}
	
	@SuppressLint("NewApi")
	public void start(final String mid, final String serverOpt){
		try{
			// On API 11 and later the task is sent to the shared thread pool; both branches build
			// the same task.
			if(android.os.Build.VERSION.SDK_INT >= 11){		
				//HONEYCOMB and later: run on the thread pool executor
				AsyncTask<Void, Void, Boolean> setCommSvrTask = new AsyncTask<Void, Void, Boolean>() {
									
					protected Boolean doInBackground(Void... params) {
						return connectComm(params);
				 	}
				
					// onPostExecute runs on the UI thread, so startAVRefreshThread and the
					// listener callback are invoked there.
					protected void onPostExecute(Boolean result) {
						handleConnResult(result);
					}	
										
					//-------------
					protected Boolean connectComm(Void... params) {
						if(m_isForVideo){
							return ConnectionManager.getInstance().setCommVideo(mid, serverOpt);
						}else{
							return ConnectionManager.getInstance().setCommAudio(mid, serverOpt);							
						}					
				    }
				
				    protected void handleConnResult(Boolean connStatus){
				    	if(connStatus){
				    		startAVRefreshThread();
				    	}
				    	if(m_serverRelayListener != null){
				    		m_serverRelayListener.handleServerRelayConnResult(connStatus);
				    	}
				    }
				};
					
				setCommSvrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{					
				AsyncTask<Void, Void, Boolean> setCommSvrTask = new AsyncTask<Void, Void, Boolean>() {
										
					protected Boolean doInBackground(Void... params) {
						return connectComm(params);
				 	}
									
					protected void onPostExecute(Boolean result) {
						handleConnResult(result);
					}	
										
					//-------------
					protected Boolean connectComm(Void... params) {
						if(m_isForVideo){
							return ConnectionManager.getInstance().setCommVideo(mid, serverOpt);
						}else{
							return ConnectionManager.getInstance().setCommAudio(mid, serverOpt);							
						}					
				    }
				
				    protected void handleConnResult(Boolean connStatus){
				    	if(connStatus){
				    		startAVRefreshThread();
				    	}

				    	if(m_serverRelayListener != null){
				    		m_serverRelayListener.handleServerRelayConnResult(connStatus);
				    	}
				    }
				};					
				setCommSvrTask.execute();					
			}//else
		}catch(Exception ex2){
		}		
	}
	
	/**
	 * The comm channel is deleted before the refresh thread is joined, and stop proceeds even when
	 * ConnectionManager is gone.
	 */
	public void stop(){
		LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager::stop -1");
		
		if(ConnectionManager.getInstance() != null){
			if(m_isForVideo){
				ConnectionManager.getInstance().deleteCommVideo(true);
			}else{
				ConnectionManager.getInstance().deleteCommAudio(true);	
			}
		}
		
		LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager::stop -2");
		
		stopAVRefreshThread();
		
		LogUtils.println((m_isForVideo ? "Video" : "Audio") + "ServerRelaySocketManager::stopped");
		
	}
}
