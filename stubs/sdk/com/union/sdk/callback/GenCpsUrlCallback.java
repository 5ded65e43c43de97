// Stand-in for the vipshop union SDK (not served by any registry): the hand-over's callback.
package com.union.sdk.callback;

public interface GenCpsUrlCallback {
    void onSuccess();

    void onFailed(String errorCode, String errorMsg);
}
