package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * The result of a request that answers with an object.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
