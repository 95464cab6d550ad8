/*
 * Reads the user context from WGSDK on attach and fills the inherited quick-login views from it
 * once they are bound. The optional simple argument hides the other sign-in and recovery buttons.
 */
package com.obmevio.android.ui.auth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.auth.model.UserContext;

/**
 * Screen for a returning user. It reuses the quick login bindings but shows the stored account,
 * and the quick login button continues with that account.
 */
public class LoginFragment extends QuickLoginFragment {
    private TextView accountText;
    private TextView idText;
    private UserContext userContext;
    private boolean simpleMode;

    @Override
    protected int getLayoutId() { return R.layout.fragment_auth_login; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read here because onAttach runs before onCreateView, so setupViews can rely on
        // userContext being set.
        userContext = WGSDK.get().getUserContext();
        if(getArguments() != null) {
            // With no arguments, or no simple key, simpleMode stays false.
            simpleMode = getArguments().getBoolean("simple");
        }
    }

    @Override
    protected void setupViews(View view) {
        // super must run first, because it assigns userPhoto, quickLoginButton and the other
        // inherited fields used below.
        super.setupViews(view);
        userPhoto.setImageResource(iconFor(userContext.getLoginType()));
        accountText = (TextView)view.findViewById(R.id.wg_account);
        accountText.setText(userContext.getAccountName());
        idText = (TextView)view.findViewById(R.id.wg_id_content);
        idText.setText(userContext.getAccount());

        // Replaces the onQuickLogin listener that super installed, since a view keeps only one
        // click listener.
        quickLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContinueLogin();
            }
        });

        if(simpleMode) {
            // INVISIBLE keeps the buttons' space in the layout, and it also overrides the recover
            // visibility that super chose.
            googleButton.setVisibility(View.INVISIBLE);
            facebookButton.setVisibility(View.INVISIBLE);
            wgButton.setVisibility(View.INVISIBLE);
            recoverButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guest, and any type without its own case, gets the guest picture.
     */
    private int iconFor(AccountType type) {
        int res;
        switch (type) {
            case ObmeVio:
                res = R.drawable.obmevio_pic;
                break;
            case Google:
                res = R.drawable.google_plus_pic;
                break;
            case Facebook:
                res = R.drawable.facebook_pic;
                break;
            case Guest:
            default:
                res = R.drawable.guest_pic;
                break;
        }
        return res;
    }
}
