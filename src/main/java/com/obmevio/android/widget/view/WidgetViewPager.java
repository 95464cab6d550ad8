/*
 * ViewPager that clips its own drawing to a rounded rectangle covering the canvas clip bounds.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.obmevio.android.R;

public class WidgetViewPager extends ViewPager {

    public WidgetViewPager(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path clip = new Path();
        // Corner radius is half the list_content_size dimension; the clip is set before
        // super.onDraw so the pager's drawing lands inside it.
        clip.addRoundRect(new RectF(canvas.getClipBounds()), getResources().getDimensionPixelSize(R.dimen.list_content_size) / 2, getResources().getDimensionPixelSize(R.dimen.list_content_size) / 2, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }

    public WidgetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
