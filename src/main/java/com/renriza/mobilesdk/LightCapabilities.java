/*
 * Describes what a light supports, as read from JSON by Gson: its type, allowed switch states and
 * programs, schedule kind, preset options and intensity range. Each enum pairs a constant with the
 * same text its @SerializedName gives, so getValue returns the JSON form. Getters for boxed
 * numbers and flags turn an absent value into 0 or false, while the list and enum getters return
 * null when the key was missing.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LightCapabilities
{
	public enum Schedule
	{
		@SerializedName("BASIC1")
		BASIC1("BASIC1"),
		
		@SerializedName("FULL")
		FULL("FULL"),
		
		@SerializedName("COUNTDOWN")
		COUNTDOWN("COUNTDOWN"),
		
		@SerializedName("DUSKDAWN1")
		DUSKDAWN1("DUSKDAWN1");

		private final String value;

		Schedule(String schedule) 
		{
			this.value = schedule;
		}

		public String getValue() 
		{
			return this.value;
		}
	}
	
	public enum PresetType
	{
		@SerializedName("CHOOSE")
		CHOOSE("CHOOSE"),
		
		@SerializedName("ANY")
		ANY("ANY");
		
		private final String value;

		PresetType(String presetType) 
		{
			this.value = presetType;
		}

		public String getValue() 
		{
			return this.value;
		}
	}
	
	public enum Type
	{
		@SerializedName("indoor")
		INDOOR("indoor"),
		
		@SerializedName("outdoor")
		OUTDOOR("outdoor"),
		
		@SerializedName("nightlight")
		NIGHTLIGHT("nightlight");
		
		Type(String type)
		{
			this.value = type;
		}
		
		private final String value;
		
		public String getValue()
		{
			return this.value;
		}
	}

	public enum SwitchState
	{
		@SerializedName("on")
		ON("on"),
		
		@SerializedName("off")
		OFF("off"),
		
		@SerializedName("program")
		PROGRAM("program");
		
		private final String value;
		
		SwitchState(String value)
		{
			this.value = value;
		}
		
		public String getValue()
		{
			return this.value;
		}
	}
	
	/**
	 * SCHEDULE maps to "schedule" and DUSKDAWN to "duskDawn". ON and OFF share the strings "on"
	 * and "off" with SwitchState but are a separate type, so a value of one cannot stand in for
	 * the other.
	 */
	public enum Program
	{
		@SerializedName("schedule")
		SCHEDULE("schedule"),
		
		@SerializedName("duskDawn")
		DUSKDAWN("duskDawn"),
		
		@SerializedName("on")
		ON("on"),
		
		@SerializedName("off")
		OFF("off");
		
		private String value;
		
		Program(String program)
		{
			this.value = program;
		}
		
		public String getValue()
		{
			return this.value;
		}
	}

	@Expose
	@SerializedName("type")
	private Type type;
	
	@Expose
	@SerializedName("switchStateList")
	private List<SwitchState> switchStateList;

	@Expose
	@SerializedName("programList")
	private List<Program> programList;

	@Expose
	@SerializedName("schedule")
	private Schedule schedule;

	@Expose
	@SerializedName("triggerDuration")
	private Boolean triggerDuration;

	@Expose
	@SerializedName("presetType")
	private PresetType presetType;

	@Expose
	@SerializedName("numPresets")
	private Integer numPresets;

	/**
	 * Each inner list is one group of integers from the JSON array of arrays, so [[1,2],[3]] gives
	 * two lists. The getter returns it without checking it against numPresets.
	 */
	@Expose
	@SerializedName("presetOptionList")
	private List<List<Integer>> presetOptionList;

	@Expose
	@SerializedName("intensityMin")
	private Integer intensityMin;
	
	@Expose
	@SerializedName("intensityMax")
	private Integer intensityMax;

	@Expose
	@SerializedName("setPreset")
	private Boolean setPreset;

	@Expose
	@SerializedName("setIntensity")
	private Boolean setIntensity;
	
    public Type getType()
    {
        return this.type;
    }

	public PresetType getPresetType()
	{
		return this.presetType;
	}

	public int getNumPresets()
	{
		return this.numPresets == null ? 0 : this.numPresets.intValue();
	}

	public List<List<Integer>> getPresetOptionList()
	{
		return this.presetOptionList;
	}

	public boolean isTriggerDuration()
	{
		return this.triggerDuration == null ? false : this.triggerDuration.booleanValue();
	}

	public List<Program> getPrograms()
	{
		return this.programList;
	}

	public Schedule getSchedule()
	{
		return this.schedule;
	}

	/**
	 * With both intensity keys missing, min and max both read 0, so a caller cannot tell an absent
	 * range from a 0-to-0 one.
	 */
	public int getIntensityMin()
	{
		return this.intensityMin == null ? 0 : this.intensityMin.intValue();
	}

	public int getIntensityMax()
	{
		return this.intensityMax == null ? 0 : this.intensityMax.intValue();
	}

	public List<SwitchState> getSwitchStateList()
	{
		return this.switchStateList;
	}

	/**
	 * Returns the boxed Boolean; the null check makes it yield false rather than null when
	 * setPreset was absent.
	 */
	public Boolean isSetPresetSupported()
	{
		return setPreset == null ? false : setPreset;
	}

	public boolean isSetIntensitySupported()
	{
		return setIntensity == null ? false : setIntensity.booleanValue();
	}
}
