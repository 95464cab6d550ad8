/*
 * Extends BallControl with one extra call, showBindSuccess, that implementations must provide.
 */
package com.obmevio.android.widget.view;

public interface HidableBallControl extends BallControl{
    void showBindSuccess();
}
