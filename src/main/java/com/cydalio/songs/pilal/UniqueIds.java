/*
 * Hands out ints counting up from 1, distinct even across threads.
 */
package com.cydalio.songs.pilal;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ for the life of the process, e.g. PendingIntent request codes. */
public final class UniqueIds {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private UniqueIds() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
