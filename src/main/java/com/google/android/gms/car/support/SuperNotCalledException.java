package com.google.android.gms.car.support;

import android.util.AndroidRuntimeException;

/**
 * Runtime exception signalling that a required call through to a super
 * class's implementation was not made.
 */
final class SuperNotCalledException extends AndroidRuntimeException {
    /**
     * The given name becomes the message; being unchecked, callers needn't declare it.
     */
    public SuperNotCalledException(String name) {
        super(name);
    }
}
