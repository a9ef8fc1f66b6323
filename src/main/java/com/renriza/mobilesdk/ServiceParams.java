/*
 * Holds service settings as fields that Gson serializes under their SerializedName; the Integer
 * wrappers let a value stay null instead of zero.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class ServiceParams {
	
	public ServiceParams() {}
	
	@Expose
	@SerializedName(value="opt1")
	protected String opt1;
	
	@Expose
	@SerializedName(value="opt2")
	protected String opt2;
	
	@Expose
	@SerializedName(value="val1")
	protected Integer val1;
	
	
	@Expose
	@SerializedName(value="val2")
	protected Integer val2;
	
	
	@Expose
	@SerializedName(value="serviceType")
	protected String serviceType;
}
