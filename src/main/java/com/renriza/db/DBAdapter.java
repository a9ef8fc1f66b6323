/*
 * Stores motion-event history and image blobs in a two-table SQLite database and answers the
 * queries around them. open() must run before any other call, because it creates the helper and
 * the writable database that every method uses; close() releases both. mbhistory holds one row per
 * device event, keyed by devId + "-" + eventStr, with an image total and a read flag; mbevent
 * holds one row per image with its file name and blob. Query methods return a cursor already on
 * its first row, or null when nothing matches, and the caller must close it. Apart from open,
 * failures are caught inside each method and surface only as false, null, zero or no change.
 */
package com.renriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter
{
	/** Caution! Need to sync lock manually */
	private static Object lock=new Object();
	/** Caution! Need to sync lock manually */
    private DatabaseHelper dbHelper=null;
    /** Caution! Need to sync lock manually */
    private SQLiteDatabase database=null;
    private Context context=null;

    /**
     * Only keeps the context; no database exists until open() is called.
     */
    public DBAdapter(Context context)
    {
        this.context=context;
    }

    /**
     * Builds a new helper on each call; getWritableDatabase runs onCreate the first time the
     * database file is made, so the tables exist before any query.
     */
    public DBAdapter open() throws SQLException
    {
        dbHelper=new DatabaseHelper(context);
        database=dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * The null checks let this run even when open() was never called, and any close failure is
     * swallowed.
     */
    public void close()
    {
    	try
    	{
            if(database!=null)
            	database.close();
            if(dbHelper!=null)
            	dbHelper.close();		
    	}
    	catch(Exception e)
    	{
    	}
    }  
    
    
    /**
     * Drops and recreates both tables through onUpgrade, which removes every row; the version
     * numbers passed are not read by onUpgrade. This call does not take the lock.
     */
    public void emptyTable()
    {
    	try
    	{
    		dbHelper.onUpgrade(database, 0, 0);
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    /**
     * Removes every history row and every image row belonging to the owner, one table after the
     * other.
     */
    public void deleteOwner(String owner)
    {
    	String whereClause="owner=?";
    	synchronized(lock)
    	{
        	try
        	{
        		database.delete("mbhistory", whereClause, new String[]{owner});
        		database.delete("mbevent", whereClause, new String[]{owner});
        	}
        	catch(Exception e)
        	{
        	}
    	}
    }
    
    
    /**
     * Removes all history and image rows of one device across all owners.
     */
    public void deleteHistory(String devId)
    {
    	String whereClause="devid=?";
    	synchronized(lock)
    	{
        	try
        	{
        		database.delete("mbhistory", whereClause, new String[]{devId});
        		database.delete("mbevent", whereClause, new String[]{devId});
        	}
        	catch(Exception e)
        	{
        	}
    	}
    }
    
    
    /**
     * Removes one event of a device from both tables, with all of its images.
     */
    public void deleteEvent(String devId, String eventStr)
    {
    	String whereClause="devid=? AND event=?";
    	synchronized(lock)
    	{
        	try
        	{
        		database.delete("mbhistory", whereClause, new String[]{devId, eventStr});
        		database.delete("mbevent", whereClause, new String[]{devId, eventStr});
        	}
        	catch(Exception e)
        	{
        	}
    	}
    }
    
    
    /**
     * Removes the image at position index within the event and then lowers the event's total by
     * one. The file name is read from the indexed row, so every mbevent row of that device and
     * event with the same file name is deleted. Example: a total of 3 becomes 2; a total of 0
     * becomes -1, and the update is skipped.
     */
    public void deleteImage(String devId, String eventStr, int index)
    {
    	Cursor eventImageCursor=null;
    	String fileStr=null;
    	try
    	{
    		eventImageCursor=getEventImageCursor(devId, eventStr, index);
    		if(eventImageCursor==null)
    			return;
    		// getEventImageCursor has already moved to the requested row, so this reads that row's
    		// file name.
    		fileStr=eventImageCursor.getString(eventImageCursor.getColumnIndex("file"));
    		eventImageCursor.close();
    	}
    	catch(Exception e)
    	{
    		return;
    	}
 
    	String whereClause="devid=? AND event=? AND file=?";
    	synchronized(lock)
    	{
        	try
        	{
        		database.delete("mbevent", whereClause, new String[]{devId, eventStr, fileStr});
        	}
        	catch(Exception e)
        	{
        	}
    	}

		// mbevent has been deleted. So we need to decrement mbhistory total
    	Cursor historyCursor=getHistoryCursor(devId, eventStr);
    	// No history row for the event means there is no total to adjust.
    	if(historyCursor==null)
    		return;
    	int total=0;
    	try
    	{
            total=historyCursor.getInt(historyCursor.getColumnIndex("total"));
            historyCursor.close();
    		// Pre-decrement, so the value checked is the new total that will be written.
    		if(--total<0)
    			return;
    	}
    	catch(Exception e)
    	{
    		return;
    	}
    	
		ContentValues args=new ContentValues();
		args.put("total", total);
    	synchronized(lock)
    	{
        	try
        	{
        		// Uses the same devId + "-" + eventStr key that addHistory writes.
        		database.update("mbhistory", args, "devid_event=?", new String[]{devId+"-"+eventStr});
        	}
        	catch(Exception e)
        	{
        	}
    	}
    }
    
    
    /**
     * True when at least one mbhistory row has the key devId + "-" + eventStr; false on no row or
     * on any error.
     */
    public boolean checkHistoryExists(String devId, String eventStr)
    {
        Cursor c=null;
        boolean ret=false;
        try
        {
        	String selection="devid_event=?";
        	synchronized(lock)
        	{
        		c=database.query(true, "mbhistory", new String[]{"devid_event"}, selection, new String[]{devId+"-"+eventStr}, null, null, null, null);
        	}
        	if(c==null)
            	return ret;
            c.moveToFirst();
            ret=(c.getCount()>0);
            
            try
            {
            	c.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    
    /**
     * Returns the history row of one event, positioned on its first row; an empty result is closed
     * here and null is returned, so a non-null cursor always has data.
     */
    public Cursor getHistoryCursor(String devId, String eventStr)
    {
        try
        {
        	String selection="devid_event=?";
        	Cursor c=null;
        	synchronized(lock)
        	{
                c=database.query(true, "mbhistory", 
                		new String[]{"devid_event", "devid", "date", "event", "url", "total", "isread"}, 
                		selection, new String[]{devId+"-"+eventStr}, null, null, "devid_event DESC", null);
        	}
            if(c!=null)
            {
            	if(c.getCount()>0)
            	{
            		c.moveToFirst();
                	return c;
            	}
            	else
            	{
                    c.close();
            	}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    

	/** Need to close Cursor after use */
    public Cursor getEventImageCursor(String devId, String eventStr)
    {
        try
        {
        	String selection="devid=? AND event=?";
        	Cursor c=null;
        	synchronized(lock)
        	{
                // No ORDER BY is given, so the row order is whatever SQLite returns.
                c=database.query("mbevent", 
                		new String[]{"isread", "file", "bb"}, selection, new String[]{devId, eventStr}, null, null, null);
        	}
            if(c!=null)
            {
            	if(c.getCount()>0)
            	{
            		c.moveToFirst();
                	return c;
            	}
            	else
            	{
                    c.close();
            	}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    
    /** Need to close Cursor after use */
    public Cursor getEventImageCursor(String devId, String eventStr, int index)
    {
        try
        {
        	String selection="devid=? AND event=?";
        	Cursor c=null;
        	synchronized(lock)
        	{
                c=database.query("mbevent", 
                		new String[]{"isread", "file", "bb"}, selection, new String[]{devId, eventStr}, null, null, null);
        	}
            if(c!=null)
            {
            	int numOfRows=c.getCount();
            	c.moveToFirst();
            	// The index must be below the row count. Example: with 3 images, index 2 gives the
            	// third row and index 3 closes the cursor and returns null.
            	if(numOfRows>0 && index<numOfRows)
            	{
                	c.moveToPosition(index);
                	return c;
            	}
            	else
            	{
                    c.close();
            	}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    
    
    /**
     * Every event of one device, ordered by devid_event descending; because all rows share the
     * devId prefix, this orders them by the event string.
     */
    public Cursor getHistoryCursorById(String devId)
    {
        try
        {
        	String selection="devid=?";
        	Cursor c=null;
        	synchronized(lock)
        	{
                c=database.query("mbhistory", 
                		new String[]{"devid_event", "devid", "date", "event", "url", "total", "isread"}, 
                		selection, new String[]{devId}, null, null, "devid_event DESC");
        	}
            if(c!=null)
            {
            	if(c.getCount()>0)
            	{
            		c.moveToFirst();
                	return c;
            	}
            	else
            	{
                    c.close();
            	}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    
    /**
     * Inserts a new history row with isread 0, or, when the key already exists, updates only its
     * total and leaves owner, date and url as first stored. The existence check and the write take
     * the lock separately. Returns false only when an exception was caught.
     */
    public boolean addHistory(String owner, String devId, String dateStr, String eventStr, 
			String urlStr, int total)
    {
    	boolean ret=false;
    	try
    	{
        	if(!checkHistoryExists(devId, eventStr))
        	{
        		ContentValues initialValues=new ContentValues();
                initialValues.put("devid_event", devId+"-"+eventStr);
                initialValues.put("owner", owner);
                initialValues.put("devid", devId);
                initialValues.put("date", dateStr);
                initialValues.put("event", eventStr);
                initialValues.put("url", urlStr);
                initialValues.put("total", total);
                initialValues.put("isread", 0);
            	
            	synchronized(lock)
            	{
                    database.insert("mbhistory", null, initialValues);
            	}
        	}
        	else
        	{
        		ContentValues args=new ContentValues();
        		args.put("total", total);
            	synchronized(lock)
            	{
                    database.update("mbhistory", args, "devid_event=?", new String[]{devId+"-"+eventStr});
            	}
        	}
        	ret=true;
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    	return ret;
    }
    
    
    /**
     * Sets isread to 1 on the event's history row; returns false when no such row exists.
     */
    public boolean setHistoryRead(String devId, String eventStr)
    {
    	boolean ret=false;
    	try
    	{
        	if(checkHistoryExists(devId, eventStr))
        	{
            	String updateSql="UPDATE mbhistory SET isread=1 WHERE devid_event=?";
            	synchronized(lock)
            	{
                    database.execSQL(updateSql, new Object[]{devId+"-"+eventStr});
                    ret=true;
            	}
        	}
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    	return ret;
    }
    
    
    /**
     * Returns the blob of the image at position index, or null when that position has no row.
     */
    public byte[] getEventImage(String devId, String eventStr, int index)
    {
    	byte[] byteArr=null;
    	Cursor eventImageCursor=null;
    	try
    	{
    		eventImageCursor=getEventImageCursor(devId, eventStr, index);
    		if(eventImageCursor!=null)
    		{
    			if(eventImageCursor.getCount()>0)
    				byteArr=eventImageCursor.getBlob(eventImageCursor.getColumnIndex("bb"));
    			eventImageCursor.close();
    		}

    	}
    	catch(Exception e)
    	{    		
    	}

		return byteArr;
    }
    
    
    /**
     * Picks the single image whose event string sorts last for the device; null when the device
     * has no images.
     */
    public byte[] getMostRecentEventImage(String devId)
    {
    	byte[] byteArr=null;
    	String sql="select bb from mbevent where devid=? order by event DESC LIMIT 1;";
    	try
    	{
    		Cursor c=null;
			synchronized(lock)
			{
	    		c=database.rawQuery(sql, new String[]{devId});	
			}
    		if(c!=null)
    		{
    			if(c.getCount()>0)
    			{
    				c.moveToFirst();
    				byteArr=c.getBlob(c.getColumnIndex("bb"));
    				c.close();
    				return byteArr;
    			}
    			else
    			{
    				c.close();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return null;
    }
    
    
	/**
	 * Counts every image row of the event. addEventImage stores isread 1 on each row it inserts,
	 * so the count equals the rows marked read. No rows gives a null cursor and so 0.
	 */
	public int getNumOfReadEventImage(String devId, String eventStr)
	{
		Cursor c=null;
		int numOfReadImage=0;
		try
		{
			c=getEventImageCursor(devId, eventStr);
			if(c!=null)
			{
				numOfReadImage=c.getCount();
				c.close();
			}
		}
		catch(Exception e)
		{
		}
		return numOfReadImage;
	}
    
    
    /**
     * True only when a row matches all four of owner, device, event and file name.
     */
    public boolean checkEventExists(String owner, String devId, String eventStr, String fileStr)
    {
        Cursor c=null;
        boolean ret=false;
        try
        {
        	String selection="owner=? AND devid=? AND event=? AND file=?";
        	synchronized(lock)
        	{
        		c=database.query(true, "mbevent", new String[]{"isread"}, selection, new String[]{owner, devId, eventStr, fileStr}, null, null, null, null);
        	}
        	if(c==null)
            	return ret;
            c.moveToFirst();
            ret=(c.getCount()>0);
    		try
    		{
            	c.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    
    /**
     * Skips a duplicate (same owner, device, event and file) and returns false for it. The key has
     * no separator between event and file: "d1", "e5", "a.jpg" gives "d1-e5a.jpg".
     */
    public boolean addEventImage(String owner, String devId, String eventStr, String fileStr, byte[] bb)
    {
    	boolean ret=false;
    	try
    	{
        	if(checkEventExists(owner, devId, eventStr, fileStr))
        		return ret;
        	
    		ContentValues initialValues=new ContentValues();
            initialValues.put("devid_event_file", devId+"-"+eventStr+fileStr);
            initialValues.put("owner", owner);
            initialValues.put("devid", devId);
            initialValues.put("event", eventStr);
            initialValues.put("isread", 1);
            initialValues.put("file", fileStr);
            initialValues.put("bb", bb);
        	synchronized(lock)
        	{
        		database.insert("mbevent", null, initialValues);
        	}

        	ret=true;
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    	return ret;
    }
    
    
    /**
     * Groups by devid, so this returns the number of distinct devices of the owner, not rows.
     * Example: 3 events on d1 and 1 on d2 give 2.
     */
    public int getCount(String owner)
    {
        try
        {
        	String selection="owner=?";
        	Cursor c=null;
        	synchronized(lock)
        	{
        		c=database.query("mbhistory", new String[]{"devid_event"}, selection, new String[]{owner}, "devid", null, null);
        	}
            if(c!=null)
            {
            	int totalNum=c.getCount();
                c.close();
                return totalNum;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }
    
    
    /**
     * With devid fixed, sorting devid_event follows the event strings lexically; oldest takes the
     * first in ascending order, otherwise the first in descending order. Returns null when the
     * device has no history.
     */
    public String getOldestNewestEventStrFromDB(String devId, boolean oldest)
    {
        Cursor c=null;
        String eventStr=null;
        try
        {
        	String selection="devid=?";
        	String order_by="";
        	if(oldest)
        		order_by=" ASC";
        	else
        		order_by=" DESC";
        	synchronized(lock)
        	{
        		c=database.query("mbhistory", new String[]{"devid_event", "devid", "event"}, 
        				selection, new String[]{devId}, null, null, "devid_event"+order_by);
        	}
            if(c==null)
            	return eventStr;
            if(c.getCount()>0)
            {
            	c.moveToFirst();
                eventStr=c.getString(c.getColumnIndex("event"));
            }
    		try
    		{
            	c.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return eventStr;
    }
    
    
    /**
     * One row per device of the owner: column 0 is devid and column 1 is its number of history
     * rows with a non-null event.
     */
    public Cursor getDevInHistory(String owner)
    {
    	String sql="select devid, COUNT(event)  from mbhistory where owner=? group by devid;";
    	try
    	{
    		Cursor c=null;
			synchronized(lock)
			{
	    		c=database.rawQuery(sql, new String[]{owner});	
			}
    		if(c!=null)
    		{
    			if(c.getCount()>0)
    			{
    				c.moveToFirst();
    				return c;
    			}
    			else
    			{
    				c.close();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return null;

    }
    
    
    public Cursor getReadDevInHistory(String owner)
    {
    	// The CASE yields null for unread rows and COUNT skips nulls, so column 1 counts only rows
    	// with isread = 1. Example: 3 events with one read give 1; a device with none read still
    	// appears, with 0.
    	String sql="select devid, COUNT(case when isread = 1 then 1 end)  from mbhistory where owner=? group by devid;";
    	try
    	{
    		Cursor c=null;
			synchronized(lock)
			{
	    		c=database.rawQuery(sql, new String[]{owner});	
			}
    		if(c!=null)
    		{
    			if(c.getCount()>0)
    			{
    				c.moveToFirst();
    				return c;
    			}
    			else
    			{
    				c.close();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return null;
    }
    
    
    /**
     * COUNT(bb) counts the non-null blobs in mbevent across all owners and devices.
     */
    public int getTotalNumOfImages()
    {
    	int totalNum=0;
    	try
    	{
    		String sql="select COUNT(bb) from mbevent;";
    		Cursor c=null;
			synchronized(lock)
			{
	    		c=database.rawQuery(sql, null);	
			}
    		if(c!=null)
    		{
    			if(c.getCount()>0)
    			{
    				c.moveToFirst();
    				totalNum=c.getInt(0);
    				c.close();
    			}
    		}     		
    	}
    	catch(Exception e)
    	{
    	}
    	return totalNum;
    }
    
    
    /**
     * Opens the database file "mbeventdb" at schema version 1.
     */
    public class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context)
        {
            super(context, "mbeventdb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)      
        {
            try 
            {
                // Neither table declares a key or a unique constraint, so duplicates are kept out
                // only by checkHistoryExists and checkEventExists before inserting.
                String create_mbhistory = "create table mbhistory ("+
                		"devid_event text not null, "+
                		"owner text not null, "+
                		"devid text not null, "+
                		"date text not null, "+
                		"event text, "+ 
                		"url text, "+
                		"total integer, "+
                		"isread integer "+
                		");";
                db.execSQL(create_mbhistory);
               
                String create_mbevent = "create table mbevent ("+
                		"devid_event_file text not null, "+
                		"owner text not null, "+
                		"devid text not null, "+
                		"event text not null, "+
                		"isread integer, "+ 
                		"file text not null, "+
                		"bb blob "+
                		");";
                db.execSQL(create_mbevent);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }

        /**
         * Any version change discards all stored history and images and rebuilds empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)      
        {
            try 
            {
                db.execSQL("drop table if exists mbhistory");
                db.execSQL("drop table if exists mbevent");
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            onCreate(db);            
        }
    }
}
