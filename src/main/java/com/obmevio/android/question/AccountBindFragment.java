/*
 * Collects an account name and password and hands them, with the current account and a boolean
 * flag, to an AccountBinder that the constructor builds with this fragment as its view. The base
 * class calls initViews only after userContext is loaded, so the login-type label and the bind
 * button's visibility are decided from it each time the view is built. Both buttons build the same
 * LoginAccount from the field text at tap time and differ only in the final boolean.
 */
package com.obmevio.android.question;

import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.account.AccountBinder;
import com.obmevio.android.widget.model.LoginAccount;
import com.obmevio.android.widget.view.HidableBallControl;

/**
 * Lets the user bind or register credentials for the current account. The presenter is given this
 * fragment as its view and reports success through showBindSuccess().
 */
public class AccountBindFragment extends BaseWidgetFragment implements HidableBallControl {

    private AccountBinder presenter;

    private TextView accountTypeText;
    private EditText accountInput;
    private EditText passwordInput;
    private Button bindButton;
    private Button registerButton;

    public AccountBindFragment() {
        // Created at construction, before onCreateView runs, so the presenter exists before either
        // button listener can fire.
        presenter = new AccountBinder(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_account_bind;
    }

    @Override
    protected void initViews(View view) {

        int stringLogin;
        // Google and Facebook each get their own label; every other login type falls through to
        // the guest label.
        switch (userContext.getLoginType()) {
            case Google:
                stringLogin = R.string.wgstring_current_account_type_google;
                break;
            case Facebook:
                stringLogin = R.string.wgstring_current_account_type_fb;
                break;
            default:
                stringLogin = R.string.wgstring_current_account_type_guest;
        }

        accountTypeText = (TextView) view.findViewById(R.id.textview_account_bind_type);
        accountTypeText.setText(stringLogin);

        accountInput = (EditText) view.findViewById(R.id.wg_accountbind_account);
        passwordInput = (EditText) view.findViewById(R.id.wg_accountbind_password);
        // Overrides any typeface the layout's input type applied to the password field.
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Only the keyboard's action key changes; no editor-action listener is set here, so Done
        // does not submit the form.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        bindButton = (Button) view.findViewById(R.id.wg_accountbind_bind);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field text is read at tap time, so edits made after the view was built are sent;
                // the false flag is the only value that differs from the register button's call.
                presenter.bind(new LoginAccount(
                        userContext.getAccount(),
                        accountInput.getText().toString(),
                        passwordInput.getText().toString(),
                        false
                ));
            }
        });

        registerButton = (Button) view.findViewById(R.id.wg_accountbind_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.bind(new LoginAccount(
                        userContext.getAccount(),
                        accountInput.getText().toString(),
                        passwordInput.getText().toString(),
                        true
                ));
            }
        });

        // INVISIBLE keeps the button's space in the layout, so the register button does not shift;
        // third-party users are left with register only.
        if (userContext.isThirdParty()) {
            bindButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Success is shown through showMessage, which also dismisses the loading indicator.
     */
    @Override
    public void showBindSuccess() {
        showMessage(getString(R.string.wgstring_account_bind_success));
    }
}
