/*
 * Models one schedule entry of a device as Gson-bound fields: what it does (type, function), when
 * it starts and ends (fixed times, sunrise or sunset occasions with offsets, or a duration), its
 * status and the weekdays it runs. Times are strings of the form HH:mm or HH:mm:ss, or "now", and
 * private helpers convert them to seconds of the day, with -1 meaning unparsable. When endType is
 * null the end time is not stored but derived from startTime plus duration, and setting it
 * rewrites the duration instead. Setters that change a value raise the modified flag.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents a scheduled task on a device.
 *
 */
public @Retained class Scheduler implements Cloneable
{
	
	/* Scheduling Interval Types */
	public static enum Type {
		@SerializedName("action")
		ACTION("action"),
		@SerializedName("filter")
		FILTER("filter");
		
		Type(String type) { this.value = type; }
		private String value;
		public String getValue() { return value; }
	}; 
		
	/* Event Function Types */
	public static enum Function {
		@SerializedName("cam/motion")
		CAM_MOTION("cam/motion"),
		@SerializedName("feed/motion")
		FEED_MOTION("feed/motion"),
		@SerializedName("feed/notification")
		FEED_NOTIFICATION("feed/notification"),
		@SerializedName("feed/pushNotification")
		FEED_NOTIFICATION_PUSH("feed/pushNotification"),
		@SerializedName("feed/emailNotification")
		FEED_NOTIFICATION_EMAIL("feed/emailNotification");
		
		Function(String function) { this.value = function; }
		private String value;
		public String getValue() { return value; }
	};
	
	/* Event Start Types */
	public static enum StartType {
		@SerializedName("time")
		TIME("time"),
		@SerializedName("occasion")
		OCCASION("occasion");
		
		StartType(String type) { this.value = type; }
		private String value;
		public String getValue() { return value; }
	}
	
	/* Event Start Occasions */
	public static enum StartOccasion {
		@SerializedName("sunrise")
		SUNRISE("sunrise"),
		@SerializedName("sunset")
		SUNSET("sunset");
		
		StartOccasion(String occasion) { this.value = occasion; }
		private String value;
		public String getValue() { return value; }
	}
	
	/* Event End Types */
	public static enum EndType { 
		@SerializedName("time")
		TIME("time"),
		@SerializedName("occasion")
		OCCASION("occasion"),
		@SerializedName("duration")
		DURATION("duration");
		
		EndType(String type) { this.value = type; }
		private String value;
		public String getValue() { return value; }
	}
	
	/* Event End Occasions */
	public static enum EndOccasion {
		@SerializedName("sunrise")
		SUNRISE("sunrise"),
		@SerializedName("sunset")
		SUNSET("sunset");
		
		EndOccasion(String occasion) { this.value = occasion; }
		private String value;
		public String getValue() { return value; }
	}

	/* Event Status */
	public static enum Status {
		@SerializedName("A")
		ACTIVE("A"),
		@SerializedName("I")
		INACTIVE("I"),
		@SerializedName("S")
		SINGLE_RUN("S");

		Status(String status) { this.value = status; }
		private String value;
		public String getValue() { return value; }
	}
	
	/* Serialized data members */
	@Expose @SerializedName("id")
	private String id;

	/**
	 * No method here assigns it, so its value comes from Gson; clone shares the same Date instance
	 * with the original.
	 */
	@Expose @SerializedName("lastModTime")
	private Date lastModTime;

	@Expose @SerializedName("deviceId")
	private String deviceId;

	@Expose @SerializedName("type")
	private Type type;

	@Expose @SerializedName("function")
	private Function function;

	@Expose @SerializedName("startType")
	private StartType startType;

	@Expose @SerializedName("endType")
	private EndType endType;

	@Expose @SerializedName("startTime")
	private String startTime;

	@Expose @SerializedName("endTime")
	private String endTime;

	@Expose @SerializedName("startOccasion")
	private StartOccasion startOccasion;

	@Expose @SerializedName("startOffsetSec")
	private Integer startOffsetSec;

	@Expose @SerializedName("endOccasion")
	private EndOccasion endOccasion;

	@Expose @SerializedName("endOffsetSec")
	private Integer endOffsetSec;

	/**
	 * Kept as an HH:mm:ss style string rather than seconds; getDurationSeconds parses it on each
	 * call, and it may reach or exceed 24 hours, e.g. "24:00:00".
	 */
	@Expose @SerializedName("duration")
	private String duration;

	@Expose @SerializedName("status")
	private Status status;

	/* Schedule is active for Monday */
	@Expose @SerializedName("mo")
	private Boolean mondayScheduled;

	/* Schedule is active for Tuesday */
	@Expose @SerializedName("tu")
	private Boolean tuesdayScheduled;

	/* Schedule is active for Wednesday */
	@Expose @SerializedName("we")
	private Boolean wednesdayScheduled;

	/* Schedule is active for Thursday */
	@Expose @SerializedName("th")
	private Boolean thursdayScheduled;

	/* Schedule is active for Friday */
	@Expose @SerializedName("fr")
	private Boolean fridayScheduled;

	/* Schedule is active for Saturday */
	@Expose @SerializedName("sa")
	private Boolean saturdayScheduled;

	/* Schedule is active for Sunday */
	@Expose @SerializedName("su")
	private Boolean sundayScheduled;

	/**
	 * Set to true by most setters, applyDuration and setEndTime when they change state, and never
	 * cleared in this class; clone copies its current value.
	 */
	private boolean modified = false;

	/**
	 * Shallow copy from Object.clone: enum, String and Integer fields are immutable, but
	 * lastModTime is the same Date object; null is returned only if super.clone throws.
	 */
	public @Override Scheduler clone()
	{
		Scheduler clone = null;
		try {
			clone = (Scheduler) super.clone();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return clone;
	}

	public boolean isOfType(Type type) {
		return this.type == type;
	}

	public boolean isForFunction(Function function) {
		return this.function == function;
	}

	/**
	 * Only INACTIVE yields false, so SINGLE_RUN and a null status both count as active.
	 */
	public boolean isActive() {
		return status != Status.INACTIVE;
	}

	public String getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * A null deviceId is ignored, so this setter cannot clear the field.
	 */
	public void setDeviceId(String deviceId) {
		if( deviceId != null ) {
			if( !deviceId.equals(this.deviceId) ) {
				this.deviceId = deviceId;
				modified = true;
			}
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if( this.type != type ) {
			this.type = type;
			modified = true;
		}
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		if( this.function != function ) {
			this.function = function;
			modified = true;
		}
	}

	public StartType getStartType() {
		return startType;
	}

	public void setStartType(StartType startType) {
		if( this.startType != startType ) {
			this.startType = startType;
			modified = true;
		}
	}

	public EndType getEndType() {
		return endType;
	}

	public void setEndType(EndType endType) {
		if( this.endType != endType ) {
			this.endType = endType;
			modified = true;
		}
	}

	public String getStartTime() {
		return startTime;
	}

	/**
	 * A null argument always marks the schedule modified, even if startTime was already null. When
	 * endType is null, changing the start also shifts the derived end time, because duration stays
	 * fixed.
	 */
	public void setStartTime(String startTime) {
		if( startTime == null || !startTime.equals(this.startTime) ) {
			this.startTime = startTime;
			modified = true;
		}
	}

	public String getEndTime() {
		String value = null;

		if( endType == null ) {
			// fixed end times are a virtuality for duration-based schedules
			// therefore we must gather values from elsewhere
			long duration = getDurationSeconds();
			long startDecimal = parseTimeOfDay(startTime);

			// Either value being -1 (missing or unparsable) leaves the result null. Example: start
			// "22:30" is 81000 s and duration "03:00:00" is 10800 s; the sum 91800 wraps modulo
			// 86400 to 5400, formatted as "01:30:00".
			if( duration >= 0 && startDecimal >= 0 ) {
				long endDecimal = (duration + startDecimal) % 86400;

				value = formatDuration(endDecimal);
			}
		} else {
			value = endTime;
		}

		return value;
	}

	public void setEndTime(String endTime) {
		if( endType == null ) {
			// fixed end times are a virtuality for duration-based schedules
			// therefore we must keep track of stuff elsewhere
			// for this simulation, arrive at a duration
			long startDecimal = parseTimeOfDay(startTime);

			// Without a parseable startTime the call does nothing, so on duration-based schedules
			// startTime must be set before the end time.
			if( startDecimal >= 0 ) {
				// Compares against the derived end time, not the endTime field, which this branch
				// never touches. A null endTime passes this test, but computeDuration then returns
				// -1, so applyDuration leaves duration alone while modified is still set.
				if( endTime == null || !endTime.equals(getEndTime()) ) {
					long duration = computeDuration(endTime);
					applyDuration(duration);
					modified = true;
				}
			}
		} else {
			if( endTime == null || !endTime.equals(this.endTime) ) {
				this.endTime = endTime;
				modified = true;
			}
		}
	}

	public StartOccasion getStartOccasion() {
		return startOccasion;
	}

	public void setStartOccasion(StartOccasion startOccasion) {
		if( this.startOccasion != startOccasion ) {
			this.startOccasion = startOccasion;
			modified = true;
		}
	}

	public Integer getStartOffsetSec() {
		return startOffsetSec;
	}

	public void setStartOffsetSec(Integer startOffsetSec) {
		// Null-safe comparison: null to null counts as unchanged, and any other difference,
		// including setting null, marks modified.
		if( this.startOffsetSec == null ? startOffsetSec != null : !this.startOffsetSec.equals(startOffsetSec) ) {
			this.startOffsetSec = startOffsetSec;
			modified = true;
		}
	}

	public EndOccasion getEndOccasion() {
		return endOccasion;
	}

	public void setEndOccasion(EndOccasion endOccasion) {
		if( this.endOccasion != endOccasion ) {
			this.endOccasion = endOccasion;
			modified = true;
		}
	}

	public Integer getEndOffsetSec() {
		return endOffsetSec;
	}

	public void setEndOffsetSec(Integer endOffsetSec) {
		if( this.endOffsetSec == null ? endOffsetSec != null : !this.endOffsetSec.equals(endOffsetSec) ) {
			this.endOffsetSec = endOffsetSec;
			modified = true;
		}
	}

	/**
	 * Returns -1 when duration is null or unparsable; a stored "now" yields the current seconds of
	 * the day rather than a length.
	 */
	public long getDurationSeconds() {
		return parseTimeOfDay(duration);
	}

	/**
	 * Zero or negative durations, including the -1 error value, are dropped; the stored string and
	 * the modified flag change only when the formatted text differs.
	 */
	private void applyDuration(long seconds) {
		if( seconds > 0 ) {
			String value = formatDuration(seconds);

			if( value != null && !value.equals(duration) ) {
				this.duration = value;
				modified = true;
			}
		}
	}

	/**
	 * Accepts any string that parseTimeOfDay reads as non-negative and stores it as given, without
	 * reformatting; invalid input is silently ignored, and unlike applyDuration this leaves
	 * modified unchanged.
	 */
	public void setDuration(String duration) {
		// validate
		long seconds = parseTimeOfDay(duration);

		if( seconds >= 0 ) {
			this.duration = duration;
		}
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		if( this.status != status ) {
			this.status = status;
			modified = true;
		}
	}

	public boolean isMondayScheduled() {
		return mondayScheduled == null ? false : mondayScheduled;
	}

	/**
	 * A null field counts as different, so the first call marks modified even when passing false,
	 * which the getter already reported. The other weekday setters behave the same way.
	 */
	public void setMondayScheduled(boolean mondayScheduled) {
		if( this.mondayScheduled == null || this.mondayScheduled != mondayScheduled ) {
			this.mondayScheduled = mondayScheduled;
			modified = true;
		}
	}

	public boolean isTuesdayScheduled() {
		return tuesdayScheduled == null ? false : tuesdayScheduled;
	}

	public void setTuesdayScheduled(boolean tuesdayScheduled) {
		if( this.tuesdayScheduled == null || this.tuesdayScheduled != tuesdayScheduled ) {
			this.tuesdayScheduled = tuesdayScheduled;
			modified = true;
		}
	}

	public boolean isWednesdayScheduled() {
		return wednesdayScheduled == null ? false : wednesdayScheduled;
	}

	public void setWednesdayScheduled(boolean wednesdayScheduled) {
		if( this.wednesdayScheduled == null || this.wednesdayScheduled != wednesdayScheduled ) {
			this.wednesdayScheduled = wednesdayScheduled;
			modified = true;
		}
	}

	public boolean isThursdayScheduled() {
		return thursdayScheduled == null ? false : thursdayScheduled;
	}

	public void setThursdayScheduled(boolean thursdayScheduled) {
		if( this.thursdayScheduled == null || this.thursdayScheduled != thursdayScheduled ) {
			this.thursdayScheduled = thursdayScheduled;
			modified = true;
		}
	}

	public boolean isFridayScheduled() {
		return fridayScheduled == null ? false : fridayScheduled;
	}

	public void setFridayScheduled(boolean fridayScheduled) {
		if( this.fridayScheduled == null || this.fridayScheduled != fridayScheduled ) {
			this.fridayScheduled = fridayScheduled;
			modified = true;
		}
	}

	public boolean isSaturdayScheduled() {
		return saturdayScheduled == null ? false : saturdayScheduled;
	}

	public void setSaturdayScheduled(boolean saturdayScheduled) {
		if( this.saturdayScheduled == null || this.saturdayScheduled != saturdayScheduled ) {
			this.saturdayScheduled = saturdayScheduled;
			modified = true;
		}
	}

	public boolean isSundayScheduled() {
		return sundayScheduled == null ? false : sundayScheduled;
	}

	public void setSundayScheduled(boolean sundayScheduled) {
		if( this.sundayScheduled == null || this.sundayScheduled != sundayScheduled ) {
			this.sundayScheduled = sundayScheduled;
			modified = true;
		}
	}

	public Date getLastModTime() {
		return lastModTime;
	}


	// duration calculations have start times in sync
	private long computeDuration(String endTime) {
		long result = -1;

		if( startTime != null && endTime != null ) {
			long startDecimal = parseTimeOfDay(startTime), endDecimal = parseTimeOfDay(endTime);
			long delta = endDecimal - startDecimal;

			// An end at or before the start is read as crossing midnight. Example: start "22:00"
			// (79200) and end "02:00" (7200) give -72000, plus 86400 is 14400, i.e. four hours;
			// equal times give a full 86400.
			if( delta <= 0 ) { // assume wrapped
				delta += 86400;  // add seconds in a day
			}

			// The -1 check comes after the wrap, so a parse failure still yields -1 rather than a
			// shifted value.
			result = (startDecimal < 0 || endDecimal < 0) ? -1 : delta;
		}

		return result;
	}

	private long parseTimeOfDay(String value) {
		long result = -1;

		// are we doing 'now' or fixed time?
		if( "now".equals(value) ) {
			// Current time of day in seconds since UTC midnight, because currentTimeMillis counts
			// from the epoch.
			result = (System.currentTimeMillis() / 1000) % 86400;
		} else {
			// HH:mm:ss
			int[] parts = splitTimeParts(value);

			if( parts == null ) {
				result = -1;
			} else {
				// Fields are not range-checked: "25:90" gives 95400, and negative parts can drive
				// the result below zero, which callers treat as invalid.
				result = parts[0]*3600 + parts[1]*60;

				if( parts.length == 3 ) {
					result += parts[2];
				}
			}
		}

		return result;
	}

	/**
	 * Negative input returns null; non-negative input gives at least two hour digits.
	 */
	private String formatDuration(long seconds) {
		String value = null;

		if( seconds < 0 ) {
			value = null;
		} else {
			value = "";

			// format up until hours
			SimpleDateFormat sdf = new SimpleDateFormat(":mm:ss", Locale.getDefault());
			// Formatting the milliseconds in UTC makes the :mm:ss part the plain remainder of the
			// seconds, unaffected by the device time zone. Hours come separately from seconds /
			// 3600 and are not wrapped at 24, so 90061 becomes "25:01:01".
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date(seconds * 1000);

			// hours
			long hours = seconds / 3600;

			// build string
			value += String.format("%02d", hours);

			// finish with minutes and seconds
			value += sdf.format(date);
		}

		return value;
	}

	private int[] splitTimeParts(String time) {
		int[] result = null;

		try {
			if (time != null) {
				// String.split drops trailing empty pieces, so "12:30:" is read as two parts. A
				// value with fewer than two or more than three parts, or any non-integer part such
				// as one with spaces, gives null.
				String[] parts = time.split(":");// HH:mm:ss

				if (parts == null || parts.length < 2 || parts.length > 3) {
					result = null;
				} else {
					result = new int[parts.length];

					for (int i = 0; i < parts.length; i++) {
						result[i] = Integer.parseInt(parts[i]);
					}
				}
			}
		} catch(Exception e) {
			result = null;
		}

		return result;
	}

}
