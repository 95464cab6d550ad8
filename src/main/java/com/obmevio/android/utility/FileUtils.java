/*
 * Provides static file helpers: choosing a directory for saved images, splitting names at the last
 * dot, and reading a text file into one string.
 */
package com.obmevio.android.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.obmevio.android.RequestCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
    /**
     * Uses the app's internal files directory only when external storage is both not mounted and
     * removable. Otherwise it needs WRITE_EXTERNAL_STORAGE. If that is not yet granted, the
     * permission request is sent and a bare Exception is thrown, so the caller has to try again
     * after the permission result arrives.
     */
    public static String getStoragePath(Activity context) throws Exception {
        String imageDir;
        if (!"mounted".equals(Environment.getExternalStorageState()) &&
            Environment.isExternalStorageRemovable()) {
            imageDir = context.getFilesDir().getPath();
        } else {
            if (InputPermissionUtils.requestPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestCode.EXTERNAL_PERMISSION)) {
                imageDir = getPicturesDirectory(context);
            } else {
                throw new Exception();
            }
        }
        return imageDir;
    }

    /**
     * Cuts at the last dot. photo.tar.gz gives photo.tar, a name with no dot comes back unchanged,
     * and .hidden gives an empty string.
     */
    public static String stripExtension(String filename) {
        String ret = filename;
        int pos = filename.lastIndexOf(".");
        if (pos != -1) {
            ret = filename.substring(0, pos);
        }

        return ret;
    }

    /**
     * Returns Pictures/<package name> under public external storage, creating the directory if it
     * is missing.
     */
    public static String getPicturesDirectory(Context context) {
        File pictureDirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getPackageName());
        if (!pictureDirFile.exists()) {
            pictureDirFile.mkdirs();
        }

        return pictureDirFile.getPath();
    }

    /**
     * Lines are joined with no separator, so lines ab and cd give abcd. On a read error the result
     * stays empty, because it is only assigned after the whole file has been read.
     */
    public static String readFileText(File file) {
        String result = "";
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            StringBuilder sBuilder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sBuilder.append(line);
            }

            result = sBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the text after the last dot. photo.tar.gz gives gz, and a name with no dot or ending
     * in a dot gives an empty string.
     */
    public static String getFileExtension(String fileName) {
        String result;
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            result = fileName.substring(pos + 1);
        } else {
            result = "";
        }
        return result;
    }
}
