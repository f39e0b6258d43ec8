/*
 * In-process binder that carries the service it was created for.
 */
package com.cyvira.jahana;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself; the reference is weak so a client can't keep a destroyed service alive.
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
