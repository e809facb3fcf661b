package com.cyremex.songs.lasthits;

import android.os.Binder;

/** Hands a local service to the client that binds it. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
