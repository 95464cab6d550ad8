/*
 * Registration screen. The register button sends the account and password with action 0 and type
 * ObmeVio, but only once the terms box is ticked; otherwise an alert asks for it. A hint text
 * below carries two policy links built from HTML.
 */
package com.obmevio.android.ui.auth;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.utility.StringUtils;

public class QuickRegisterFragment extends BaseAuthFragment {
    private EditText accountInput;
    private EditText passwordInput;
    private Button registerAndPlayButton;
    private CheckBox termsCheckBox;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_quick_register;
    }

    @Override
    protected void setupViews(View view) {
        accountInput = (EditText)view.findViewById(R.id.wg_register_account);
        passwordInput = (EditText)view.findViewById(R.id.wg_register_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        registerAndPlayButton = (Button) view.findViewById(R.id.wg_register_and_play_button);
        // The listener reads termsCheckBox only when clicked, and by then the assignment further
        // down has already run.
        registerAndPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!termsCheckBox.isChecked()) {
                    showAlert(R.string.wgstring_terms_of_service_warning);
                } else {
                    listener.onAccountAction(0, AccountType.ObmeVio,
                            accountInput.getText().toString(), passwordInput.getText().toString());
                }
            }
        });

        // terms checkbox
        termsCheckBox = (CheckBox) view.findViewById(R.id.checkbox_register);
        TextView hintText = (TextView)view.findViewById(R.id.textview_register_hint);
        // LinkMovementMethod makes the anchors in the text respond to taps; without it they would
        // show but not open.
        hintText.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource takes four format arguments, an opening and a closing anchor tag for
        // each of two links, which wrap parts of its text.
        String text = getString(R.string.wgstring_terms_and_policy_checked,
                "<a href=\"https://www.publisher.example/member/policy\">",
                "</a>",
                "<a href=\"https://www.publisher.example/member/policyperson\">",
                "</a>");
        hintText.setText(StringUtils.fromHtml(text));
    }

    private void showAlert(int resId) {
        // The confirm button has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage(resId)
                .setPositiveButton(R.string.wgstring_confirm, null)
                .show();
    }
}
