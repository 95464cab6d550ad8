/*
 * Base for the sign-in screens. It inflates the layout the subclass names, wires an optional back
 * button and then lets the subclass bind its views. Button actions go to the host through
 * OnAuthButtonActionListener. Screens move forward with replaceFragment and back with goBack.
 */
package com.obmevio.android.ui.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmevio.android.R;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.utility.InputPermissionUtils;

public abstract class BaseAuthFragment extends Fragment {
    protected OnAuthButtonActionListener listener;

    protected abstract @LayoutRes int getLayoutId();
    protected abstract void setupViews(View view);

    public interface OnAuthButtonActionListener {
        void onQuickLogin();
        void onSocialLogin(AccountType type);
        void onAccountAction(int action, AccountType type, String account, String password);
        void onContinueLogin();
    }

    /**
     * Each replacement is added to the back stack, which is what lets popBackStack in goBack
     * return to the previous screen.
     */
    protected void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.wg_fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    protected void goBack() {
        InputPermissionUtils.hideKeyboard(BaseAuthFragment.this);
        getFragmentManager().popBackStack();
    }

    /**
     * The host context must implement OnAuthButtonActionListener, or attaching throws
     * ClassCastException; listener is set before any view is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof OnAuthButtonActionListener) {
            listener = (OnAuthButtonActionListener)context;
        } else {
            throw new ClassCastException(context.toString() +
                    " must implements OnAuthButtonActionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Layouts without a button_header view get no back handler.
        Button backBtn = (Button)view.findViewById(R.id.button_header);
        if(backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        // setupViews runs after the back button is wired, so a subclass can still replace that
        // listener.
        setupViews(view);
        return view;
    }
}
