package com.mivorio.dev625086.app601991;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: it hands the service itself to whoever binds it.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
