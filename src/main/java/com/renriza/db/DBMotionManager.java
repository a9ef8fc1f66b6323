package com.renriza.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sysalor.cxs.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Contains the most recent motion history database entries.
 */
public class DBMotionManager 
{
	/**
	 * represents a time period 
	 */
	public class RuntimeEventRange
	{
		public String m_oldstr;
		public String m_newstr;
		public RuntimeEventRange(final String oldstr, final String newstr)
		{
			m_oldstr = oldstr;
			m_newstr = newstr;
		}
	}
	
	private DBAdapter dbAdapter;
	private final int thumbnailSize;
	private Hashtable<String, RuntimeEventRange> ranges;
	
	/**
	 * Constructor.
	 * @param ctx App context, needed to initialize the database connection.
	 */
	public DBMotionManager(final Context ctx)
	{
		dbAdapter = null;
		thumbnailSize = 80;
		ranges = new Hashtable<String, RuntimeEventRange>();
		
		try 
		{
			dbAdapter = new DBAdapter(ctx);
			dbAdapter.open();
		}
		catch (Exception e) 
		{
			dbAdapter = null;
		}
	}
	
	/**
	 * Destructor.  Called by the garbage collector.
	 */
	@Override
	protected void finalize()
	{
		if (dbAdapter != null)
		{
			dbAdapter.close();
		}
		dbAdapter = null;
	}
	
	public void setRange(final String devId, final String oldstr, final String newstr)
	{
		RuntimeEventRange erange = new RuntimeEventRange(oldstr, newstr);
		ranges.put(devId, erange);
	}
	
	public RuntimeEventRange getRange(final String devId) 
	{
		RuntimeEventRange result = null;
		try
		{
			if (ranges.containsKey(devId))
			{
				result = ranges.get(devId);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds the motion history entries parsed from the given text.
	 */
	public void addMotionHistory(final String id, final String devId, final String historyStr)
	{
		try 
		{
			if (dbAdapter != null)
			{
				// tokenize by lines
				StringTokenizer st = new StringTokenizer(historyStr, "\n");
				while (st.hasMoreTokens())
				{
					final String line = st.nextToken();
					StringTokenizer linest = new StringTokenizer(line, ",");
					if (linest.countTokens() >= 4) 
					{
						final String date = linest.nextToken();
						final String event = linest.nextToken();
						final String url = linest.nextToken();
						final int total;
						try {
							total = Integer.parseInt(linest.nextToken());
						} catch (NumberFormatException nfe) {
							continue;
						}
						dbAdapter.addHistory(id, devId, date, event, url, total);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an event image to the database.
	 * @param id The image owner id.
	 * @param devId The device id that generated the motion event.
	 * @param dateStr The date at which the motion occurred.
	 * @param eventStr The seconds since epoch at which the motion occurred.
	 * @param url The file name of the event image.
	 * @param cv The byte buffer containing the event image.
	 */
	public void setMotionImageBuffer(final String id, 
			final String devId, final String dateStr, 
			final String eventStr, final String url, 
			final ByteBuffer cv) 
	{
		if (dbAdapter != null)
		{
			dbAdapter.addEventImage(id, devId, eventStr, url, cv.getBuffer());
		}
	}
	
	public void setHistoryRead(final String devId, final String eventStr) 
	{
		if (dbAdapter != null)
		{
			// Now set the history read for the event.
		    dbAdapter.setHistoryRead(devId, eventStr);
		}
	}

	/**
	 * Get a list of devices that have motion history in the most recent
	 * set of motion events.
	 * @param idStr The owner id.
	 * @return The hashtable of unique devids and the number motion images
	 *         associated with each one.
	 */	
	public LinkedHashMap<String, Integer> getDevInHistory(final String idStr)
	{
		LinkedHashMap<String, Integer> devInHistories = null;
		try {
			if (dbAdapter != null)
			{
				Cursor cursor = dbAdapter.getDevInHistory(idStr);
				if (cursor != null) 
				{
					cursor.moveToFirst();
					if (cursor.getCount() > 0)
					{
						LinkedHashMap<String, Integer> entries = new LinkedHashMap<String, Integer>();
						// Go through all entries 
					    do {
					    	final String devid = cursor.getString(0);
					        final int total = cursor.getInt(1);
					       
					        // add to the hashtable
					        final Integer total_i = new Integer(total);
					    	entries.put(devid, total_i);
					    	
		                    boolean result = cursor.moveToNext();
		                    if (!result)
		                    {
		                    	break;
		                    }
					    } while (true);
					    // only hand out the map once all entries were read
					    devInHistories = entries;
					}
					cursor.close();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return devInHistories;
	}
	
	public LinkedHashMap<String, Integer> getReadDevInHistory(final String idStr)
	{
		LinkedHashMap<String, Integer> result = null;
		try 
		{
			if (dbAdapter != null)
			{
				Cursor cursor = dbAdapter.getReadDevInHistory(idStr);
				if (cursor != null) 
				{
					cursor.moveToFirst();
					if (cursor.getCount() > 0)
					{
						LinkedHashMap<String, Integer> entries = new LinkedHashMap<String, Integer>();
						// Go through all entries 
					    do {
					    	final String devid = cursor.getString(0);
					        final int isread_cnt = cursor.getInt(1);
					           
					        // add to the hashtable
					        final Integer isread_i = new Integer(isread_cnt);
					        entries.put(devid, isread_i);
					    	
		                    // Advance to the next entry
		                    boolean ret = cursor.moveToNext();
		                    if (!ret) {
		                         break;  
		                    }
					    } while (true);
					    // only hand out the map once all entries were read
					    result = entries;
					}
					cursor.close();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Get a hashtable of motion hashtables that are unique to the 
	 * specified device.
	 * @param devId The device id to use as the key.
	 * @return The list of motion histories associated with the device.
	 */
	public LinkedHashMap<String, DBMotionHistory> getMotionHistory(final String devId)
	{
		LinkedHashMap<String, DBMotionHistory> result = null;
		try {
			if (dbAdapter != null)
			{
				Cursor cursor = dbAdapter.getHistoryCursorById(devId);
				if (cursor != null) 
				{
					LinkedHashMap<String, DBMotionHistory> histories = new LinkedHashMap<String, DBMotionHistory>();
					try {
					// Go through the list of entries
					cursor.moveToFirst();
					if (cursor.getCount() > 0) 
					{
						do {
							// Get the next devid from the current history
							DBMotionHistory history = new DBMotionHistory();
		
							// get the device id
					    	final int devid_col = cursor.getColumnIndex("devid");
							final String devid = cursor.getString(devid_col);
							history.m_devId = devid;
							
							// get eventstr
							final int eventstr_col = cursor.getColumnIndex("event");
							final String eventstr = cursor.getString(eventstr_col);       
				    		history.m_eventStr = eventstr;
				    		
				    		// get datestr
							final int datestr_col = cursor.getColumnIndex("date");
							final String datestr = cursor.getString(datestr_col);
				    		history.m_dateStr = datestr;
				    		
				    		// get read status
				    		final int isread_col = cursor.getColumnIndex("isread");
				    		final int isread_i = cursor.getInt(isread_col);
				    		final boolean isread = (isread_i == 1);
				    		history.m_isRead = isread;
				    		
				    		// get the url
				    		final int url_col = cursor.getColumnIndex("url");
				    		final String urlStr = cursor.getString(url_col);
				    		history.m_urlStr = urlStr;
				    		
				    		// get the total number
				    		final int total_col = cursor.getColumnIndex("total");
				    		final int total_num = cursor.getInt(total_col);
				    		history.m_total = total_num;
				    		
				    		// Decoded thumbnail
				    		{
					    		byte [] devimage = dbAdapter.getEventImage(history.m_devId, history.m_eventStr, 0);
					    		if(devimage != null)
					    		{
					    			if(devimage.length > 0)
					    			{
					    				Bitmap varBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(devimage), null, null);
					    				if (varBitmap != null)
					    				{
					    					history.m_thumbnailBitmap = Bitmap.createScaledBitmap(varBitmap, thumbnailSize, thumbnailSize, false );
					    					varBitmap.recycle();
					    				}
					    			}
					    		}
				    		}
		                    
		                    // number of images of this event that were already read
		                    int numOfReadImage = dbAdapter.getNumOfReadEventImage(devId, history.m_eventStr);
		                    history.m_numOfReadImage = numOfReadImage;
		                    
		                    // add to the appropriate hashtable
		                    histories.put(history.m_eventStr, history);
		                    
		                    // Advance to the next entry
		                    boolean ret = cursor.moveToNext();
		                    if (!ret) break;  
		                }
		                while (true);
				    }
					} finally {
						cursor.close();
					}
					result = histories;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public int getCount(final String devId)
	{
		int result = 0;
		if (dbAdapter != null)
		{
			result = dbAdapter.getCount(devId);
		}
		return result;
	}
	
	public String getOldestNewestEventStrFromDB(final String devId, final boolean fromOldest)
	{
		String eventStr = null;
		if (dbAdapter != null)
		{
			eventStr = dbAdapter.getOldestNewestEventStrFromDB(devId, fromOldest);
		}
		return eventStr;
	}
	
	/**
	 * Clears the database.
	 */
	public void clear()
	{
		if (dbAdapter != null)
		{
			dbAdapter.emptyTable();
		}
	}
	
	/**
	 * Deletes the history of the given device.
	 */
	public void deleteHistory(final String devId)
	{
		if (dbAdapter != null)
		{
			dbAdapter.deleteHistory(devId);
		}
	}

	/**
	 * Deletes an event for a device with the given time stamp.
	 * @param devId The id of the device.
	 * @param eventStr The seconds since epoch at which the event occurred.
	 */
	public void deleteEvent(final String devId, final String eventStr)
	{
		if (dbAdapter != null)
		{
			dbAdapter.deleteEvent(devId, eventStr);
		}
	}
	
	/**
	 * Get the motion event at the specified position in the image list
	 * @param devId device id
	 * @param eventStr event seconds since epoch
	 * @param pos position of the image within the list of images
	 *            that have been captured with the specified time
	 * @return The event images
	 */
	public DBMotionEvent getImageEventAt(final String devId, final String eventStr, final int pos)
	{
		DBMotionEvent result = null;
		if (dbAdapter != null)
		{
			Cursor cursor = null;
			try {
				cursor = dbAdapter.getEventImageCursor(devId, eventStr, pos);
				if (cursor != null) 
				{
					DBMotionEvent event = new DBMotionEvent();
					event.m_devId = devId;
					event.m_eventStr = eventStr;
		
					// get read status
					int isread_col = cursor.getColumnIndex("isread");
					int isread_i = cursor.getInt(isread_col);
					boolean isread = false;
					if (isread_i == 1) {
						isread = true;
					}	
					event.m_isRead = isread;
					
					// Get the file of the image
					int url_col = cursor.getColumnIndex("file");
					String urlStr = cursor.getString(url_col);
					event.m_fileStr = urlStr;
					
					// Retrieve and decode the event image
					{
						int bb_col = cursor.getColumnIndex("bb");
						final byte [] bb_image = cursor.getBlob(bb_col);
						if (bb_image != null)	{
							if (bb_image.length > 0)
							{
								Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bb_image), null, null);
								event.m_bitmap = bitmap;
							}
						}
					}
					
					cursor.close();
					result = event;
				}
			} catch (final Exception e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * @return total number of images available from all events.
	 */
	public int getTotalNumOfImages() {
		int result = 0;
		if (dbAdapter != null)
		{
			result = dbAdapter.getTotalNumOfImages();
		}
		return result;
	}
	
	/**
	 * @return 60x60 display bitmap derived from the image inserted into the DB
	 */
	public Bitmap getMostRecentEventImage(final String devId) {
		Bitmap result = null;
		if (dbAdapter != null)
		{
			byte [] devimage = dbAdapter.getMostRecentEventImage(devId);
    		if (devimage != null)
    		{
    			if (devimage.length > 0)
    			{
    				Bitmap varBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(devimage), null, null);
    				if (varBitmap != null)
    				{
    					result = Bitmap.createScaledBitmap(varBitmap, 60, 60, false );
    					varBitmap.recycle();
    				}
    			}
    		}
		}
		return result;
	}
	
	/*
	 * deletes the image associated with the device id, event str, and image position within the list
	 */
	public void deleteImage(final String devId, final String eventStr, final int pos)
	{
		if (dbAdapter != null)
		{
			dbAdapter.deleteImage(devId, eventStr, pos);
		}
	}
}
