package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * The outcome of a request sent to the server.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
