// Stand-in for the vipshop union SDK (not served by any registry): the hand-over opens the deep
// link in the app that handles it and answers onSuccess, or answers onFailed where no app does.
package com.union.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.union.sdk.api.params.JumpCustomUrlConfig;
import com.union.sdk.callback.GenCpsUrlCallback;

public class UnionSdk {
    public static void jumpCustomCpsUrl(Activity activity, JumpCustomUrlConfig config, GenCpsUrlCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.deeplinkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.runOnUiThread(() -> {
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                callback.onFailed("-1", "no app handles " + config.deeplinkUrl);
            } else {
                activity.startActivity(intent);
                callback.onSuccess();
            }
        });
    }
}
