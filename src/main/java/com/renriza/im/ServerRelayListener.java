/*
 * Receives relayed data bytes and whether the relay connection could be opened.
 */
package com.renriza.im;

public interface ServerRelayListener {
	void serverRelayReceived(byte[] data);

	void handleServerRelayConnResult(boolean success);
}
