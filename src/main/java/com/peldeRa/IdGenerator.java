package com.peldeRa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * request codes unique within the app's run
 */
final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
