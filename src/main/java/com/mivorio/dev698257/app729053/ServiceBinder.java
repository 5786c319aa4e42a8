package com.mivorio.dev698257.app729053;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service of this app hands to the screens that bind to it: a reference to itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * This is weak, so the binder does not by itself keep the service object from being collected.
     * get() can return null after that.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
