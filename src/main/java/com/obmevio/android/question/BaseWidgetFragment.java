/*
 * Base for the widget pages. onCreateView inflates the subclass layout, wires an optional header
 * back button and loads userContext from the SDK, and only then calls initViews, so subclasses can
 * read userContext there. Pages open each other with navigateTo and close with goBack, both on the
 * shared fragment manager. Loading and alert dialogs go through one DialogHelper that is created
 * lazily.
 */
package com.obmevio.android.question;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.auth.model.UserContext;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.utility.InputPermissionUtils;
import com.obmevio.android.widget.view.BallControl;

public abstract class BaseWidgetFragment extends Fragment implements BallControl {
    protected UserContext userContext;
    private DialogHelper dialogHelper;

    /**
     * Built on first use from the current activity, so loading and alert calls need the fragment
     * to be attached.
     */
    private DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(getActivity());
        }
        return dialogHelper;
    }

    /**
     * Each page is added to the back stack so that goBack() pops back to the page that opened it.
     */
    protected void navigateTo(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void goBack() {
        // Hides the keyboard before popping, so it does not stay up over the previous page.
        InputPermissionUtils.hideKeyboard(this);
        getFragmentManager().popBackStack();
    }

    @Override
    public void showLoading() {
        getDialogHelper().showLoading();
    }

    public void hideLoading() {
        getDialogHelper().hideLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        Button headerButton = (Button) view.findViewById(R.id.button_header);
        // Layouts without a header button are allowed; they simply get no back handler.
        if (headerButton != null) {
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        // Must be set before initViews, since subclasses read userContext there.
        userContext = WGSDK.get().getUserContext();
        initViews(view);
        return view;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    @Override
    public void showMessage(String message) {
        // Any loading indicator is dismissed before the alert opens, so a request that began with
        // showLoading can end with this single call.
        hideLoading();
        getDialogHelper().showAlert(message);
    }
}
