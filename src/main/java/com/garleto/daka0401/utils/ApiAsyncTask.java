/*
 * Each execute starts a new thread that calls NetUtils.doPost, reads code, msg and data from the
 * JSON reply, and posts them to the main looper so the listener can touch views. A ToastException
 * from doPost becomes code -1 with the exception's message.
 */
package com.garleto.daka0401.utils;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Posts one API request off the main thread and hands the reply's envelope
 * {"code":int,"msg":String,"data":object} to the listener on the main thread.
 */
public class ApiAsyncTask {

    /**
     * Created once on the main looper, so execute may be called from any thread and the listener
     * still runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnApiListener {
        /**
         * code 200 is success. data is the reply's "data" object, or an empty one when it has
         * none or the request failed. A failed request gives code -1 and a user-facing msg.
         */
        void completionHandler(int code, String msg, JSONObject data);
    }

    public void execute(final String url, final ContentValues params, final OnApiListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                JSONObject data = null;
                try {
                    JSONObject response = NetUtils.doPost(url, params);
                    // optInt gives 0 when "code" is missing or not a number, so such a reply never
                    // counts as 200.
                    code = response.optInt("code");
                    msg = response.optString("msg");
                    data = response.optJSONObject("data");
                } catch (ToastException e) {
                    code = -1;
                    msg = e.getMessage();
                }
                final int c = code;
                final String m = msg;
                // An empty object replaces a missing "data", so listeners can call opt methods
                // without a null check.
                final JSONObject d = data != null ? data : new JSONObject();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.completionHandler(c, m, d);
                    }
                });
            }
        }).start();
    }
}
