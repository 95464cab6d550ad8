/*
 * Callback that is handed a guest id as a string.
 */
package com.obmevio.android.event;

public interface GuestIdCallback {
    void setGuestId(String guestId);
}
