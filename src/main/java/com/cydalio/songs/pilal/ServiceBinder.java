/*
 * Lets a client bound in the same process reach the service object directly.
 */
package com.cydalio.songs.pilal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients take the service from serviceRef. The
 * reference is weak so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// serviceRef.get() returns null once the service has been collected, so clients must check
		// it.
		this.serviceRef = new WeakReference<T>(service);
	}
}
