/*
 * Callbacks for a ball screen: go back, show a message, show loading.
 */
package com.obmevio.android.widget.view;

public interface BallControl {

    void goBack();
    void showMessage(String message);
    void showLoading();

}
