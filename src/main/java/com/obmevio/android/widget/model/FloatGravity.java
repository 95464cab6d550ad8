/*
 * String keys for six screen positions, read by FloatingBall.moveToGravity to place the ball.
 */
package com.obmevio.android.widget.model;

public interface FloatGravity {
    String TOP_LEFT = "top_left";
    String CENTER_LEFT = "center_left";
    String BOTTOM_LEFT = "bottom_left";
    String TOP_RIGHT = "top_right";
    String CENTER_RIGHT = "center_right";
    String BOTTOM_RIGHT = "bottom_right";
}
