/*
 * Holds one server reply envelope that Gson fills from the annotated JSON keys: a status flag, a
 * message, an error code, a response time and a nested ResponseData. It also moves through a
 * Parcel, where writeToParcel and the Parcel constructor handle the same five fields in the same
 * order. The two static factories build a success or failure reply directly and stamp the current
 * time in seconds, for code that needs a reply without a network call.
 */
package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;

public class ApiResponse implements Parcelable {
    public static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel source) {
            return new ApiResponse(source);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
    @SerializedName("status")
    private int status; //1:success, 0:fail
    @SerializedName("message")
    private String message;
    @SerializedName("code")
    private int errorCode;
    @SerializedName("responseTime")
    private long responseTime;
    @SerializedName("data")
    private ResponseData data;

    /**
     * Private, so instances come only from Gson, the Parcel constructor or the two factories.
     */
    private ApiResponse() {
    }

    @VisibleForTesting
    public static ApiResponse fail(final String message, final int errorCode) {
        ApiResponse response = new ApiResponse();
        response.status = 0;
        response.message = message;
        response.errorCode = errorCode;
        // Integer division drops the milliseconds, so 12345 ms becomes 12 seconds.
        response.responseTime = System.currentTimeMillis() / 1000;
        return response;
    }

    @VisibleForTesting
    public static ApiResponse success(final ResponseData data) {
        ApiResponse response = new ApiResponse();
        response.status = 1;
        response.responseTime = System.currentTimeMillis() / 1000;
        response.data = data;
        return response;
    }

    public ResponseData getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == 1;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", errorCode=" + errorCode +
                ", responseTime=" + responseTime +
                ", data=" + data +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeString(this.message);
        dest.writeInt(this.errorCode);
        dest.writeLong(this.responseTime);
        dest.writeParcelable(this.data, flags);
    }

    /**
     * Must read in exactly the order writeToParcel writes: int, String, int, long, Parcelable. If
     * one side changes and the other does not, every later read is shifted.
     */
    protected ApiResponse(Parcel in) {
        this.status = in.readInt();
        this.message = in.readString();
        this.errorCode = in.readInt();
        this.responseTime = in.readLong();
        // ResponseData's class loader lets the Parcel locate that class when it rebuilds the
        // nested object.
        this.data = in.readParcelable(ResponseData.class.getClassLoader());
    }
}
