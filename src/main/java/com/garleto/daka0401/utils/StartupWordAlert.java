package com.garleto.daka0401.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.R;

/**
 * Offers to search the copied text on one of five platforms. A button calls its listener with
 * its index (0 淘宝, 1 京东, 2 拼多多, 3 唯品会, 4 抖音) and then dismisses the alert, since the
 * listeners only start the search.
 */
public class StartupWordAlert {

    private static final int[] BUTTONS = {R.id.startup_word_tb, R.id.startup_word_jd,
            R.id.startup_word_pdd, R.id.startup_word_wph, R.id.startup_word_dy};

    public static class Builder {
        private final Context context;
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[BUTTONS.length];
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTbButtonOnClickListener(DialogInterface.OnClickListener listener) {
            listeners[0] = listener;
            return this;
        }

        public Builder setJdButtonOnClickListener(DialogInterface.OnClickListener listener) {
            listeners[1] = listener;
            return this;
        }

        public Builder setPddButtonOnClickListener(DialogInterface.OnClickListener listener) {
            listeners[2] = listener;
            return this;
        }

        public Builder setWphButtonOnClickListener(DialogInterface.OnClickListener listener) {
            listeners[3] = listener;
            return this;
        }

        public Builder setDyButtonOnClickListener(DialogInterface.OnClickListener listener) {
            listeners[4] = listener;
            return this;
        }

        public Dialog create() {
            final Dialog dialog = new Dialog(context);
            View root = LayoutInflater.from(context).inflate(R.layout.dialog_startup_word, null);
            ((TextView) root.findViewById(R.id.startup_word_message)).setText(message);
            for (int i = 0; i < BUTTONS.length; i++) {
                final int which = i;
                root.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listeners[which] != null) {
                            listeners[which].onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
            }
            CustomDialog.setCard(dialog, root);
            return dialog;
        }
    }
}
