/*
 * Holds the helpers shared by the app's dialogs and the Builder for its alert. The Builder
 * collects texts, listeners and message gravity. create() inflates the layout, fills title,
 * subtitle and a scrollable message, binds the three buttons through bindButton, sets
 * cancelability from which buttons show, and sizes the window with setCard. Custom2Dialog and
 * CustomOrdersFilterDialog reuse bindButton and setCard, so their layouts must supply the ids they
 * pass in.
 */
package com.garleto.daka0401.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garleto.daka0401.R;

/**
 * The app's alert. The positive slot holds the decline label (left button) and the negative slot
 * the confirm label (right button); the neutral slot is the close control (×) in the corner.
 * Buttons only call their listener, which decides whether to cancel. A button without text is
 * hidden. With neither a decline nor a close control shown, the back key cannot close it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /** Labels the button and hands the dialog and which to the listener. Hidden without text; returns whether shown. */
    static boolean bindButton(final Dialog dialog, View root, int id, String text,
                              final DialogInterface.OnClickListener listener, final int which) {
        // The id must exist in root; otherwise button is null and setText throws
        // NullPointerException.
        TextView button = root.findViewById(id);
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shown button with a null listener still takes clicks but does nothing, and the
                // dialog stays up.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        // The result tells create() whether the button can be tapped, which decides whether the
        // dialog is cancelable.
        return button.getVisibility() == View.VISIBLE;
    }

    /** Shows root as the whole dialog, a card 4/5 of the screen wide on a transparent window. */
    static void setCard(Dialog dialog, View root) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A transparent window background lets only the card drawn by the layout show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Multiplying before the integer division keeps precision; a 1080 px wide screen gives
        // 1080 * 4 / 5 = 864 px.
        window.setLayout(dialog.getContext().getResources().getDisplayMetrics().widthPixels * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static class Builder {
        private final Context context;
        private final int layout;
        private String title, subTitle, message, positiveText, negativeText, neutralText;
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
        private int messageGravity = Gravity.CENTER;
        /**
         * When true, the close control is hidden even if a neutral listener is set.
         */
        private boolean neutralGone;

        public Builder(Context context) {
            this(context, R.layout.dialog_custom);
        }

        /** For alerts with their own look: the layout holds the ids of dialog_custom. */
        Builder(Context context, int layout) {
            this.context = context;
            this.layout = layout;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            this.messageGravity = gravity;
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

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public Builder setNeutralButtonGone(boolean gone) {
            this.neutralGone = gone;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            View root = LayoutInflater.from(context).inflate(layout, null);
            ((TextView) root.findViewById(R.id.dialog_custom_title)).setText(title);
            TextView sub = root.findViewById(R.id.dialog_custom_subtitle);
            sub.setText(subTitle);
            sub.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
            TextView msg = root.findViewById(R.id.dialog_custom_message);
            msg.setText(message);
            msg.setGravity(messageGravity);
            // Lets a message longer than the view scroll inside it.
            msg.setMovementMethod(new ScrollingMovementMethod());
            // Only the decline button counts toward cancelability; the confirm button does not.
            boolean decline = bindButton(dialog, root, R.id.dialog_custom_positive, positiveText,
                    positiveListener, BUTTON_POSITIVE);
            bindButton(dialog, root, R.id.dialog_custom_negative, negativeText, negativeListener, BUTTON_NEGATIVE);
            // The neutral slot is the close control; it is given "" and then shows ×.
            String close = neutralListener == null || neutralGone ? null
                    : TextUtils.isEmpty(neutralText) ? "×" : neutralText;
            boolean closable = bindButton(dialog, root, R.id.dialog_custom_neutral, close,
                    neutralListener, BUTTON_NEUTRAL);
            // A forced update offers neither, so it stays open.
            dialog.setCancelable(decline || closable);
            setCard(dialog, root);
            return dialog;
        }
    }
}
