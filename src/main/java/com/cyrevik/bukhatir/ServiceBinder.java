package com.cyrevik.bukhatir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client in this process the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
