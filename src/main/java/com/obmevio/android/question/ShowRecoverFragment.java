/*
 * Shows the current account's type name, account id and recover code. Each value is read from the
 * inherited userContext once, when the views are set up, and is prefixed with a label and a
 * full-width colon.
 */
package com.obmevio.android.question;

import android.view.View;
import android.widget.TextView;

import com.obmevio.android.R;

public class ShowRecoverFragment extends BaseWidgetFragment {

    private TextView typeText;
    private TextView idText;
    private TextView codeText;

    @Override
    protected void initViews(View rootView) {
        this.typeText = (TextView)rootView.findViewById(R.id.wg_showrecover_type);
        this.typeText.setText(getString(R.string.wgstring_account_type) + "：" + this.userContext.getAccountName());
        this.idText = (TextView)rootView.findViewById(R.id.wg_showrecover_id);
        this.idText.setText("ID：" + this.userContext.getAccount());
        this.codeText = (TextView)rootView.findViewById(R.id.wg_showrecover_recovercode);
        // The recover code shown is the stored password from userContext.
        this.codeText.setText(getString(R.string.wgstring_recover_code) + "：" + this.userContext.getPassword());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_show_recover;
    }
}
