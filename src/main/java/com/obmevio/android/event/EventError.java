/*
 * Exception that carries a message or a cause, plus a numeric error code. Only the ApiResponse
 * constructor sets the code; the other constructors leave it at 0.
 */
package com.obmevio.android.event;

import com.obmevio.android.api.response.ApiResponse;

public class EventError extends Exception {
    private int errorCode;

    public EventError(String message) {
        super(message);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public EventError(Throwable ex) {
        super(ex);
    }

    public EventError(ApiResponse response) {
        super(response.getMessage());
        this.errorCode = response.getErrorCode();
    }
}
