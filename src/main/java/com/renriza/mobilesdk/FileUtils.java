package com.renriza.mobilesdk;

import android.os.Environment;

import java.io.File;

/**
 * Files the app saves to shared external storage.
 */
public class FileUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The file fileName in the folder dirName of external storage; the folder is created when
     * missing. Null when it cannot be created.
     */
    public static File getFileInExternalStorageDir(String dirName, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtils.println("cannot create directory " + dir.getAbsolutePath());
            return null;
        }
        return new File(dir, fileName);
    }
}
