/*
 * Password field with a show/hide icon at its right end: tapping the icon switches between masked
 * and plain text and swaps the icon. Every constructor calls init, which loads both icons, starts
 * masked, records the icon's bounds for hit testing and installs the touch listener.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.obmevio.android.R;

public class PasswordEditText extends AppCompatEditText implements View.OnTouchListener {

    private Rect iconBounds;
    private Drawable showIcon;
    private Drawable hideIcon;

    private void init(Context context) {
        this.showIcon = ContextCompat.getDrawable(context, R.drawable.pass_show);
        this.hideIcon = ContextCompat.getDrawable(context, R.drawable.pass_hide);
        // 設定使用密碼輸入
        setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        // 右方顯示隱藏密碼圖示
        setIcon(false);
        // Index 2 is the right drawable set just above; setCompoundDrawablesWithIntrinsicBounds
        // gave it its intrinsic size, and that width becomes the tap area.
        iconBounds = getCompoundDrawables()[2].getBounds();
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    /**
     * true shows plain text with the show icon; false masks with the hide icon.
     */
    private void setIcon(boolean showPassword) {
        if (showPassword) {
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(null, null, showIcon, null);
        } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(null, null, hideIcon, null);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result;
        // 判斷使用者是否點在右方圖示上
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= getWidth() - iconBounds.width()) {
            // 目前為隱藏密碼時切換成顯示
            boolean next = getTransformationMethod() == PasswordTransformationMethod.getInstance();
            // 顯示對應的圖示
            setIcon(next);
            result = true;
        } else {
            // Returning false lets other touches reach normal EditText handling, so cursor
            // placement and focus still work.
            result = false;
        }
        return result;
    }

    public PasswordEditText(Context context) {
        super(context);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

}
