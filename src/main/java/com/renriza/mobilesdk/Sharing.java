package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "sharing" part of the device settings: whether the camera is private (hidden from friends)
 * and the aliases of the friends it is shared with.
 */
public class Sharing implements Cloneable {

	/**
	 * Bit of the CXS device status that marks a private device. Bit 0 (offline) and bit 19
	 * (firmware upgrade) are read by DeviceStatus from the same value.
	 */
	static final int STATUS_PRIVATE = 0x0002;

	@Expose
	@SerializedName("hidden")
	private Boolean hidden;

	@Expose
	@SerializedName("shareList")
	private List<String> shareList;

	/**
	 * The share list is copied, so adding or removing a friend on the clone leaves this object as
	 * it was.
	 */
	@Override
	protected Sharing clone() {
		Sharing clone = null;
		try {
			clone = (Sharing) super.clone();
			if (shareList != null) {
				clone.shareList = new ArrayList<String>(shareList);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * Null while the state is unknown.
	 */
	public Boolean isHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSharedWith(String alias) {
		return shareList != null && shareList.contains(alias);
	}

	void addToShareList(String alias) {
		if (shareList == null) {
			shareList = new ArrayList<String>();
		}
		if (!shareList.contains(alias)) {
			shareList.add(alias);
		}
	}

	void removeFromShareList(String alias) {
		if (shareList != null) {
			shareList.remove(alias);
		}
	}

	/**
	 * Takes the private flag from the CXS status flags of the device.
	 */
	void applyStatus(int statusFlags) {
		hidden = (statusFlags & STATUS_PRIVATE) != 0;
	}
}
