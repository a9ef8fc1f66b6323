/*
 * Declares, without an implementation, the client side of a CXS server session: settings for the
 * server address, proxy, security mode, identities and access lists; several sign-in variants;
 * senders for video, audio, binary and command data; and getters for values of the session.
 */
package com.sysalor.cxs.net;

import java.util.Properties;
import java.util.Vector;

/**
 * The client side of a CXS server session.
 */
public interface ICXC_Connection {
	int setComm(String aooServerUrl, String pHost, String pPort);
	void setRecording(boolean record);
	boolean setSecurity(String mode);
	boolean hasIDEA();
	boolean setProxyAuthentication(String uname, String pwd);
	void setUserAccessList(String uacl);
	void setScreenName(String scrname);
	void setTimeoutHandle(boolean isOn);
	void setGroupAccessList(String gacl);
	void setWebStart(boolean isstart);
	void setVideoIP(String videoip);
	void setAudioIP(String audioip);
	void setUserName(String username);
	void setPassword(String passwd);
	void setServerId(String servid);
	void setClientId(String clientid);
	void setPilotOpt(String pilotOpt);
	void setMeetingId(String mid);
	void setVirtual(boolean virtual);
	Properties preSignIn(String username, String passwd, boolean isHost);
	String signIn(String username, String passwd, String subject, boolean isHost);
	String updateSignIn(String username, String passwd, String subject, boolean isHost);
	String scheduleSignIn(String mid, String meetingSubject);
	/**
	 * The data, begin and length arguments pick a slice of the array, so a caller can send part of
	 * a larger buffer without copying it.
	 */
	boolean sendVideoData(byte[] data, int begin, int length, String slaveId, String options);
	boolean sendAudioData(byte[] data, int begin, int length, String slaveId);
	boolean sendBinData(byte[] data, int begin, int length, String slaveId);
	/**
	 * Each returned CXC_CommandItem has its own copy of the item's bytes at offset 0, so
	 * getDataBuf() can be read whole without using getOffset().
	 */
	Vector<CXC_CommandItem> sendCmd(String cmdStr, String slaveId);
	/**
	 * This returns the same item type as sendCmd, so the same handling code applies to both.
	 */
	Vector<CXC_CommandItem> updateDownload();
	byte[] getImage(String fileName);
	boolean logout();
	boolean logout(int vpopt);
	String getSecurity();
	String getUserAccessList();
	String getGroupAccessList();
	String getId();
	String getHostMasterId();
	String getUserList();
	String getMid();
	String getSubject();
	String getPowerWord();
	String getServerVersion();
	boolean isVPStarter();
	String initClient(Properties prop);
	void setClientVersion(String ver);
	void setClientAppName(String appName);
	boolean uploadAddressBook(String addressBook);
	Properties searchUser(Properties key);
}
