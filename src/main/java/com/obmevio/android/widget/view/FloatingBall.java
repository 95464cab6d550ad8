/*
 * Keeps a draggable ball image floating above other windows. The constructor adds the root view to
 * the WindowManager with not-focusable, top-left-anchored params, and every later move edits their
 * x and y and pushes them with updateViewLayout. onTouch turns a short still press into a click
 * and a drag into live movement clamped to the screen. On release after a drag or long press,
 * snapToEdge picks the nearest edge and posts messages to EdgeHandler, so moveEdgeStep slides the
 * ball there in ten steps. Screen size is re-read before each placement, and ball size is derived
 * from it.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obmevio.android.R;
import com.obmevio.android.widget.model.FloatGravity;

import java.lang.reflect.Method;

public class FloatingBall implements View.OnTouchListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView ballImage;
    /**
     * Display size from the last updateScreenSize call; every clamp and edge position is computed
     * from these.
     */
    private int screenWidth;
    private int screenHeight;

    // 拖曳相關變數
    private float downX;
    private float downY;
    private long downTime;
    /**
     * Set once a drag passes 10 px on either axis; at release it decides between click and snap,
     * and it is cleared after every release.
     */
    private boolean isMove;
    /**
     * Layout position at finger down; ACTION_MOVE adds the finger's total offset to these, so
     * rounding never builds up over a drag.
     */
    private float downLayoutX;
    private float downLayoutY;

    // 貼邊相關變數
    private int leftDistance;
    /**
     * Distances from the ball to each edge, filled by snapToEdge; moveEdgeStep reads only the one
     * for its direction.
     */
    private int rightDistance;
    private int topDistance;
    private int bottomDistance;
    /**
     * Steps taken in the current snap, 0 to 10; snapToEdge resets it and the slide stops at 10.
     */
    private int edgeStep;
    private Handler edgeHandler;

    // ball實際的寬高
    private int ballSize;
    // 所有物件的根物件 (因為會用 addview(View), 沒辦法對多個物件做動作，只好把所有物件綁在此物件用做所有物品的參考)
    private View rootView;

    /**
     * Calls moveEdgeStep with the message's what as direction: 0 up, 1 down, 2 left, 3 right.
     */
    private static class EdgeHandler extends Handler {
        private FloatingBall owner;

        EdgeHandler(FloatingBall owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            owner.moveEdgeStep(msg.what);
        }
    }

    // 浮動球初始化，type 為視窗的類型
    public FloatingBall(View rootView, int type) {
        // 綁定參考物件
        this.rootView = rootView;
        // 取得context 以便等等去抓WindowManager

        Context context = rootView.getContext();
        // 取得浮動球的圖片
        ballImage = (ImageView) rootView.findViewById(R.id.imageview_ball);
        // 對 imageview_ball 設定 onTouch 事件(因為ball只是一個imageview)
        ballImage.setOnTouchListener(this);
        // 建立 浮動解的參數(LayoutParameter) 以便使用  WindowManager 的 addview(view, LayoutParameter)
        this.layoutParams = new WindowManager.LayoutParams();
        // 給定視窗的類型
        this.layoutParams.type = type;
        // 不可以聚焦 FLAG_NOT_FOCUSABLE
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 寬高自動
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 背景透明
        this.layoutParams.format = PixelFormat.TRANSPARENT;
        // Anchoring at top-left makes x and y offsets from the screen's top-left corner, which all
        // placement math here assumes.
        this.layoutParams.gravity = Gravity.START | Gravity.TOP;
        // 建立 WindowManager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // WindowManager 可以把浮動視窗 rootView 和 它的參數放上螢幕進行呈現
        windowManager.addView(rootView, this.layoutParams);
        // 預設把球設定為螢幕高/寬較大者的 1/12
        setSizeRatio(12);
        // 建立一個 Handler 用來逐步執行貼邊移動
        edgeHandler = new EdgeHandler(this);
    }

    /**
     * Moves one tenth of the distance, pushes the layout, then posts the same direction again, so
     * the slide is a chain of messages until edgeStep hits 10. Example: topDistance 205 moves y by
     * 20 per step; the tenth step sets y to 0, absorbing the 5 lost to integer division.
     */
    private void moveEdgeStep(int moveType) {
        if (edgeStep < 10) {
            edgeStep++;

            switch (moveType) {
                // 座標向上
                case 0:
                    layoutParams.y -= topDistance / 10;
                    if (edgeStep == 10) {
                        layoutParams.y = 0;
                    }
                    break;
                // 座標向下
                case 1:
                    layoutParams.y += bottomDistance / 10;
                    if (edgeStep == 10) {
                        layoutParams.y = screenHeight - ballSize;
                    }
                    break;
                // 座標向左
                case 2:
                    layoutParams.x -= leftDistance / 10;
                    if (edgeStep == 10) {
                        layoutParams.x = 0;
                    }
                    break;
                // 座標向右
                case 3:
                    layoutParams.x += rightDistance / 10;
                    if (edgeStep == 10) {
                        layoutParams.x = screenWidth - ballSize;
                    }
                    break;
            }

            windowManager.updateViewLayout(rootView, layoutParams);

            // After the tenth step this last message finds edgeStep at 10 and does nothing.
            edgeHandler.sendEmptyMessage(moveType);
        }
    }

    // 將球移動到對應的 Gravity
    public void moveToGravity(String gravity) {
        updateScreenSize();

        // A null gravity throws NullPointerException; a string matching no case keeps x and y and
        // only re-applies them.
        switch (gravity) {
            // 球在螢幕左上角
            case FloatGravity.TOP_LEFT:
                layoutParams.x = 0;
                layoutParams.y = 0;
                break;
            // 球在螢幕左中間
            case FloatGravity.CENTER_LEFT:
                layoutParams.x = 0;
                // Example: screenHeight 1920 and ballSize 160 give y = 880.
                layoutParams.y = (screenHeight - ballSize) / 2;
                break;
            // 球在螢幕左下角
            case FloatGravity.BOTTOM_LEFT:
                layoutParams.x = 0;
                layoutParams.y = screenHeight - ballSize;
                break;
            // 球在螢幕右上角
            case FloatGravity.TOP_RIGHT:
                layoutParams.x = screenWidth - ballSize;
                layoutParams.y = 0;
                break;
            // 球在螢幕右中間
            case FloatGravity.CENTER_RIGHT:
                layoutParams.x = screenWidth - ballSize;
                layoutParams.y = (screenHeight - ballSize) / 2;
                break;
            // 球在螢幕右下角
            case FloatGravity.BOTTOM_RIGHT:
                layoutParams.x = screenWidth - ballSize;
                layoutParams.y = screenHeight - ballSize;
                break;
        }

        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Keeps x within 0..screenWidth-ballSize and y within 0..screenHeight-ballSize.
     */
    private void clampLayoutPosition() {
        if (layoutParams.x < 0) layoutParams.x = 0;
        if (layoutParams.x > screenWidth - ballSize) layoutParams.x = screenWidth - ballSize;
        if (layoutParams.y < 0) layoutParams.y = 0;
        if (layoutParams.y > screenHeight - ballSize) layoutParams.y = screenHeight - ballSize;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        updateScreenSize();

        switch (event.getAction()) {
            // 按下，記錄起始位置與時間
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downLayoutX = layoutParams.x;
                downLayoutY = layoutParams.y;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // A click needs no move past the threshold and under 500 ms; a long still press
                // snaps instead. performClick is called by hand because returning true consumes
                // every event, so the image's own click detection never sees them.
                if (!isMove && (System.currentTimeMillis() - downTime) < 500) {
                    ballImage.performClick();
                } else {
                    snapToEdge(event);
                }

                isMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;

                // Example: down at rawX 300 with x 100; finger at 340 gives x 140.
                layoutParams.x = (int) (downLayoutX + deltaX);
                layoutParams.y = (int) (downLayoutY + deltaY);

                if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                    isMove = true;
                }

                // Clamping after the offset pins the ball at an edge when dragged past it.
                clampLayoutPosition();
                // 把整個子視窗rootView 加上新的layoutParams to window
                windowManager.updateViewLayout(rootView, layoutParams);
                break;
        }
        return true;
    }

    // 載入新的球的大小
    public void setSizeRatio(int ratio) {
        updateScreenSize();
        // 螢幕寬高較大者除以 ratio (獲取ball直徑)
        ballSize = Math.max(screenWidth, screenHeight) / ratio;
        // 套用到球圖片的 LayoutParams
        ballImage.getLayoutParams().width = ballSize;
        ballImage.getLayoutParams().height = ballSize;
    }

    // 獲取螢幕高寬
    private void updateScreenSize() {
        // 取得由WindowManager 參數給定的螢幕
        Display display = windowManager.getDefaultDisplay();
        // 建立一個封裝另一個DisplayMetrics 來獲取螢幕長, 寬
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // From API 17, getRealMetrics gives the full display size, including system bar areas.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        } else {
            try {
                // Below 17 the raw size methods are looked up by name; any failure falls back to
                // getMetrics, which can report a smaller area.
                Method rawWidth = Display.class.getMethod("getRawWidth");
                Method rawHeight = Display.class.getMethod("getRawHeight");
                screenWidth = (Integer) rawWidth.invoke(display);
                screenHeight = (Integer) rawHeight.invoke(display);
            } catch (Exception ignored) {
                display.getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels;
            }
        }

    }

    // 從windowmanager 中把 rootview 拔除
    public void remove() {
        // a snap to the edge still under way stops with it
        edgeHandler.removeCallbacksAndMessages(null);
        windowManager.removeViewImmediate(rootView);
    }

    // 顯示rootview
    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    // 隱藏rootview
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    // 執行貼邊
    private void snapToEdge(MotionEvent event) {
        // 計算球到螢幕四邊的距離
        leftDistance = (int) (event.getRawX() - event.getX());
        // rawX minus getX is the touched image's left edge on screen. Example: left 300,
        // screenWidth 1080, ballSize 160 give rightDistance 620.
        rightDistance = screenWidth - leftDistance - ballSize;
        topDistance = (int) (event.getRawY() - event.getY());
        bottomDistance = screenHeight - topDistance - ballSize;
        // 重設已移動的步數(step)
        edgeStep = 0;
        // 左右距離
        int leftRightMin = Math.min(leftDistance, rightDistance);
        // 上下距離
        int topBottomMin = Math.min(topDistance, bottomDistance);

        // The nearer axis wins, ties going vertical; within an axis a tie goes right or down.
        // Example: left 300, right 620, top 50, bottom 1710 snaps up.
        if (leftRightMin < topBottomMin) {
            if (leftDistance < rightDistance) {
                edgeHandler.sendEmptyMessage(2);
            } else {
                edgeHandler.sendEmptyMessage(3);
            }
        } else {
            if (topDistance < bottomDistance) {
                edgeHandler.sendEmptyMessage(0);
            } else {
                edgeHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Receives the taps onTouch forwards through performClick.
     */
    public void setClickListener(View.OnClickListener listener) {
        ballImage.setOnClickListener(listener);
    }
}
