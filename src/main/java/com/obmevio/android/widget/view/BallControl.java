package com.obmevio.android.widget.view;

public interface BallControl {

    void remove();
    void moveToGravity(String gravity);
    void show();

}
