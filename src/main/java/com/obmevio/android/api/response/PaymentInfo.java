/*
 * Gson target for one payment record. The annotations map its snake_case JSON keys to camelCase
 * fields, and it exposes getters only. It implements Serializable, so a record can be passed or
 * stored with Java serialization, for example as an Intent extra or a Bundle value.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentInfo implements Serializable {
    @SerializedName("exchange_finished_date")
    private long exchangeFinishedDate;
    @SerializedName("exchange_status")
    private int exchangeStatus;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("order_pay_id")
    private String orderPayId;
    @SerializedName("server_code")
    private String serverCode;
    @SerializedName("twd_money")
    private double twdMoney;

    public long getExchangeFinishedDate() {
        return exchangeFinishedDate;
    }

    public int getExchangeStatus() {
        return exchangeStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderPayId() {
        return orderPayId;
    }

    public String getServerCode() {
        return serverCode;
    }

    public double getTwdMoney() {
        return twdMoney;
    }
}
