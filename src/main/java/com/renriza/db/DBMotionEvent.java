package com.renriza.db;

import android.graphics.Bitmap;

/**
 * One stored motion image of an event.
 */
public class DBMotionEvent {

	public String m_devId;
	public String m_eventStr;
	public String m_fileStr;
	public boolean m_isRead;
	public Bitmap m_bitmap;
}
