/*
 * Shows the account name and id, and up to two buttons whose visibility follows the user's account
 * kind. Bind is shown to guests and third-party users; it opens phone verification for third-party
 * users and the credential form for everyone else. Recover is shown only to guests, and only when
 * the SDK has no guest-login click listener.
 */
package com.obmevio.android.question;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;

public class AccountInfoFragment extends BaseWidgetFragment {
    private TextView typeText;
    private TextView idText;
    private Button bindButton;
    private Button recoverButton;

    @Override
    protected void initViews(View view) {
        typeText = (TextView) view.findViewById(R.id.wg_accountinfo_type);
        // Label and value are joined with a full-width colon.
        typeText.setText(getString(R.string.wgstring_account_type) + "：" + userContext.getAccountName());

        idText = (TextView) view.findViewById(R.id.wg_accountinfo_id);
        idText.setText("ID：" + userContext.getAccount());

        bindButton = (Button) view.findViewById(R.id.wg_accountinfo_bind);
        recoverButton = (Button) view.findViewById(R.id.wg_accountinfo_showrecover);

        // INVISIBLE rather than GONE keeps each hidden button's space in the layout.
        bindButton.setVisibility(userContext.isGuest() || userContext.isThirdParty() ? View.VISIBLE : View.INVISIBLE);
        recoverButton.setVisibility(userContext.isGuest() && !WGSDK.get().hasGuestLoginClickListener() ? View.VISIBLE : View.INVISIBLE);


        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest who is not third-party goes straight to the credential form and skips
                // phone verification.
                navigateTo(userContext.isThirdParty() ? new PhoneVerifyFragment() : new AccountBindFragment());
            }
        });
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(new ShowRecoverFragment());
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_account_info;
    }
}
