/*
 * Shows one message toast at a time: every public method funnels into customToast, which inflates
 * a custom layout, places it near the top and cancels the toast shown before it. Both fields end
 * up pointing at the latest toast.
 */
package com.garleto.daka0401.utils;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

public class MyToast {

    /**
     * Toast, ToastLong and ToastTop are identical; all show a LENGTH_LONG toast at the same top
     * position.
     */
    public static void Toast(String Message) {
        customToast(Message);
    }

    public static void ToastLong(String Message) {
        customToast(Message);
    }

    /**
     * Cancels the most recent toast; does nothing before the first one is shown.
     */
    public static void dismiss() {
        if (toast != null) {
            toast.cancel();
        }
    }

    public static void ToastTop(String Message) {
        customToast(Message);
    }


    private static Toast toast;

    private static Toast globalToast;

    /**
     * Uses the application context, so it can be called without an Activity.
     */
    public static void customToast(String msg) {
        View v = LayoutInflater.from(MyApp.context()).inflate(R.layout.toast_custom, null);
        TextView tvText = v.findViewById(R.id.tv_msg);
        tvText.setText(msg);
        toast = new Toast(MyApp.context());
        toast.setView(v);
        toast.setDuration(Toast.LENGTH_LONG);
        // The offset is a third of MyApp.height, so a height of 1920 puts the toast 640 below the
        // top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, MyApp.height / 3);

        // Cancelling the previous toast before showing the new one keeps quick repeated messages
        // from queuing up.
        if (globalToast != null) {
            globalToast.cancel();
            globalToast = null;
        }
        globalToast = toast;
        toast.show();
    }
}
