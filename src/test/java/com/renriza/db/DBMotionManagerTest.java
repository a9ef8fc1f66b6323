/*
 * Records motion-history text for two users and three devices in one DBMotionManager, then checks
 * per-device counts, event order, image deduplication, read marking and deletion. The steps run in
 * one ordered sequence on the same database, and each later step relies on the state the earlier
 * ones left.
 */
package com.renriza.db;

import static org.junit.Assert.*;

import com.sysalor.cxs.util.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class DBMotionManagerTest {

	/**
	 * The two event keys share a date and differ by an hour, so the order of the history map can
	 * be checked (LATE comes first).
	 */
	private static final String EARLY = "2024-01-02_10.00.00";
	private static final String LATE = "2024-01-02_11.00.00";

	@Test
	public void storesAndCountsEvents() {
		DBMotionManager db = new DBMotionManager(RuntimeEnvironment.getApplication());
		db.addMotionHistory("alice", "dev-1", "2024-01-02," + EARLY + ",u1,2\nnot an entry\n2024-01-02," + LATE + ",u2,1\n");
		db.addMotionHistory("alice", "dev-2", "2024-01-03,2024-01-03_09.00.00,u3,1\n");
		db.addMotionHistory("bob", "dev-3", "2024-01-04,2024-01-04_09.00.00,u4,1\n");

		LinkedHashMap<String, Integer> perDevice = db.getDevInHistory("alice");
		assertEquals(Integer.valueOf(2), perDevice.get("dev-1"));
		assertEquals(Integer.valueOf(1), perDevice.get("dev-2"));
		assertEquals(2, perDevice.size());
		// The result is 2 here, which is the number of the user's devices, not the three stored
		// events.
		assertEquals(2, db.getCount("alice"));

		LinkedHashMap<String, DBMotionHistory> history = db.getMotionHistory("dev-1");
		assertEquals(Arrays.asList(LATE, EARLY), new ArrayList<String>(history.keySet()));
		assertFalse(history.get(EARLY).m_isRead);
		assertEquals(2, history.get(EARLY).m_total);

		byte[] image = new byte[] { 1, 2, 3 };
		db.setMotionImageBuffer("alice", "dev-1", "2024-01-02", EARLY, "a.jpg", new ByteBuffer(image));
		// The same user, device, event and file name give no second image, so three calls leave a
		// total of 2.
		db.setMotionImageBuffer("alice", "dev-1", "2024-01-02", EARLY, "a.jpg", new ByteBuffer(image));
		db.setMotionImageBuffer("alice", "dev-1", "2024-01-02", EARLY, "b.jpg", new ByteBuffer(image));
		assertEquals(2, db.getTotalNumOfImages());
		// The index counts the event's distinct images from 0 in stored order: index 1 is b.jpg
		// and index 2 is past the end, so it gives null.
		DBMotionEvent second = db.getImageEventAt("dev-1", EARLY, 1);
		assertEquals("b.jpg", second.m_fileStr);
		assertEquals(EARLY, second.m_eventStr);
		assertNull(db.getImageEventAt("dev-1", EARLY, 2));

		db.setHistoryRead("dev-1", EARLY);
		assertEquals(Integer.valueOf(1), db.getReadDevInHistory("alice").get("dev-1"));

		// Deleting the event removes its images as well as its history entry, so dev-1 keeps one
		// entry and the image total drops to 0.
		db.deleteEvent("dev-1", EARLY);
		assertEquals(0, db.getTotalNumOfImages());
		assertEquals(Integer.valueOf(1), db.getDevInHistory("alice").get("dev-1"));
	}
}
