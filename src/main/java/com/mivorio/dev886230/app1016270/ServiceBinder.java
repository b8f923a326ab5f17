package com.mivorio.dev886230.app1016270;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's bound services return from onBind. It carries only a weak reference to the
 * service, so a client that keeps the binder does not keep the service alive; clients call
 * service.get() and must expect null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
