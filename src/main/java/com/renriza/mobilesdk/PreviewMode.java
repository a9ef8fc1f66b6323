/*
 * Holds a light's preview settings (the type LightSettings keeps in its previewMode field): which
 * quantity is previewed, whether the preview is active, and a numeric value, all bound to JSON
 * through Gson annotations. Unset fields stay null, and the value getter turns a null value into
 * 0.0f.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Retained
public class PreviewMode implements Cloneable {
	
	/* Preview Mode Type Enum */
	public static enum PreviewType {
		@SerializedName("intensity")
		INTENSITY("intensity"),
		
		@SerializedName("motionSensitivity")
		MOTIONSENSITIVITY("motionSensitivity");
		
		private String value;
		
		PreviewType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	};
	
	/* Preview State Enum */
	public static enum PreviewState {
		@SerializedName("A")
		ACTIVE("A"),
		
		@SerializedName("I")
		INACTIVE("I");
		
		private String value;
		
		PreviewState(String value) {	
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/* Serialized variables */
	@Expose @SerializedName("previewType")
	private PreviewType previewType;
	@Expose @SerializedName("previewState")
	private PreviewState previewState;
	@Expose @SerializedName("previewValue")
	private Float previewValue;
	
	@Override
	public PreviewMode clone() {
		PreviewMode clone = null;
		try {
			// A shallow copy is enough because every field is an enum or an immutable Float; null
			// is returned only if super.clone throws, which the catch prints and swallows.
			clone = (PreviewMode) super.clone();
		}
		catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return clone;
	}
		
	public PreviewState getPreviewState() {
		return this.previewState;
	}
	
	public void setPreviewState(PreviewState state) {
		if(previewState != state)
			previewState = state;
	}
	
	public PreviewType getPreviewType() {
		return this.previewType;
	}
	
	public void setPreviewType(PreviewType type) {
		if(previewType != type)
			previewType = type;
	}
	
	public float getPreviewValue() {
		return this.previewValue == null ? 0.0f : this.previewValue;
	}
	
	public void setPreviewValue(float value) {
		// Unboxes the stored Float for a numeric compare; a null field always takes the new value,
		// so setting 0.0f fills an unset field even though the getter already reported 0.0f.
		if(previewValue == null || previewValue != value) {
			previewValue = value;
		}
	}
	
}
