package com.renriza.im;

public interface SessionListener {
	void loggedIn();

	/**
	 * @param status 1 when the account was logged in from another machine
	 */
	void loggedOut(int status, String message);
}
