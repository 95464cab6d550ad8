/*
 * Listener for a guest-login click, given a GuestIdCallback that takes a guest id.
 */
package com.obmevio.android.event;

public interface GuestLoginClickListener {
    void onClick(GuestIdCallback callback);
}
