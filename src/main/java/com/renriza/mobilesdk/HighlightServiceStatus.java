/*
 * Reads highlight service limits and detection lists out of the generic ServiceParams fields. The
 * comma-separated opt1 and opt2 strings are parsed into Detection lists the first time they are
 * requested.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.List;

public class HighlightServiceStatus extends ServiceParams
{
	private List<Highlight.Detection> requiredDetections;
	private List<Highlight.Detection> excludedDetections;

	public String getServiceType()
	{
		return this.serviceType;
	}

	public int getSourceDurationHoursMax()
	{
		return this.val1;
	}

	public int getDurationSecMax()
	{
		return this.val2;
	}

	/**
	 * Caches the parsed list when parsing yields one. When opt1 is null or empty the result is
	 * null, and parsing runs again on the next call.
	 */
	public List<Highlight.Detection> getRequiredDetections()
	{
		if (requiredDetections != null)
		{
			return requiredDetections;
		}
		else
		{
			requiredDetections = parseDetections(this.opt1);
			return requiredDetections;
		}
	}

	public List<Highlight.Detection> getExcludedDetections()
	{
		if (excludedDetections != null)
		{
			return excludedDetections;
		}
		else
		{
			excludedDetections = parseDetections(this.opt2);
			return excludedDetections;
		}
	}

	private List<Highlight.Detection> parseDetections(String detectionsStr)
	{
		if (detectionsStr == null || detectionsStr.equals("")) return null;

		List<Highlight.Detection> detections = null;
		// For "a,b" this gives two entries, each passed to Detection.fromValue; a lone "," splits
		// to an empty array, so null is returned.
		String[] detectionsStrArray = detectionsStr.split(",");
		if (detectionsStrArray != null && detectionsStrArray.length > 0)
		{
			detections = new ArrayList<Highlight.Detection>();
			for (String detection : detectionsStrArray)
			{
				detections.add(Highlight.Detection.fromValue(detection));
			}
		}
		return detections;
	}
}
