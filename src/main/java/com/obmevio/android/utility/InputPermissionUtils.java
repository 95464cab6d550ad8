package com.obmevio.android.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class InputPermissionUtils {

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity.getWindow());
    }

    /**
     * The fragment must be attached, because a null activity fails at getWindow.
     */
    public static void hideKeyboard(Fragment fragment) {
        hideKeyboard(fragment.getActivity());
    }

    public static void hideKeyboard(android.support.v4.app.Fragment fragment) {
        hideKeyboard(fragment.getActivity());
    }

    /**
     * Does nothing when no view in the window has focus, since the token comes from the focused
     * view.
     */
    public static void hideKeyboard(Window window) {
        View view = window.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks for storage write and audio recording together.
     */
    public static boolean requestPermissions(Activity activity, Fragment fragment, int requestCode) {
        String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        };

        return requestPermissions(activity, fragment, permissions, requestCode);
    }

    /**
     * Request multiple permission in the manifest
     *
     * @param activity    activity
     * @param fragment    fragment
     * @param permissions array of permission
     * @param requestCode request code
     * @return true if all permissions were granted
     */
    public static boolean requestPermissions(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        // On the first missing permission the whole array is requested, granted ones included, and
        // false is returned. The outcome arrives later in the fragment's
        // onRequestPermissionsResult.
        boolean isPermitted = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                FragmentCompat.requestPermissions(fragment, permissions, requestCode);
                isPermitted = false;
                break;
            }
        }

        return isPermitted;
    }

    /**
     * Request single permission in the manifest
     *
     * @param activity activity
     * @param permission permission
     * @param requestCode request code
     * @return true if the permission was granted
     */
    public static boolean requestPermissions(Activity activity, String permission, int requestCode) {
        String[] permissions = new String[] {
            permission
        };

        return requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Request multiple permission in the manifest
     *
     * @param activity    activity
     * @param permissions array of permission
     * @param requestCode request code
     * @return true if all permissions were granted
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Same rule for an activity: the full array is requested on the first missing permission,
        // and the result comes in onRequestPermissionsResult.
        boolean isPermitted = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                isPermitted = false;
                break;
            }
        }

        return isPermitted;
    }

    /**
     * Get result from array of grant result. Convenient.
     * @param grantResult array of permission grant result
     * @return true if all permission were granted
     */
    public static boolean allGranted(int[] grantResult) {
        // An empty array yields true.
        boolean granted = true;
        for (int result : grantResult) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        return granted;
    }
}
