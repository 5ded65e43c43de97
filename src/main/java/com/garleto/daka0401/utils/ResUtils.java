package com.garleto.daka0401.utils;

import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.garleto.daka0401.MyApp;

import java.io.File;

public class ResUtils {

    /**
     * A Uri other apps may read: a FileProvider content Uri from Android N on, where file Uris may
     * not leave the app, and a file Uri before.
     */
    public static Uri formatFileToUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(MyApp.context(), "com.garleto.daka0401.fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
