package cc.solrelor.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class StorageUtils {
    private static final String DIR_NAME = "qinsmoon";

    private static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File getExternalDir() {
        return new File(Environment.getExternalStorageDirectory(), DIR_NAME);
    }

    /**
     * Creates the download folder on external storage. Nothing is done while it is not mounted,
     * then the app files dir is used.
     */
    public static void mkdir() throws IOException {
        File dir = getExternalDir();
        if (isMounted() && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can not create " + dir.getPath());
        }
    }

    public static String getQinsmoonStoragePath(Context context) {
        return isMounted() ? getExternalDir().getPath() : context.getFilesDir().getPath();
    }

    /**
     * Opens the installer for the file downloaded from url (its MD5 name in the storage path).
     */
    public static void installAPK(Context context, String url) throws NoSuchAlgorithmException {
        File file = new File(getQinsmoonStoragePath(context), MD5HashUtil.hashCode(url) + ".apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean delete(File file) {
        return file.delete();
    }
}
