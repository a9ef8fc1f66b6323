/*
 * Models one event record read from and written to JSON through Gson. Each exposed field is bound
 * to the JSON key in its @SerializedName, and nested objects map onto the inner Values, Media and
 * EventMediaObject classes. The start time is kept as the raw string received and is only turned
 * into a Date when getStartTime is called. Boxed Boolean and Integer fields let an absent key stay
 * null, and several getters turn that null into false or 0 instead of unboxing it. Both enums pair
 * each constant with the same string Gson reads and writes, so getValue returns the wire form.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.util.ISO8601DateParser;

import java.util.Date;

public class Event 
{
	@Expose
	@SerializedName("id")	
	private String eventId;
	
	/**
	 * Held as unparsed timestamp text; setStartTime stores whatever string it is given without
	 * checking its format.
	 */
	@Expose
	@SerializedName("dttm")
	private String startTime;

	@Expose
	@SerializedName("type")
	private Type type;

	@Expose
	@SerializedName("srcType")
	private SourceType sourceType;

	@Expose
	@SerializedName("srcId")
	private String sourceId;

	@Expose
	@SerializedName("deviceAlias")
	private String deviceAlias;

	@Expose
	@SerializedName("location")
	private String location;

	@Expose
	@SerializedName("duration")
	private Integer duration;

	@Expose
	@SerializedName("viewed")
	private Boolean viewed;

	@Expose
	@SerializedName("favorite")
	private Boolean favorite;

	@Expose
	@SerializedName("values")
	private Values values;

	@Expose
	@SerializedName("media")
	private Media media;
	
	@Expose
	@SerializedName("sharedPublic")
	private Boolean sharedPublic;
	
	@Expose
	@SerializedName("shareCode")
	private String shareCode;

	public Event()
	{
		
	}
	
	/**
	 * Sets only the id. Every other field stays null until it is set or filled from JSON, so the
	 * defaulting getters give 0 or false and the rest give null.
	 */
	public Event(String id)
	{
		this.eventId = id;
	}
	
	public String getID()
	{
		return eventId;
	}
	
	/**
	 * Parses startTime again on every call and keeps no cached Date, so the result depends
	 * entirely on ISO8601DateParser.parse each time.
	 */
	public Date getStartTime() 
	{
		return ISO8601DateParser.parse(startTime);
	}

	public void setStartTime(String startTime) 
	{
		this.startTime = startTime;
	}

	public Type getType() 
	{
		return type;
	}

	public void setType(Type type) 
	{
		this.type = type;
	}

	public SourceType getSourceType() 
	{
		return sourceType;
	}

	public String getSourceId() 
	{
		return sourceId;
	}

	public String getDeviceAlias() 
	{
		return deviceAlias;
	}

	public String getLocation() 
	{
		return location;
	}

	/**
	 * Returns 0 when "duration" was absent from the JSON. isViewed and isFavorite likewise treat
	 * a missing value as false.
	 */
	public int getDuration() 
	{
		return duration == null ? 0 : duration.intValue();
	}

	public boolean isViewed() 
	{
		return viewed == null ? false : viewed.booleanValue();
	}

	public boolean isFavorite() 
	{
		return favorite == null ? false : favorite.booleanValue();
	}
	
	/**
	 * Replaces any existing Values with a new empty one, discarding values read from JSON. When
	 * building an event locally, call this before getValues, because values stays null until it is
	 * set here or by deserialization.
	 */
	public void initValues()
	{
		values = new Values();
	}

	public Values getValues() 
	{
		return values;
	}

	public Media getMedia() 
	{
		return media;
	}
	
	/**
	 * Like isViewed and isFavorite, this getter treats a missing value as false instead of
	 * failing on unboxing.
	 */
	public boolean isSharedPublic() 
	{
		return sharedPublic == null ? false : sharedPublic.booleanValue();
	}
	
	/**
	 * Autoboxes into the Boolean field, so after this call isSharedPublic no longer falls back to
	 * its null default.
	 */
	public void setSharedPublic(boolean sharedPublic)
	{
		this.sharedPublic = sharedPublic;
	}
	
	public String getShareCode()
	{	
		return shareCode;
	}
	
	public void setShareCode(String shareCode)
	{	
		this.shareCode = shareCode;
	}

	public enum Type 
	{
		@SerializedName("LOG_ENTRY")
		LOG_ENTRY("LOG_ENTRY"),

		@SerializedName("AUDIO_DATAONLY")
		AUDIO_DATAONLY("AUDIO_DATAONLY"),

		@SerializedName("MOTION_MJPEG")
		MOTION_MJPEG("MOTION_MJPEG"),

		@SerializedName("MOTION_MP4")
		MOTION_MP4("MOTION_MP4"),

		@SerializedName("DOORBELL")
		DOORBELL("DOORBELL");

		private String value;

		private Type(String type) 
		{
			this.value = type;
		}

		public String getValue() 
		{
			return value;
		}
	}

	/**
	 * Wire names are lower case while constant names are upper case, so CAM is written as "cam"
	 * and getValue returns that lower-case form.
	 */
	public enum SourceType 
	{
		@SerializedName("cam")
		CAM("cam"),

		@SerializedName("widget")
		WIDGET("widget"),
		
		@SerializedName("user")
		USER("user");

		private String value;

		private SourceType(String srcType) 
		{
			this.value = srcType;
		}

		public String getValue() 
		{
			return value;
		}
	}

	/**
	 * Non-static inner class, so each instance is tied to an enclosing Event; initValues creates
	 * one from inside Event.
	 */
	public class Values 
	{
		/**
		 * The text, value, unit, category and code strings have plain setters, so they come back
		 * exactly as received or set, null included.
		 */
		@Expose
		@SerializedName("text")
		private String text;

		@Expose
		@SerializedName("val1")
		private String val1;

		@Expose
		@SerializedName("val2")
		private String val2;
		
		@Expose
		@SerializedName("unit1")
		private String unit1;

		@Expose
		@SerializedName("unit2")
		private String unit2;

		@Expose
		@SerializedName("cat")
		private String category;

		@Expose
		@SerializedName("code")
		private String code;
		
		@Expose
		@SerializedName("peopleCount")
		private Integer peopleCount;
		
		@Expose
		@SerializedName("objectCount")
		private Integer objectCount;

		public String getText() 
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		public String getVal2()
		{
			return val2;
		}

		public void setVal2(String val2) 
		{
			this.val2 = val2;
		}

		public String getVal1() 
		{
			return val1;
		}

		public void setVal1(String val1) 
		{
			this.val1 = val1;
		}

		public String getUnit1() 
		{
			return unit1;
		}

		public void setUnit1(String unit1) 
		{
			this.unit1 = unit1;
		}

		public String getUnit2() 
		{
			return unit2;
		}

		public void setUnit2(String unit2) 
		{
			this.unit2 = unit2;
		}

		public String getCode() 
		{
			return code;
		}

		public void setCode(String code) 
		{
			this.code = code;
		}

		public String getCategory() 
		{
			return category;
		}

		public void setCategory(String cat) 
		{
			this.category = cat;
		}
		
		/**
		 * A missing "peopleCount" counts as 0. getObjectCount has the same behaviour.
		 */
		public int getPeopleCount()
		{
		    return peopleCount == null ? 0 : peopleCount.intValue();
		}

		public int getObjectCount()
        {
            return objectCount == null ? 0 : objectCount.intValue();
        }
	}

	/**
	 * Groups an event's media entries; each getter returns its EventMediaObject, or null when that
	 * key was absent from the JSON.
	 */
	public class Media 
	{
		@Expose
		@SerializedName("imageFrames")
		private EventMediaObject imageFrames;
		
		@Expose
		@SerializedName("video")
		private EventMediaObject video;
		
		@Expose
		@SerializedName("videoCdn")
		private EventMediaObject videoCdn;
		
		@Expose
		@SerializedName("videoCdnInfo")
		private EventMediaObject videoCdnInfo;
		
		@Expose
		@SerializedName("objectTrack")
		private EventMediaObject objectTrack;
		
		@Expose
		@SerializedName("download")
		private EventMediaObject download;
		
		@Expose
		@SerializedName("thumbnail")
		private EventMediaObject thumbnail;

		public EventMediaObject getImageFrames() 
		{
			return this.imageFrames;
		}

		public EventMediaObject getVideo() 
		{
			return this.video;
		}

		public EventMediaObject getVideoCdn() 
		{
			return this.videoCdn;
		}
		
		public EventMediaObject getVideoCdnInfo() 
        {
            return this.videoCdnInfo;
        }

		public EventMediaObject getObjectTrack() 
		{
			return this.objectTrack;
		}

		public EventMediaObject getDownload() 
		{
			return this.download;
		}

		public EventMediaObject getThumbnail() 
		{
			return this.thumbnail;
		}
	}

	/**
	 * Describes one media entry; the JSON keys "w" and "h" fill width and height, which getW and
	 * getH return.
	 */
	public class EventMediaObject 
	{
		@Expose
		@SerializedName("num")		
		private Integer num;
		
		@Expose
		@SerializedName("contentType")
		private String contentType;
		
		@Expose
		@SerializedName("urlPattern")
		private String urlPattern;
		
		@Expose
		@SerializedName("w")		
		private Integer width;
		
		@Expose
		@SerializedName("h")		
		private Integer height;

		/**
		 * Unlike the Event getters, these return the boxed Integer, so callers must handle null
		 * before unboxing.
		 */
		public Integer getNum() 
		{
			return num;
		}
		
		public String getContentType() 
		{
			return contentType;
		}
		
		public String getUrlPattern() 
		{
			return urlPattern;
		}
		
		public Integer getW() 
		{
			return width;
		}

		public Integer getH() 
		{
			return height;
		}
	}
}
