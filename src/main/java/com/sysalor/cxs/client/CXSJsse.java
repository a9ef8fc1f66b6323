package com.sysalor.cxs.client;

/**
 * Sets up SSL support for a Web Start client. JSSE is part of the platform here, so there is
 * nothing to install.
 */
public class CXSJsse implements Runnable {

	@Override
	public void run() {
	}
}
