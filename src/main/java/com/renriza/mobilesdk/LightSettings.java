package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represents the settings for a Light device.
 *
 */
public @Retained class LightSettings implements Cloneable {
	
	@Expose @SerializedName("switchState")
	private LightCapabilities.SwitchState switchState;
	
	@Expose @SerializedName("presetLevelList")
	private List<Integer> presetLevelList;
	
	@Expose @SerializedName("program")
	private LightCapabilities.Program program;
	
	@Expose @SerializedName("triggerDuration")
	private String triggerDuration;
	
	@Expose @SerializedName("preset")
	private Integer preset;
	
	@Expose @SerializedName("intensity")
	private Integer intensity;
	
	@Expose @SerializedName("schedule")
	private Scheduler schedule;
	
	@Expose @SerializedName("previewMode")
	private PreviewMode previewMode;
	
	/**
	 * Object.clone copies fields shallowly. The schedule, the preview mode and the preset list are
	 * copied again so that edits to the clone don't reach this object. The enums, Strings and
	 * Integers can stay shared because they are immutable. Returns null only if super.clone
	 * throws, which the Cloneable marker rules out.
	 */
	protected @Override LightSettings clone() {
		LightSettings clone = null;
		try {
			clone = (LightSettings) super.clone();
			if(this.schedule != null)
				clone.schedule = this.schedule.clone();
			
			if(this.previewMode != null)
				clone.previewMode = this.previewMode.clone();
			
			// A new list means adding or removing levels on the clone leaves this object's list
			// unchanged. The Integer elements themselves can be shared.
			if(this.presetLevelList != null) {
				clone.presetLevelList = new ArrayList<Integer>();
				clone.presetLevelList.addAll(this.presetLevelList);
			}
		}
		catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return clone;
	}
	
	/**
	 * 
	 * @return the current {@link LightCapabilities.SwitchState} of the light
	 */
	public LightCapabilities.SwitchState getSwitchState() {
		return switchState;
	}
	
	/**
	 * Sets the {@link LightCapabilities.SwitchState} of a light
	 * 
	 * @param switchState the {@link LightCapabilities.SwitchState}
	 */
	public void setSwitchState(LightCapabilities.SwitchState switchState) {
		if(this.switchState != switchState)
			this.switchState = switchState;
	}
	
	/**
	 * 
	 * @return the current preset level list on the light
	 */
	public List<Integer> getPresetLevelList() {
		// Returns the stored list itself, so changes made by the caller change these settings.
		return presetLevelList;
	}
	
	/**
	 * Sets the preset level list on the light
	 * 
	 * @param presetLevels the preset level list
	 */
	public void setPresetLevelList(List<Integer> presetLevels) { 
		this.presetLevelList = presetLevels;
	}
	
	/**
	 * 
	 * @return the current {@link LightCapabilities.Program} running on the light
	 */
	public LightCapabilities.Program getProgram() {
		return program;
	}
	
	/**
	 * Sets the {@link LightCapabilities.Program} of the light
	 * 
	 * @param program the {@link LightCapabilities.Program}
	 */
	public void setProgram(LightCapabilities.Program program) {
		if(this.program != program) {
			this.program = program;	
		}
	}
	
	/**
	 * 
	 * @return the duration of the light preset program.
	 */
	public String getTriggerDuration() {
		return triggerDuration;
	}
	
	/**
	 * Sets the duration of the light preset program.
	 * 
	 * @param triggerDuration the duration.
	 */
	public void setTriggerDuration(String triggerDuration) {
		// A null argument is ignored, so this setter can never clear a duration once it is set.
		if(triggerDuration != null) {
			if(!triggerDuration.equals(this.triggerDuration))
				this.triggerDuration = triggerDuration;
		}
	}
	
	/**
	 * 
	 * @return the preset level currently set on the light, or -1 if none is set.
	 */
	public int getPreset() {
		// -1 stands for "no preset", so a real preset value of -1 can't be told apart from unset.
		return preset == null ? -1 : preset;
	}
	
	/**
	 * Sets the light to a preset level.
	 * 
	 * @param preset the preset level.
	 */
	public void setPreset(int preset) {
		// The null check must come first; comparing a null Integer with an int would throw on
		// unboxing.
		if(this.preset == null || this.preset != preset)
			this.preset = preset;
	}
	
	/**
	 * 
	 * @return the currently set intensity of a light.
	 */
	public int getIntensity() {
		// Unset reads as 0, the same as an explicit intensity of 0.
		return intensity == null ? 0 : intensity;
	}
	
	/**
	 * Sets the intensity of a light
	 * 
	 * @param intensity the intensity.
	 */
	public void setIntensity(int intensity) {
		// The null check must come first to avoid unboxing a null Integer.
		if(this.intensity == null || this.intensity != intensity)
			this.intensity = intensity;
	}
	
	/**
	 * 
	 * @return the {@link Scheduler} for this light device
	 */
	public Scheduler getSchedule() {
		// An empty Scheduler is returned but not stored. Edits to it are kept only if it is passed
		// to setSchedule.
		return schedule == null ? new Scheduler() : schedule;
	}
	
	/**
	 * Sets the {@link Scheduler} object for this device.
	 * 
	 * @param schedule the scheduler object
	 */
	public void setSchedule(Scheduler schedule) {
		this.schedule = schedule;
	}
	
	/**
	 * Unlike getSchedule, this stores the new object, so it never returns null and later edits
	 * stay on these settings.
	 */
	public PreviewMode getPreviewMode() {
	  	if(this.previewMode == null)
	  		this.previewMode = new PreviewMode();
	  	return previewMode;
    }
	
	public void setPreviewMode(PreviewMode previewMode) {
		this.previewMode = previewMode;
    }
	
}
