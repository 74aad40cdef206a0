package com.dallator.cnArcher.utils;

import android.os.Environment;

/**
 * State of the shared external storage.
 */
public class StorageUtil {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
