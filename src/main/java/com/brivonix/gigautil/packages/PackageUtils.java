package com.brivonix.gigautil.packages;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Issues the ids of packages the server creates itself.
 */
public class PackageUtils {

	// Starts at the start-up time in milliseconds, far above the small counters some commands use.
	private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

	/**
	 * A new id on every call, safe across threads.
	 */
	public static long getId() {
		// Increments before returning, so the first id is the start-up time plus one.
		return NEXT_ID.incrementAndGet();
	}
}
