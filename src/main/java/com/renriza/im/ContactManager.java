/*
 * Keeps one shared ContactManager that rebuilds device, group and friend state from the text lists
 * the connection manager holds at login, and passes some incoming events on to device managers and
 * listeners. getInstance returns null until init has run. onLogin clears local lists and friends,
 * parses the user's own device list, then parses the buddy list in separate passes before starting
 * the refresh wait and keep-alive thread. Every list is newline-separated, comma-delimited text
 * whose names arrive as UTF-8 bytes carried one per char.
 */
package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.NotificationSettings;
import com.renriza.mobilesdk.VideoConnectionManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContactManager {
	
	public static final String ANDROID_MAC = "50-50-50-50-50-50";
	public static final String HARDWARE_ID = "vid_1111-pid_2222-mi_00";

	/**
	 * Each init call replaces this with a new manager whose lists are empty and whose
	 * CommandHandler is new.
	 */
	private static ContactManager instance;

	private boolean ready = false;

	private CommandHandler commandHandler = null;
	/**
	 * Cleared on each login; getMyAutodonkList hands out this live list rather than a copy.
	 */
	private LinkedList<String> myAutodonkList = new LinkedList<String>();
	/**
	 * Ids of groups whose type field is 2, refilled on each login before owner lines are checked
	 * against them.
	 */
	private Vector<String> groupIds = new Vector<String>();
	private Vector<String> sharedOwners = new Vector<String>();

	private MotionListener motionImgListener = null;

	/** The open screen told of a kick-out (CommandHandler); set while it is in front. */
	SessionListener sessionListener = null;

	private boolean loggedIn = false;

	private long motionLastReceivedTime = 0;
	private boolean device = false;

	/**
	 * init reaches this through the no-argument constructor, so the shared instance always has
	 * device set to false.
	 */
	private ContactManager(boolean isDevice) {
		device = isDevice;
		commandHandler = new CommandHandler();
	}
	
	private ContactManager() {
		this(false);
	}

	public static void init() {
		instance = new ContactManager();
	}

	public static ContactManager getInstance() {
		return instance;
	}

	/**
	 * Clearing comes first so entries from an earlier login do not pile up. The group and owner
	 * passes run only after the own-device pass, and the refresh and keep-alive calls only once
	 * all lists are parsed.
	 */
	void onLogin(ConnectionManager im) {
		loggedIn = true;

		clearLists();

		FriendsManager.getInstance().clear();

		parseMyDevices(im.getMyDevListString());

		parseBuddiesAndOwners(im.getBuddyListString(), im.getMsgListString());

		im.startRefreshWait();

		im.startKeepAliveThread();
	}
	
	/**
	 * Gives an empty string when no ConnectionManager exists yet.
	 */
	public String getLoginFailMsg() {
		String msg = "";
		
		if (ConnectionManager.getInstance() != null) {
			msg = ConnectionManager.getInstance().getLoginFailMsg();
		}
		
		return msg;
	}

	private void clearLists() {
		myAutodonkList.clear();
		groupIds.clear();
		sharedOwners.clear();
	}

	/**
	 * Each non-group line is alias, an ignored field, status, two ignored fields, then display
	 * name. StringTokenizer merges adjacent commas, so an empty field shifts every later one. A
	 * line with fewer than six fields throws and only that line is skipped.
	 */
	void parseMyDevices(String mydevlist) {
		if (mydevlist != null) {
			try {
				StringTokenizer st = new StringTokenizer(mydevlist, "\n");
				for (; st.hasMoreTokens();) {
					String line = st.nextToken().trim();
					try {
					// Group lines are skipped in this list.
					if (!line.startsWith("<group>")) {
						StringTokenizer st2 = new StringTokenizer(line, ",");
						String device = st2.nextToken().trim();

						// Status stays 1 when the third field is not a number, as with "abc".
						int status = 1;
						st2.nextToken();// skipped, the display name is used instead

						try {
							String status_str = st2.nextToken().trim();
							status = Integer.parseInt(status_str);
						} catch (Exception exx) {
						}

						st2.nextToken();
						// The fifth field is read and thrown away.
						st2.nextToken().trim();
						String display_name = st2.nextToken();

						// The name arrives as UTF-8 bytes held one per char. Re-encoding as
						// ISO8859-1 recovers those bytes for UTF-8 decoding. Commas inside names
						// come escaped as "&#44;" so the comma split stays intact, and they are
						// restored only after decoding.
						if (display_name != null) {// for non-english name chars
													// and U+002C ","
							byte[] bt = display_name.getBytes("ISO8859-1");
							display_name = new String(bt, "UTF-8").replace(
									"&#44;", ",");
						}

						// The object already registered under this alias is updated in place; only
						// an unknown alias gets a new DeviceInfo.
						DeviceInfo dev = (DeviceInfo) DevicesManager
								.getInstance().getDeviceByAlias(device);
						if (dev == null) {
							dev = new DeviceInfo();
						}

						dev.getSettings().setDisplayName(display_name);
						dev.setDeviceAlias(device);
						dev.setStatus(status);

						// The buddy-list pass registers its devices with false here instead of
						// true.
						DevicesManager.getInstance().addDevice(dev, true);

						LogUtils.println("MY DEVICE: " + device + ", status: " + status + " DISP: " + display_name);
					}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs four passes in order: an alias map from the message list, shared group ids, owners,
	 * then devices. The group pass must come before the owner pass, because owners are checked
	 * against groupIds. Any exception escaping a pass is swallowed and ends all later passes.
	 */
	void parseBuddiesAndOwners(String lstStr, String smsgStr) {
		try {

			HashMap aliasMap = new HashMap();

			if (smsgStr != null) {
				StringTokenizer st = new StringTokenizer(smsgStr, "\n");
				for (; st.hasMoreTokens();) {
					String line = st.nextToken().trim();

					StringTokenizer st2 = new StringTokenizer(line, ",");
					if (st2.countTokens() >= 2) {
						String username = st2.nextToken().trim();
						String alias_str = st2.nextToken().trim();
						// for non-english name chars
						byte[] bt = alias_str.getBytes("ISO8859-1");
						alias_str = new String(bt, 0, bt.length, "UTF-8");
						// The first alias seen for a username wins: "bob,A" followed by "bob,B"
						// keeps A.
						if (!aliasMap.containsKey(username)) {
							aliasMap.put(username, alias_str);
						}
					}
				}
			}

			if (lstStr != null && lstStr.length() > 0) {// GROUP LIST
				StringTokenizer st = new StringTokenizer(lstStr, "\n");
				for (; st.hasMoreTokens();) {
					String line = st.nextToken().trim();
					if (line.startsWith("<group>")) {
						StringTokenizer st2 = new StringTokenizer(line, ",");
						// "<group>,g7,2" adds g7. A missing or non-numeric type falls back to 1,
						// so that group is not treated as shared.
						if (st2.countTokens() >= 3) {
							st2.nextToken();
							String groupId = st2.nextToken().trim();
							int groupType = 1;
							try {
								String type_str = st2.nextToken().trim();
								groupType = Integer.parseInt(type_str);
							} catch (Exception exx) {
							}

							if (groupType == 2) {// SHARED GROUP
								groupIds.add(groupId);
							}
						}
					}
				}
			}

			if (lstStr != null && lstStr.length() > 0) {// DEVICE OWNER LIST
				StringTokenizer st = new StringTokenizer(lstStr, "\n");
				for (; st.hasMoreTokens();) {
					String line = st.nextToken().trim();
					if (line.startsWith("<owner>")) {
						StringTokenizer st2 = new StringTokenizer(line, ",");
						// "<owner>,alice,g7" only goes through the shared check.
						// "<owner>,alice,g7,3,Alice" also calls parseFriend with alice, Alice, 3
						// and g7.
						if (st2.countTokens() >= 3) {
							st2.nextToken();
							String owner = st2.nextToken().trim();
							String groupId = st2.nextToken().trim();

							// owners without type and display name are not passed on as friends
							if (st2.hasMoreTokens()) {
								int type = 1;
								try {
									String type_str = st2.nextToken().trim();
									type = Integer.parseInt(type_str);
								} catch (Exception exx) {
								}

								// If the fifth field is missing, nextToken throws, the catch below
								// absorbs it, and the owner name is used as the display name.
								String displayName = owner;
								try {
									String display_name = st2.nextToken()
											.trim();
									if (display_name != null) {// for
																// non-english
																// name chars
										byte[] bt = display_name
												.getBytes("ISO8859-1");
										displayName = new String(bt, 0,
												bt.length, "UTF-8");
									}
								} catch (Exception ex) {
								}

								FriendsManager.getInstance().parseFriend(owner,
										displayName, type, groupId);
							}

							// Vector allows duplicates, so an owner listed twice in a shared group
							// is added twice.
							if (groupIds.contains(groupId)) {// SHARED
								sharedOwners.add(owner);
							}
						}
					}
				}
			}

			if (lstStr != null && lstStr.length() > 0) {// DEVICE LIST, skipping the 'seedonktest' owner
				StringTokenizer st = new StringTokenizer(lstStr, "\n");
				for (; st.hasMoreTokens();) {
					String line = st.nextToken().trim();
					if (!line.startsWith("<group>") && !line.startsWith("<owner>")) {
						StringTokenizer st2 = new StringTokenizer(line, ",");
						// Only lines with exactly four fields (device, owner, status, name) count.
						// This format has no ignored fields, unlike the own-device list, and lines
						// with more or fewer fields are skipped.
						if (st2.countTokens() == 4) {
							String device = st2.nextToken().trim();
							String owner = st2.nextToken().trim();
							// Devices of the "seedonktest" owner are not registered.
							if (!owner.equals("seedonktest")) {
								int status = 1;
								String status_str = st2.nextToken().trim();
								try {
									status = Integer.parseInt(status_str);
								} catch (Exception exx) {
								}

								String display_name = st2.nextToken().trim();
								if (display_name != null) {// for non-english
															// name chars
									byte[] bt = display_name
											.getBytes("ISO8859-1");
									// As in parseMyDevices, escaped commas are put back only after
									// UTF-8 decoding.
									display_name = new String(bt, "UTF-8")
											.replace("&#44;", ",");
								}

								DeviceInfo dev = (DeviceInfo) DevicesManager
										.getInstance()
										.getDeviceByAlias(device);
								if (dev == null) {
									dev = new DeviceInfo();
								}

								dev.getSettings().setDisplayName(display_name);
								dev.setDeviceAlias(device);
								dev.setStatus(status);

								DevicesManager.getInstance()
										.addDevice(dev, false);
								
								LogUtils.println("DEVICE: " + device + ", OWNER: " + owner + ", status: " + status + " DISP: " + display_name);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Only drops the CommandHandler reference.
	 */
	@Override
	protected void finalize() {

		try {
			commandHandler = null;
		} catch (Throwable t) {

		}
	}

	public void setLifeCycle(boolean isPause, int index) {
		commandHandler.setLifeCycle(isPause, index);
	}

	/**
	 * Reads two unused bytes, then sender, receiver, file name and type, then the declared payload
	 * size. The image goes on only when that size equals the bytes left. For example, 5000
	 * declared with 4999 left drops the image without notice. Without a listener the payload is
	 * read and discarded, and any read error is swallowed.
	 */
	public void setMotionImageBuffer(ByteBuffer bb) {
		try {

			bb.readByte();
			bb.readByte();
			String sender = bb.readString();
			String receiver = bb.readString();
			String fileName = bb.readString();
			String type = bb.readString();

			int sentRemain = bb.readInt();
			int received = bb.getRemainingSize();

			LogUtils.println("recv  jpg buff " + type + "," + sentRemain);
			if (sentRemain == received) {
				// Sized to the declared length, so readByteArray fills it exactly with the
				// remaining bytes.
				ByteBuffer buff = new ByteBuffer(sentRemain);
				bb.readByteArray(buff.getBuffer());

				if (motionImgListener != null) {
					motionImgListener.motionImgReceived(sender, receiver, fileName,
							type, buff);
				}
			}
		} catch (Exception ex) {
		}
	}

	public void setMotionImgListener(MotionListener li) {
		motionImgListener = li;
	}

	public void setSessionListener(SessionListener li) {
		sessionListener = li;
	}


	/**
	 * Maps the sender alias to its device id and forwards the flag only when a video manager
	 * exists for that id.
	 */
	public void handleHasMic(String sender, boolean hasMic) {
		String deviceId = DevicesManager.getInstance().getDeviceByAlias(sender).getDeviceId();
		VideoConnectionManager vim = VideoConnectionManager.getVideoManagerByDeviceId(deviceId);
		if (vim != null) {
			vim.handleHasMic(sender, hasMic);
		}
	}

	/**
	 * On success this turns motion detection on, sets push notification on and email off, sets
	 * sensitivity to 3, then saves the device through updateDevice. Any exception is swallowed.
	 */
	public void handleDvrTrialSuccess(String devId) {
		try {
			Device dev = DevicesManager.getInstance().getDeviceByAlias(devId);
			DeviceServiceSettings mss = dev.getSettings().getCamSettings().getMotionServiceSettings();
			if (dev != null && mss != null) {
				NotificationSettings ns = mss.getNotificationSettings();

				dev.getSettings().getCamSettings().setMotionEnabled(true);
				ns.setEmailNotificationEnabled(false);
				ns.setPushNotificationEnabled(true);
				
				dev.getSettings().getCamSettings().setMotionSensitivity(3);

				DevicesManager.getInstance().updateDevice(dev, null);
			}
		} catch (Exception ex) {
		}
	}

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	public LinkedList<String> getMyAutodonkList() {
		return this.myAutodonkList;
	}

	public int getNumOfMyAutodonk() {
		return this.myAutodonkList.size();
	}

	public long getMotionLastReceivedTime() {
		return this.motionLastReceivedTime;
	}

	public boolean isDevice() {
		return this.device;
	}

	/**
	 * For user u1 and pairs "a=1" it sends "modify-device|u1|a=1|" to the device. Nothing is sent
	 * for empty pairs or when no ConnectionManager exists.
	 */
	void modifyDevice(String device, String keyValuePairs) {
		if (ConnectionManager.getInstance() != null)  {
			String user = AuthenticationManager.getInstance().getCurrentUser().getAlias();
			if (keyValuePairs.length() > 0) {
				String cmd = "modify-device|" + user + "|";
				cmd += keyValuePairs + "|";
				ConnectionManager.getInstance().sendCmd(cmd, device);
			}
		}
	}

	/**
	 * Parsing is left wholly to DevicesManager; test is not passed on.
	 */
	void updateDeviceInfo(String device, String cmd_val, boolean test) {
		DevicesManager.getInstance().parseDeviceInfo(device, cmd_val);
	}

	/**
	 * Handling of the status change is left to DevicesManager.
	 */
	void onDeviceStatusChange(String deviceId) {
		DevicesManager.getInstance().handleDeviceStatusChange(deviceId);
	}
}
