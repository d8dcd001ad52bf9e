package com.mivorio.dev476632.app507460;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService hand to their clients. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
