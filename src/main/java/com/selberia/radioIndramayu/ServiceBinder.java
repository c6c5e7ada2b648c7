package com.selberia.radioIndramayu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its bound clients; the weak reference lets the service go when it ends.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
