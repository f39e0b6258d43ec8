package com.cyvira.jahana;

public final class Equality
{
	// Both null, or equal by equals.
	public static boolean areEqual(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
