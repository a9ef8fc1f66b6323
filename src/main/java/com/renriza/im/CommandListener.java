package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

import java.util.StringTokenizer;

/**
 * Receives what the server pushes on the main connection (ConnectionManager.processCommands).
 */
public interface CommandListener {
	/**
	 * A text command "action|content|…": action and content are its first two fields, rest holds
	 * the fields after them and raw the whole text.
	 */
	void parseCmdData(String action, String content, StringTokenizer rest, String raw);

	void parseBinaryData(ByteBuffer data);
}
