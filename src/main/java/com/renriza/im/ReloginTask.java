/*
 * Retries a sign-in with the stored credentials until it succeeds, gives up or is stopped.
 * attemptLogin passes the credentials to the connection manager's signIn with this object as the
 * listener. Each failure schedules another attempt one second later. A success resets the counter
 * and notifies the reconnection listener. stopRetries sets a flag that attemptLogin and both
 * callbacks check, so later retries and callbacks do nothing.
 */
package com.renriza.im;

import android.os.Handler;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;

class ReloginTask implements AuthenticationManager.OnLoginFinishedListener {
	
	private String username = "";
	private String password = "";
	private String loginId = "";
	/**
	 * Counts consecutive failed attempts since the last success, capped at 120 by onLoginFailed.
	 */
	private int retryCount = 0;
	private boolean stopped = false;
	
	/**
	 * Bound to the looper of the thread that constructs the task, so retries run on that thread.
	 */
	private Handler retryHandler = new Handler();
	private Runnable retryTask = new Runnable() {
		@Override public void run() {
			attemptLogin();
		}
	};
	
	ReloginTask(String username, String password, String login_id) {
		this.username = username;
		this.password = password;
		this.loginId = login_id;
	}
	
	void attemptLogin() {
		if (!stopped && ConnectionManager.getInstance() != null) {
			ConnectionManager.getInstance().signIn(loginId, username, password, this);
		}
	}
	
	void stopRetries() {
		stopped = true;
	}
	
	@Override
	public void onLoginSucceeded() {
		// Cancels any queued retry even when stopped, so no further attempt runs after a success.
		retryHandler.removeCallbacks(retryTask);
		if (!stopped){
			retryCount = 0;
			
			AuthenticationManager.ReconnectionListener listener = null;
			// Without an AuthenticationManager the listener stays null, so no callback fires.
			if (AuthenticationManager.getInstance() != null) {
				listener = AuthenticationManager.getInstance().getReconnectionListener();
			}
			
			if (listener != null){
				listener.onReconnectionSucceeded();
			}
			LogUtils.println("SessionManager", "Relogin Successful!");
		}
	}
	
	@Override
	public void onLoginFailed(int error) { 
		if (!stopped) {
			// With a 1000 ms delay per retry, 120 failures mean roughly two minutes of retrying,
			// plus the time each sign-in takes, before the session is logged out.
			if (retryCount < 120) {
				retryCount++;
				retryHandler.postDelayed(retryTask, 1000);
			} else {
				LogUtils.println("SessionManager", "Relogin Failed!");
				if (AuthenticationManager.getInstance() != null) {
					AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.CONNECTION_LOST);
					
					AuthenticationManager.ReconnectionListener listener =
							AuthenticationManager.getInstance().getReconnectionListener();
					
					if (listener != null){
						listener.onReconnectionFailed();
					} 
				}
			}
		}
	}
}
