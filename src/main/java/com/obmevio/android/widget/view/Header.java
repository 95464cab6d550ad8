/*
 * Linear layout that inflates layout_header into itself and sets its title from the wg_title XML
 * attribute.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevio.android.R;

public class Header extends LinearLayout {

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_header, this);
        // With no wg_title set, getString returns null and the title shows empty; recycle releases
        // the array once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Header, 0, 0);
        TextView textView = (TextView) view.findViewById(R.id.textview_header);
        textView.setText(typedArray.getString(R.styleable.Header_wg_title));
        typedArray.recycle();
    }
}
