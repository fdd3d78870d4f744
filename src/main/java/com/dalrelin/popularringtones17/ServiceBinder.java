package com.dalrelin.popularringtones17;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns: it hands the service to the bound client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
