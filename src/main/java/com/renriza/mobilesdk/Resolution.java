package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One video resolution a camera offers, e.g. id and name "640x360". Two resolutions are equal
 * when id, width and height match.
 */
public class Resolution {

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("width")
	private Integer width;

	@Expose
	@SerializedName("height")
	private Integer height;

	public Resolution() {
	}

	public Resolution(String id, String name, int width, int height) {
		this.id = id;
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public String getId() {
		return id;
	}

	public int getWidth() {
		return width == null ? 0 : width;
	}

	public int getHeight() {
		return height == null ? 0 : height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Resolution)) {
			return false;
		}
		Resolution r = (Resolution) o;
		return (id == null ? r.id == null : id.equals(r.id))
				&& getWidth() == r.getWidth() && getHeight() == r.getHeight();
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 * 31 + getWidth() * 31 + getHeight();
	}

	/**
	 * The label the settings screen shows: the name, or the id when there is no name.
	 */
	@Override
	public String toString() {
		return name != null ? name : id;
	}
}
