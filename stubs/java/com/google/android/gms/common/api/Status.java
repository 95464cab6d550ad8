// Stand-in for Google Play services' Status: the code a call ended with (0 or below is success).
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
