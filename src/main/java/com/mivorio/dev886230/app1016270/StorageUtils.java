package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept. The app's own music folder on external storage needs no
 * permission.
 */
public final class StorageUtils {
    private static String cacheDirectory = "";

    private StorageUtils() {
    }

    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir != null) {
            cacheDirectory = dir.getAbsolutePath();
        }
    }

    static String getCacheDirectory() {
        return cacheDirectory;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
