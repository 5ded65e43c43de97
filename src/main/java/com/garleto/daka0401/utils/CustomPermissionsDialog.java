package com.garleto.daka0401.utils;

import android.content.Context;
import android.view.Gravity;

/**
 * Asks before a permission is used, as a CustomDialog: the negative slot (开启) goes on and the
 * positive slot (暂不开启) declines. The explanation runs over several lines, so it reads from
 * the left.
 */
public class CustomPermissionsDialog {

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
            setMessageGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
    }
}
