package com.garleto.daka0401.utils;

import android.util.Log;

public class TbkLog {

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
