package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One mailing list of the user (/users/self/emailLists). The name is also the path segment of
 * PUT /users/self/emailLists/{name}.
 */
public class EmailSubscription {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("subscribed")
	private Boolean subscribed;

	public String getName() {
		return name;
	}
}
