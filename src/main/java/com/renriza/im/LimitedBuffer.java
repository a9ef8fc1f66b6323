package com.renriza.im;

import java.util.Vector;

/**
 * A thread-safe first-in first-out queue that holds at most a set number of items: putting one
 * more drops the oldest. The video screen keeps its latest decoded bitmaps in it.
 */
public class LimitedBuffer {

	private final Vector<Object> items;
	private final int maxItems;

	/**
	 * @param initialCapacity room first set aside in the backing list
	 * @param maxItems the most items held; older ones are dropped to make room
	 */
	public LimitedBuffer(int initialCapacity, int maxItems) {
		this.items = new Vector<Object>(initialCapacity);
		this.maxItems = maxItems;
	}

	public synchronized void put(Object item) {
		while (items.size() >= maxItems && items.size() > 0) {
			items.remove(0);
		}
		items.add(item);
	}

	/**
	 * Takes out the oldest item, or returns null when the buffer is empty.
	 */
	public synchronized Object get() {
		if (items.isEmpty()) {
			return null;
		}
		return items.remove(0);
	}

	public synchronized void eraseAll() {
		items.clear();
	}
}
