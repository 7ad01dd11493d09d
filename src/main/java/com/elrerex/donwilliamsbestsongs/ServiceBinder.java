/*
 * A same-process client casts the binder from onBind and calls getService to get the instance
 * passed in.
 */
package com.elrerex.donwilliamsbestsongs;

import android.os.Binder;

/**
 * Binder handed to clients in this process; it gives them the service itself.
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
