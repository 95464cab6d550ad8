/*
 * Listener for a share click; its one callback takes no arguments.
 */
package com.obmevio.android.event;

public interface ShareClickListener {
    void onClick();
}
