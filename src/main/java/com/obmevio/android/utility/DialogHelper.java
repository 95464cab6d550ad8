/*
 * Wraps one context to show a single reusable, non-cancelable loading dialog and simple one-button
 * alerts.
 */
package com.obmevio.android.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obmevio.android.R;

public class DialogHelper {
    private ProgressDialog progressDialog;

    private Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog is built once and reused. It cannot be cancelled, so it stays up until
     * hideLoading is called. Repeated calls while it is showing do nothing.
     */
    public void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showAlert(String message) {
        showAlert(message, null);
    }

    public void showAlert(String message, DialogInterface.OnClickListener listener) {
        showAlert(null, message, listener);
    }

    /**
     * Both shorter overloads end here, passing a null title or listener. Each call builds and
     * shows a new dialog whose only button uses the confirm string.
     */
    public void showAlert(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.wgstring_confirm, listener)
                .show();
    }
}
