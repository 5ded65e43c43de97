/*
 * Builds a Custom2Dialog from dialog_custom2. The Builder stores a title and two labelled actions;
 * create() inflates the layout, wires each action through CustomDialog.bindButton and sizes the
 * window with CustomDialog.setCard. A tap passes the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE
 * to its listener, so one listener can serve both actions.
 */
package com.garleto.daka0401.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.R;

/**
 * A menu dialog: a title over up to two stacked actions, the positive one first. An action that
 * was never set is hidden; listeners decide whether to cancel.
 */
public class Custom2Dialog extends Dialog {

    public Custom2Dialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Custom2Dialog create() {
            Custom2Dialog dialog = new Custom2Dialog(context);
            // Inflated without a parent, because setCard sets the window size rather than the
            // layout params.
            View root = LayoutInflater.from(context).inflate(R.layout.dialog_custom2, null);
            ((TextView) root.findViewById(R.id.dialog_custom2_title)).setText(title);
            CustomDialog.bindButton(dialog, root, R.id.dialog_custom2_positive, positiveText,
                    positiveListener, BUTTON_POSITIVE);
            CustomDialog.bindButton(dialog, root, R.id.dialog_custom2_negative, negativeText,
                    negativeListener, BUTTON_NEGATIVE);
            // setCancelable is never called here, so, unlike CustomDialog, the back key always
            // cancels this dialog.
            CustomDialog.setCard(dialog, root);
            return dialog;
        }
    }
}
