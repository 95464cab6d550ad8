package com.obmevio.android.ui.fragment;

import android.view.View;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.question.BaseWidgetFragment;

/**
 * The menu's screen record page. Its button starts the recording through WGSDK, which asks for
 * the permissions and closes the widget pages once recording begins.
 */
public class InfoFragment extends BaseWidgetFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.wg_fragment_info;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.wg_info_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGSDK.get().startScreenRecording();
            }
        });
    }
}
