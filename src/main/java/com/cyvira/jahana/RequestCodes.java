/*
 * Hands out request codes 1, 2, 3 and so on, distinct across threads within one process.
 */
package com.cyvira.jahana;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	// A new request code on every call, so pending intents don't replace each other.
	public static int next()
	{
		return last.incrementAndGet();
	}
}
