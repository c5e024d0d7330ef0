/*
 * Holds the service only through a WeakReference, so the binder does not keep it alive; get() can
 * return null once the service has been collected.
 */
package com.ElraVia.RobertBarron;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
