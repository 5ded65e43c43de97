package com.garleto.daka0401.utils;

import android.content.Context;

import com.garleto.daka0401.R;

/**
 * The alert for a recognised clipboard word: a CustomDialog (same slots and rules) whose title
 * sits on a coloured header.
 */
public class StartupAlert {

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context, R.layout.dialog_startup_alert);
        }
    }
}
