/*
 * Headless fragment that receives activity and permission results for requests started through it
 * and passes them to the WGSDK singleton; the request codes below tell those results apart in
 * WGSDK's dispatch.
 */
package com.obmevio.android;

import android.app.Fragment;
import android.content.Intent;

public class ActivityResultFragment extends Fragment {
    static final int REQUEST_MEDIA_PROJECTION = 1006;
    static final int REQUEST_MANAGE_OVERLAY_PERMISSION = 1005;
    static final int REQUEST_FILE_SHARE = 1008;
    static final int REQUEST_CODE_RECORD_AUDIO = 1004;

    public ActivityResultFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WGSDK.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WGSDK.get().onRequestPermissionsResult(requestCode, grantResults);
    }
}
