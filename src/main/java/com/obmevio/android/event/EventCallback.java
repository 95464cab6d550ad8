package com.obmevio.android.event;

/**
 * Outcome of an AppEvent: error is null when the platform accepted it.
 */
public interface EventCallback {
    void onEventResponse(EventError error);
}
