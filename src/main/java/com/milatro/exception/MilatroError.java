/*
 * A numeric error code with its message, as passed to onError and onConnectionError.
 */
package com.milatro.exception;

public final class MilatroError {
    public final int code;
    public final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
