// Stand-in for the Alibaba push SDK's AndroidPopupActivity (not served by any registry):
// a plain Activity that hands an opened system notice to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;

import java.util.Map;

/**
 * Never calls onSysNoticeOpened, unlike the SDK's class.
 */
public abstract class AndroidPopupActivity extends Activity {
    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extMap);
}
