/*
 * Adds a fixed gap above each RecyclerView item except the first, so spacing falls only between
 * items.
 */
package com.obmevio.android.widget.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TopSpacingDecoration extends RecyclerView.ItemDecoration {

    private int topSpacing;

    public TopSpacingDecoration(int topSpacing) {
        this.topSpacing = topSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 and items without a layout position (-1) get no offset.
        if (parent.getChildLayoutPosition(view) > 0) {
            outRect.top = topSpacing;
        }
    }

}
