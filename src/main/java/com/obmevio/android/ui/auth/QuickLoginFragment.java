/*
 * Entry sign-in screen. Quick login and the Google and Facebook buttons call the listener, while
 * the account and recover buttons open ManualLoginFragment and RecoverAccountFragment. The fields
 * are protected so LoginFragment can reuse and adjust these bindings after calling this
 * setupViews.
 */
package com.obmevio.android.ui.auth;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.model.AccountType;

public class QuickLoginFragment extends BaseAuthFragment {
    /**
     * Assigned only in setupViews, so they are null until the view has been created.
     */
    protected ImageButton userPhoto;
    protected Button quickLoginButton;
    protected ImageButton googleButton;
    protected ImageButton facebookButton;
    protected ImageButton wgButton;
    protected ImageButton recoverButton;

    @Override
    protected int getLayoutId() { return R.layout.fragment_auth_login_quickly; }

    @Override
    protected void setupViews(View view) {
        userPhoto = (ImageButton)view.findViewById(R.id.wg_user_photo);
        quickLoginButton = (Button)view.findViewById(R.id.wg_quick_login_button);
        quickLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onQuickLogin();
            }
        });

        googleButton = (ImageButton)view.findViewById(R.id.wg_google_button);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSocialLogin(AccountType.Google);
            }
        });

        facebookButton = (ImageButton)view.findViewById(R.id.wg_fb_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSocialLogin(AccountType.Facebook);
            }
        });

        wgButton = (ImageButton)view.findViewById(R.id.wg_wg_button);
        wgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens account sign-in on the back stack, and the header back button returns
                // here.
                replaceFragment(new ManualLoginFragment());
            }
        });

        recoverButton = (ImageButton)view.findViewById(R.id.wg_recover_button);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new RecoverAccountFragment());
            }
        });

        // The recover button shows only when WGSDK reports no guest login click listener;
        // INVISIBLE keeps its space in the layout.
        recoverButton.setVisibility(
                !WGSDK.get().hasGuestLoginClickListener()?View.VISIBLE:View.INVISIBLE);
    }
}
