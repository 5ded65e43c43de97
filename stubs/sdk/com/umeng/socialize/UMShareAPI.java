// Stand-in for the umeng share SDK's UMShareAPI. Third-party sign-in is a service that is not
// rebuilt here: a platform counts as installed only where its app is installed, and every
// authorisation answers with an error.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    private static final int ACTION_GET_PROFILE = 2;
    private static final int ACTION_DELETE = 1;
    /** Only its presence is read: umeng common's check for a share SDK of a version it supports. */
    private static boolean isZyb;
    private static UMShareAPI instance;
    private final Context context;

    private UMShareAPI(Context context) {
        this.context = context;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            context.getPackageManager().getPackageInfo(platform.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(activity, platform, ACTION_GET_PROFILE, listener);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(activity, platform, ACTION_DELETE, listener);
    }

    /**
     * Always onStart then onError on the UI thread, unlike umeng, which runs the platform's
     * authorisation and can end in onComplete or onCancel.
     */
    private void answer(Activity activity, SHARE_MEDIA platform, int action, UMAuthListener listener) {
        activity.runOnUiThread(() -> {
            listener.onStart(platform);
            listener.onError(platform, action, new UnsupportedOperationException("sign-in service unavailable"));
        });
    }
}
