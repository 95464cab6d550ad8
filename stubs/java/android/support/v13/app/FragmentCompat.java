// Stand-in for the support-v13 library's FragmentCompat: asks for permissions through the platform
// fragment, so the answer reaches its onRequestPermissionsResult.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
