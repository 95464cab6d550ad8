package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped body of payment/get-list. Its data is the list of records itself, so it is not an
 * ApiResponse. A missing data key leaves null.
 */
public class PaymentResponse {
    @SerializedName("data")
    private List<PaymentInfo> data;

    public List<PaymentInfo> getData() {
        return data;
    }
}
