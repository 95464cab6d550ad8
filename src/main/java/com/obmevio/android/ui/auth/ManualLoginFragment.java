/*
 * Account and password sign-in screen. The enter button passes both texts to the listener with
 * action 1 and type ObmeVio, and the register button opens QuickRegisterFragment.
 */
package com.obmevio.android.ui.auth;

import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.auth.model.AccountType;

public class ManualLoginFragment extends BaseAuthFragment {
    private EditText accountInput;
    private EditText passwordInput;
    private Button enterButton;
    private Button registerAccountButton;

    @Override
    protected int getLayoutId() { return R.layout.fragment_auth_manual_login; }

    @Override
    protected void setupViews(View view) {
        accountInput = (EditText)view.findViewById(R.id.wg_register_account);
        passwordInput = (EditText)view.findViewById(R.id.wg_register_password);
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Gives the keyboard a Done action on the password field, the last input on this screen.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        enterButton = (Button)view.findViewById(R.id.wg_enter_game_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are sent as typed, empty strings included, and nothing is checked
                // here.
                listener.onAccountAction(1, AccountType.ObmeVio,
                        accountInput.getText().toString(), passwordInput.getText().toString());
            }
        });

        registerAccountButton = (Button)view.findViewById(R.id.wg_register_account_button);
        registerAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed onto the back stack, so going back returns to this screen.
                replaceFragment(new QuickRegisterFragment());
            }
        });
    }
}
