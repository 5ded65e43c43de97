/*
 * Saves a Bitmap to a file and reports success as a boolean instead of throwing.
 */
package com.garleto.daka0401.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Writes bitmap to file as a lossless PNG, replacing any existing file.
     */
    public static boolean toFile(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // compress reports whether encoding succeeded; the file is already opened, and so
            // created or truncated, even when it returns false.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            return compressed;
        } catch (IOException e) {
            // Any IOException, including one from opening the file, yields false.
            e.printStackTrace();
            return false;
        }
    }
}
