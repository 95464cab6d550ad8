/*
 * Account recovery screen. Confirm sends the entered account and password to the listener with
 * action 2 and type Guest, and the base class supplies the back button.
 */
package com.obmevio.android.ui.auth;

import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.auth.model.AccountType;

public class RecoverAccountFragment extends BaseAuthFragment {
    private EditText accountInput;
    private EditText passwordInput;
    private Button confirmButton;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_recover_account;
    }

    @Override
    protected void setupViews(View view) {
        accountInput = (EditText)view.findViewById(R.id.wg_recover_account);
        passwordInput = (EditText)view.findViewById(R.id.wg_recover_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        confirmButton = (Button)view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are sent as typed, empty ones included, and this screen does no
                // checking.
                listener.onAccountAction(2, AccountType.Guest,
                        accountInput.getText().toString(), passwordInput.getText().toString());
            }
        });
    }
}
