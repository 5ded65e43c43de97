/*
 * Shows one express banner ad in banner_box from one of two ad SDKs, using the other as a
 * fallback. startAd reads the code ids, height ratios and which network goes first from a JSON
 * config. startTTAd or startQQAd then sizes the box and requests one ad. On success, each load
 * listener renders the ad and swaps its view into the box. On failure, it sets that network's
 * no-ad flag, hides the box and calls the other network's start method; a start method whose flag
 * is set does nothing, so failing on both sides ends with the box hidden rather than a loop.
 * onDestroy releases whichever ad objects are still held.
 */
package com.garleto.daka0401.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.nativ.express2.AdEventListener;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;
import com.qq.e.ads.nativ.express2.NativeExpressADData2;
import com.qq.e.comm.util.AdError;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses must assign banner_box before calling startAd. adapter is optional and is refreshed
 * after every show or hide of the box.
 */
class BaseAdActivity extends BaseActivity {

    protected GoodsAdapter adapter;

    /**
     * A non-null held ad means a load already succeeded, and the matching start method then skips
     * any new request.
     */
    private TTNativeExpressAd mTTAd;
    private NativeExpressADData2 mQQAd;
    protected ViewGroup banner_box;
    private String tt_code_id;
    private String qq_code_id;
    private double tt_ratio;
    private double qq_ratio;
    /**
     * Once set, these flags make the matching start method return at once, which stops the two
     * fallbacks from calling each other endlessly.
     */
    private boolean tt_no_ad = false;
    private boolean qq_no_ad = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void startAd(JSONObject mJsonAd) {
        // Without a box there is nowhere to size or show an ad, so startAd only logs and returns.
        if (banner_box == null) {
            Log.e("BaseAdActivity", "BaseAdActivity:startAd:banner_box == null");
            return;
        }
        Log.e("BaseAdActivity", "BaseAdActivity:startAd");
        tt_code_id = mJsonAd.optString("tt_code_id");
        // optDouble yields NaN for a missing key, and NaN > 0 is false, so a missing ratio makes
        // the start methods fall back to WRAP_CONTENT.
        tt_ratio = mJsonAd.optDouble("tt_ratio");
        qq_code_id = mJsonAd.optString("qq_code_id");
        qq_ratio = mJsonAd.optDouble("qq_ratio");
        // tt_first defaults to 1. A value of 1 starts TT and 0 starts QQ, each only with a
        // non-empty code id; any other value starts neither, and the second network is reached
        // only through a failure callback.
        int ttFirst = mJsonAd.optInt("tt_first", 1);
        if (!TextUtils.isEmpty(tt_code_id) && ttFirst == 1) {
            startTTAd();
        }
        if (!TextUtils.isEmpty(qq_code_id) && ttFirst == 0) {
            startQQAd();
        }
    }

    private void startTTAd() {
        if (tt_no_ad) {
            return;
        }
        if (TextUtils.isEmpty(tt_code_id)) {
            return;
        }
        if (mTTAd == null) {
            // Clears whatever an earlier attempt left in the box before resizing it.
            banner_box.removeAllViews();
            ViewGroup.LayoutParams layoutParams = banner_box.getLayoutParams();
            // Example: MyApp.width 1080 and tt_ratio 0.3 give a fixed height of 324; a zero,
            // negative or missing ratio lets the box wrap its content.
            if (tt_ratio > 0) {
                layoutParams.height = (int) (MyApp.width * tt_ratio);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            banner_box.setLayoutParams(layoutParams);
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
            // The accepted width is MyApp.width passed through Utils.px2dp, the height is given as
            // 0, and exactly one ad is requested.
            int dp = Utils.px2dp(MyApp.width);
            mTTAdNative.loadNativeExpressAd(
                    new AdSlot.Builder()
                            .setCodeId(tt_code_id)
                            .setSupportDeepLink(false)
                            .setAdCount(1)
                            .setExpressViewAcceptedSize(dp, 0)
                            .build(),
                    nativeExpressAdListener);
        }
    }

    private void startQQAd() {
        if (qq_no_ad) {
            return;
        }
        if (TextUtils.isEmpty(qq_code_id)) {
            return;
        }
        if (mQQAd == null) {
            banner_box.removeAllViews();
            ViewGroup.LayoutParams layoutParams = banner_box.getLayoutParams();
            // Same sizing rule as the TT path, using qq_ratio.
            if (qq_ratio > 0) {
                layoutParams.height = (int) (MyApp.width * qq_ratio);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            banner_box.setLayoutParams(layoutParams);
            NativeExpressAD2 nativeExpressAD2 = new NativeExpressAD2(this, qq_code_id, adLoadListener);
            // Asks for full width and content height, then requests a single ad.
            nativeExpressAD2.setAdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nativeExpressAD2.loadAd(1);
        }
    }

    private final NativeExpressAD2.AdLoadListener adLoadListener = new NativeExpressAD2.AdLoadListener() {

        // 广告加载成功回调
        @Override
        public void onLoadSuccess(List<NativeExpressADData2> list) {
            Log.e("BaseAdActivity", "BaseAdActivity:onLoadSuccess:QQ");
            if (list != null && list.size() > 0) {
                // The earlier ad object is destroyed before it is replaced, so only the newest one
                // stays live.
                if (mQQAd != null) {
                    mQQAd.destroy();
                }
                mQQAd = list.get(0);
                banner_box.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The event listener is attached before render so the render success or failure
                // callbacks reach adEventListener.
                mQQAd.setAdEventListener(adEventListener);
                mQQAd.render(); // 调用render方法后sdk才会开始渲染广告
            } else {
                // A null or empty list counts as no fill: the flag blocks further QQ attempts and
                // TT is tried, which does nothing if TT already failed or has no id.
                qq_no_ad = true;
                banner_box.removeAllViews();
                banner_box.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startTTAd();
            }
        }

        // 广告加载失败回调
        @Override
        public void onNoAD(AdError error) {
            banner_box.removeAllViews();
            banner_box.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The flag is set before startTTAd, so a TT failure that follows cannot send control
            // back to QQ.
            qq_no_ad = true;
            startTTAd();
            Log.e("BaseAdActivity", "BaseAdActivity:onNoAD:QQ");
        }
    };
    private final AdEventListener adEventListener = new AdEventListener() {

        @Override
        public void onRenderSuccess() {
            // Rendering has finished. removeAllViews then addView leaves the ad as the box's only
            // child; a null view leaves the box unchanged.
            View ad = mQQAd.getAdView();
            if (ad != null) {
                banner_box.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                banner_box.removeAllViews();
                banner_box.addView(ad);
            }
        }

        @Override
        public void onExposed() {

        }

        @Override
        public void onClick() {

        }

        @Override
        public void onAdClosed() {
            // A user-closed ad only hides the box; no flag is set and no other network is tried.
            banner_box.removeAllViews();
            banner_box.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onRenderFail() {
            // A render failure is treated like no fill and falls back to TT.
            qq_no_ad = true;
            banner_box.removeAllViews();
            banner_box.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startTTAd();
        }
    };

    private final TTAdNative.NativeExpressAdListener nativeExpressAdListener = new TTAdNative.NativeExpressAdListener() {

        @Override
        public void onError(int code, String message) {
            Log.e("BaseAdActivity", "BaseAdActivity:onError:TT:" + message);
            // A load error marks TT as exhausted and hands over to QQ, which returns at once if QQ
            // already failed.
            tt_no_ad = true;
            banner_box.removeAllViews();
            banner_box.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            startQQAd();
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
            Log.e("BaseAdActivity", "BaseAdActivity:onLoadSuccess:TT");
            if ((list != null) && (list.size() > 0)) {
                if (mTTAd != null) {
                    mTTAd.destroy();
                }
                mTTAd = list.get(0);
                // The value 20 * 1000 is 20000 ms, that is twenty seconds, given as the slide
                // interval.
                mTTAd.setSlideIntervalTime(20 * 1000);
                // Listeners are bound before render so its callbacks are caught.
                bindAdListener(mTTAd);
                banner_box.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                mTTAd.render();
            } else {
                tt_no_ad = true;
                banner_box.removeAllViews();
                banner_box.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startQQAd();
            }

        }
    };

    /**
     * Shared by every download listener of this instance, so the "downloading" toast is shown
     * once, on the first progress callback.
     */
    private boolean mHasShowDownloadActive;

    /**
     * Wires one TT ad's render, dislike and download callbacks to the banner box. A render failure
     * falls back to QQ, a render success puts the ad view in the box, and a dislike choice hides
     * the box without trying the other network.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // Same fallback as a load error, so a TT ad that loads but cannot render still
                // lets QQ fill the box.
                tt_no_ad = true;
                banner_box.removeAllViews();
                banner_box.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startQQAd();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                banner_box.setVisibility(View.VISIBLE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                banner_box.removeAllViews();
                // The rendered view replaces any earlier child of the box.
                banner_box.addView(view);
            }
        });

        ad.setDislikeCallback(this, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Hides the banner after the user dislikes it; the no-ad flag stays clear and
                // nothing else is loaded.
                banner_box.removeAllViews();
                banner_box.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancel() {
            }
        });

        // 4: 下载类广告
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            // Download progress is reported as toasts; idle does nothing.
            ad.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {
                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!mHasShowDownloadActive) {
                        mHasShowDownloadActive = true;
                        MyToast.Toast("下载中，点击暂停");
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    MyToast.Toast("下载暂停，点击继续");
                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    MyToast.Toast("下载失败，点击重新下载");
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                    MyToast.Toast("安装完成，点击图片打开");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    MyToast.Toast("点击安装");
                }

            });
        }
    }

    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both ads are released, since a fallback can leave one from each network held.
        if (mTTAd != null) {
            mTTAd.destroy();
        }
        if (mQQAd != null) {
            mQQAd.destroy();
        }
    }
}
