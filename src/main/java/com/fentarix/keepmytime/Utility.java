package com.fentarix.keepmytime;

import android.content.Context;

import java.io.File;

public class Utility {

    /**
     * Deletes everything in the app's cache folder.
     */
    static void deleteCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null)
            for (File file : files)
                delete(file);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File child : files)
                delete(child);
        file.delete();
    }
}
