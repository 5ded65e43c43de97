// Stand-in for the vipshop union SDK (not served by any registry): the hand-over to the vipshop
// app is not rebuilt, so it always answers onFailed.
package com.union.sdk;

import android.app.Activity;

import com.union.sdk.api.params.JumpCustomUrlConfig;
import com.union.sdk.callback.GenCpsUrlCallback;

public class UnionSdk {
    public static void jumpCustomCpsUrl(Activity activity, JumpCustomUrlConfig config, GenCpsUrlCallback callback) {
        activity.runOnUiThread(() -> callback.onFailed("-1", "vipshop app unavailable: " + config.deeplinkUrl));
    }
}
