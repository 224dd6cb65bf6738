package com.aliyun.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage helpers for downloads: deleting files and the free space of external storage and of the
 * data directory.
 */
public class StorageUtils {

    /**
     * False for null, for a missing file, or when the delete fails.
     */
    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getSdcardIdleSpace() {
        return getIdleSpace(Environment.getExternalStorageDirectory());
    }

    public static long getDataIdleSpace() {
        return getIdleSpace(Environment.getDataDirectory());
    }

    /**
     * Free bytes of the volume that holds dir, 0 when it can't be read.
     */
    private static long getIdleSpace(File dir) {
        // Any failure, such as a path StatFs can't read, counts as no free space rather than an
        // error.
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
