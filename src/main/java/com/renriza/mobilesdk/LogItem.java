package com.renriza.mobilesdk;

/**
 * One activity log entry posted to /activityLog/entries. It is written with every field (not
 * only the exposed ones), so the field names are the JSON keys.
 */
public class LogItem {

	public enum LogType {
		ISSUE
	}

	private String userAlias;
	private String deviceAlias;
	private LogType logType;
	private String category;
	private String action;
	private String code;
	private String descr;
	private String clientAppId;
	private String clientAppName;
	private String clientAppVersion;

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}

	public void setLogType(LogType logType) {
		this.logType = logType;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public void setClientAppId(String clientAppId) {
		this.clientAppId = clientAppId;
	}

	public void setClientAppName(String clientAppName) {
		this.clientAppName = clientAppName;
	}

	public void setClientAppVersion(String clientAppVersion) {
		this.clientAppVersion = clientAppVersion;
	}
}
