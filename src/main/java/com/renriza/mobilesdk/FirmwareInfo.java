/*
 * Holds firmware version data read from JSON by Gson: the current version and, in a nested object,
 * the details of an available upgrade.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FirmwareInfo 
{
	@Expose
	@SerializedName("currentVersion")
	private String currentVersion;

	/**
	 * Null when the JSON has no upgradeAvailable object, so check it before reading the upgrade
	 * details.
	 */
	@Expose
	@SerializedName("upgradeAvailable")
	private FirmwareUpgradeAvailable upgradeAvailable;

	public String getCurrentVersion() 
	{
		return currentVersion;
	}
	
	public FirmwareUpgradeAvailable getUpgradeAvailable() 
	{
		return upgradeAvailable;
	}
	
	public class FirmwareUpgradeAvailable
	{
		@Expose
		@SerializedName("version")
		private String version;

		/**
		 * Gson reads this straight into a Date, so the accepted text format depends on the date
		 * settings of the Gson instance.
		 */
		@Expose
		@SerializedName("releaseDttm")
		private Date releaseDttm;

		@Expose
		@SerializedName("importanceLevel")
		private UpgradeImportanceLevel importanceLevel;

		@Expose
		@SerializedName("releaseNotesHtml")
		private String releaseNotesHtml;

		@Expose
		@SerializedName("releaseNotesPlainText")
		private String  releaseNotesPlainText;

		@Expose
		@SerializedName("releaseNotesUrl")
		private String  releaseNotesUrl;

		public String getVersion() 
		{
			return version;
		}
		
		public Date getReleaseDttm() 
		{
			return releaseDttm;
		}
		
		public UpgradeImportanceLevel getImportanceLevel() 
		{
			return importanceLevel;
		}
		
		public String getReleaseNotesHtml() 
		{
			return releaseNotesHtml;
		}
		
		public String getReleaseNotesPlainText() 
		{
			return releaseNotesPlainText;
		}
		
		public String getReleaseNotesUrl() 
		{
			return releaseNotesUrl;
		}
	}
	
	public enum UpgradeImportanceLevel
	{
		@Expose
		@SerializedName("N")
		NORMAL,
		
		@Expose
		@SerializedName("I")
		IMPORTANT,

		@Expose
		@SerializedName("C")
		CRITICAL
	}
}
