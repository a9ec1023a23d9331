package com.syvivel.adekberjilbabungu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the service is held weakly.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
