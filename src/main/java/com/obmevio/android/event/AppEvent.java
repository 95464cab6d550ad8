package com.obmevio.android.event;

/**
 * A game event for the platform, sent by WGSDK.logEvent.
 */
public interface AppEvent {
    /**
     * Sends the event. The callback hears null on success or the error.
     */
    void execute(EventCallback eventCallback);
}
