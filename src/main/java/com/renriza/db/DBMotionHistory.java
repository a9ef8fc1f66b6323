/*
 * Holds the values of one motion-history entry and turns its event string into a display label.
 * getFormattedText reads a timestamp from m_eventStr and caches the result in m_formattedText.
 */
package com.renriza.db;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBMotionHistory {

	public String m_devId;
	public String m_eventStr;
	public String m_dateStr;
	public boolean m_isRead;
	public String m_formattedText;
	public int m_numOfReadImage;
	
	public Bitmap m_thumbnailBitmap;
	public String m_urlStr;
	public int m_total;
	
	/**
	 * Builds "hh:mm:ss - Today" when the event falls on the current day, otherwise "hh:mm:ss -
	 * MM/DD/YYYY", and caches it after the first successful parse.
	 */
	public String getFormattedText()
	{
		if(m_formattedText==null)
		{
			// Expects YYYY-MM-DD_hh.mm.ss anywhere in the string; the dots are unescaped, so any
			// single character is accepted between hour, minute and second.
			String pattern = "(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2}).(\\d{2}).(\\d{2})";
			String input=m_eventStr;
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(input);
			if(m.find())
			{
				String yearStr=m.group(1);
				String monthStr=m.group(2);
				String dayStr=m.group(3);
				
				String hourStr=m.group(4);
				String minuteStr=m.group(5);
				String secondStr=m.group(6);
				
				int year=Integer.parseInt(yearStr);
				int month=Integer.parseInt(monthStr);
				int day=Integer.parseInt(dayStr);
			
				int hour=Integer.parseInt(hourStr);
				int minute=Integer.parseInt(minuteStr);
				int second=Integer.parseInt(secondStr);
				
				// Calendar months are zero-based, so month 12 becomes 11.
				GregorianCalendar historyTime=new GregorianCalendar(year, month-1, day, hour, minute, second);
				GregorianCalendar now=new GregorianCalendar();
				m_formattedText=hourStr+":"+minuteStr+":"+secondStr+" - ";
				boolean sameDay=true;
				if(historyTime.get(Calendar.YEAR)!=now.get(Calendar.YEAR))
					sameDay=false;
				else if(historyTime.get(Calendar.MONTH)!=now.get(Calendar.MONTH))
					sameDay=false;
				else if(historyTime.get(Calendar.DAY_OF_MONTH)!=now.get(Calendar.DAY_OF_MONTH))
					sameDay=false;
				if(sameDay)
				{
					m_formattedText+="Today";
				}
				else
				{
					m_formattedText+=monthStr+"/"+dayStr+"/"+yearStr;
				}
			}
		}
		// When the pattern never matched, the label stays null, the raw event string is returned,
		// and parsing runs again on the next call.
		return m_formattedText==null?m_eventStr:m_formattedText;
	}
}
