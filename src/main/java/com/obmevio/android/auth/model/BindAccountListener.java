/*
 * Callback receiving an account together with a third-party type and id.
 */
package com.obmevio.android.auth.model;

public interface BindAccountListener {
    void onBindAccount(String obmevioAccount, String thirdPartyType, String thirdPartyId);
}
