package com.mivorio.dev625086.app601991;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new, increasing request code for each PendingIntent, so none replaces another.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
