/*
 * Shows one product's detail screen. onCreate picks the info and share endpoints from isPdd,
 * builds the views, then renders the current item and images. The info callback later replaces
 * item, notice and small_images and renders again. A description WebView is resized to its content
 * height every second by a timer that onDestroy cancels. The share, shop-link and favorite actions
 * each check for an access token first; if it is empty they open Reg2Activity for result with
 * their own request code. Otherwise they post to the server and act on the reply, sometimes
 * through a CustomDialog of jump targets. Share replies fill fields that openShareActivity later
 * packs into an Intent for ShareActivity.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class DetailActivity extends DetailBaseActivity {

    protected ScrollView scrollView;

    protected WebView contentWebView;
    /**
     * Last height applied to contentWebView. onCreate sets it to -1, which no measured height can
     * equal, so the first timer tick always applies a size.
     */
    protected int measuredHeight;
    /**
     * Filled from a successful share reply in shareAction and read later by openShareActivity;
     * they stay null until a share request succeeds.
     */
    protected String shibboleth, invite_url, share_link, share_content;
    protected JSONArray share_images;
    /**
     * Set from the share reply only in the isPdd fallback branch. optInt gives 0 when the key is
     * absent.
     */
    protected int expect;

    /**
     * These three are set by the share reply for isPdd 1, 2, 3, 4 and 7 (pdd_wx_url for all but
     * 2). openShareActivity sends pdd_share_url as share_link whenever isPdd is above 0.
     */
    protected String pdd_app_url;
    protected String pdd_share_url;
    protected String pdd_wx_url;

    /**
     * Each call stores a new task here, replacing any earlier reference.
     */
    private ApiAsyncTask api_info_task;
    private ApiAsyncTask api_share_task;
    private ApiAsyncTask API_SHOP_LINK_TASK;
    private ApiAsyncTask API_FAVORITE_TASK;
    /**
     * Endpoints chosen once in onCreate from isPdd: api is used by infoApi and api_share by
     * shareAction.
     */
    protected String api;
    protected String api_share;

    protected String taobaoUrl;
    protected JSONArray list = new JSONArray();

    protected TimerTask task2;
    protected Timer timer2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        measuredHeight = -1;

        setContentView(R.layout.activity_detail);

        // Maps isPdd to an endpoint pair: 4, 3, 2, 1 and 7 each have their own pair. Any other
        // value, including 0, falls back to API_GOODS_INFO and API_SHARE.
        if (isPdd == 4) {
            api = NetUtils.API_SN_INFO;
            api_share = NetUtils.API_SN_SHARE;
        } else if (isPdd == 3) {
            api = NetUtils.API_WPH_INFO;
            api_share = NetUtils.API_WPH_SHARE;
        } else if (isPdd == 2) {
            api = NetUtils.API_JD_INFO;
            api_share = NetUtils.API_JD_SHARE;
        } else if (isPdd == 1) {
            api = NetUtils.API_PDD_INFO;
            api_share = NetUtils.API_PDD_SHARE;
        } else if (isPdd == 7) {
            api = NetUtils.API_DY_INFO;
            api_share = NetUtils.API_DY_SHARE;
        } else {
            api = NetUtils.API_GOODS_INFO;
            api_share = NetUtils.API_SHARE;
        }

        // Views must exist before anything renders into them. configContent and showBanners then
        // show whatever item and small_images hold now, and the info callback renders again once
        // the reply arrives.
        initView();

        infoApi();

        configContent();

        // Periodically resize the description WebView to its content height
        task2 = new TimerTask() {

            @Override
            public void run() {
                // The timer runs on its own thread, which must not touch views, so the resize is
                // posted through handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        introRefresh();
                    }
                });
            }
        };

        // The guard keeps a second timer from being created. The first run has zero delay, and
        // after that it repeats every 1000 ms until onDestroy cancels it.
        if (timer2 == null) {
            timer2 = new Timer();
            timer2.schedule(task2, 0, 1000);
        }

        showBanners();

    }

    @Override
    protected void onDestroy() {
        // The resize timer would otherwise keep running and holding the closed screen.
        if (timer2 != null) {
            timer2.cancel();
        }
        super.onDestroy();
    }

    protected void introRefresh() {

        // A zero spec is MeasureSpec.UNSPECIFIED, so the WebView reports the height its content
        // wants rather than a height limited by the screen.
        contentWebView.measure(0, 0);
        int h = contentWebView.getMeasuredHeight();

        // Layout is requested only when the height changes. For example, if the page grows from
        // 800 to 2400 px, the next tick sets height 2400, and later ticks that still measure 2400
        // do nothing. The cast requires the WebView's parent to be a LinearLayout.
        if (h != measuredHeight) {

            measuredHeight = h;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentWebView.getLayoutParams();
            params.width = MyApp.width;
            params.height = h;
            contentWebView.setLayoutParams(params);
        }
    }

    protected void initView() {

        super.initView();

        paid_vip_btn = findViewById(R.id.paid_vip_btn);
        detail_arrow = findViewById(R.id.detail_arrow);
        paid_vip_title = findViewById(R.id.paid_vip_title);
        paid_vip_tips = findViewById(R.id.paid_vip_tips);

        scrollView = findViewById(R.id.scrollView);
        // View.setOnScrollChangeListener exists only from API 23, so on older devices the
        // back-to-top button keeps its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The button shows only after scrolling past twice the screen height; with
                    // MyApp.height 1920 it appears beyond scrollY 3840.
                    if (scrollY > MyApp.height * 2) {
                        to_top_btn.setVisibility(View.VISIBLE);
                    } else {
                        to_top_btn.setVisibility(View.GONE);
                    }
                }
            });
        }

        bannersViewPager = findViewById(R.id.banners);
        // Keeps two banner pages on each side of the current one alive, so swiping does not
        // rebuild them.
        bannersViewPager.setOffscreenPageLimit(2);

        zhuanTv = findViewById(R.id.zhuanTv);
        findViewById(R.id.zhuan_box).setOnClickListener(this);

        indicators = findViewById(R.id.indicators);
        videoBtn = findViewById(R.id.video);
        videoBtn.setOnClickListener(this);

        couponView = findViewById(R.id.couponView);
        titleTv = findViewById(R.id.title);
        sellerTv = findViewById(R.id.seller);
        seller_box = findViewById(R.id.seller_box);
        to_shop = findViewById(R.id.to_shop);
        to_shop_tv = findViewById(R.id.to_shop_tv);
        seller_icon = findViewById(R.id.seller_icon);
        endpriceTv = findViewById(R.id.endprice);
        priceTv = findViewById(R.id.price);
        volumeTv = findViewById(R.id.volume);
        couponTv = findViewById(R.id.coupon);
        desc_box = findViewById(R.id.desc_box);
        desc_tv = findViewById(R.id.desc_tv);

        // Only isPdd 0 and 2 get a new label; other values keep the text from the layout.
        if (isPdd == 0) {
            to_shop_tv.setText("打开店铺");
        } else if (isPdd == 2) {
            to_shop_tv.setText("同店商品");
        }

        quans_box = findViewById(R.id.quans_box);
        // Clears any coupon rows so the box starts empty before content is configured.
        quans_box.removeAllViews();

        findViewById(R.id.desc_cp).setOnClickListener(this);

        contentWebView = findViewById(R.id.contentWebView);
        // With its own scrolling off, the WebView is made as tall as its content by introRefresh,
        // and the outer ScrollView scrolls the whole page.
        contentWebView.setVerticalScrollBarEnabled(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.setScrollContainer(false);

        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        contentWebView.getSettings().setGeolocationEnabled(true);
        contentWebView.getSettings().setAllowContentAccess(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        // 设置Application Caches缓存目录
        contentWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 128);
        String appCacheDir = getApplication().getCacheDir().getAbsolutePath();
        contentWebView.getSettings().setAppCachePath(appCacheDir);
        contentWebView.getSettings().setAppCacheEnabled(true);
        contentWebView.getSettings().setAllowFileAccess(true);
        // File URLs may still load, but their scripts cannot read other file URLs or other
        // origins.
        contentWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        contentWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        contentWebView.getSettings().setDatabaseEnabled(true);
        contentWebView.getSettings().setUseWideViewPort(true);
        contentWebView.getSettings().setLoadWithOverviewMode(true);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // From Lollipop, mixed-content handling defaults to blocking, so compatibility mode is
            // set to let some http resources load inside https pages.
            contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        contentWebView.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never navigates by itself. http and https links
            // are reloaded in this same view, and links with any other scheme are dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TbkLog.e("shouldOverrideUrl", "shouldOverrideUrlLoading:" + url);
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes any page with a certificate error fail to load instead of being
                // shown.
                handler.cancel();
            }
        });

        // For isPdd 0, the tb_id length picks the page: "123456" (more than five characters) loads
        // the external description page, while "12345" loads the HTML_HOST activity page. isPdd 0
        // with an empty tb_id, isPdd 1, or any value not listed leaves the WebView empty.
        if (isPdd == 0 && !TextUtils.isEmpty(tb_id) && tb_id.length() > 5) {
            contentWebView.loadUrl("https://mdetail.tmall.com/templates/pages/desc?id=" + tb_id);
        } else if (isPdd == 0 && !TextUtils.isEmpty(tb_id) && tb_id.length() <= 5) {
            contentWebView.loadUrl(Utils.HTML_HOST + "index/sh/activity?id=" + tb_id);
        } else if (isPdd == 2) {
            contentWebView.loadUrl(Utils.HTML_HOST + "index/sh/jddetail?sku=" + tb_id);
        } else if (isPdd == 3) {
            contentWebView.loadUrl(Utils.HTML_HOST + "index/sh/wphdetail?sku=" + tb_id);
        } else if (isPdd == 4) {
            contentWebView.loadUrl(Utils.HTML_HOST + "index/sh/sndetail?sku=" + tb_id);
        } else if (isPdd == 7) {
            contentWebView.loadUrl(Utils.HTML_HOST + "index/sh/dydetail?sku=" + tb_id);
        }

        RelativeLayout banners_box = findViewById(R.id.bannerBox);
        // Makes the banner box a square as wide as the screen. The cast requires a LinearLayout
        // parent.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banners_box.getLayoutParams();
        params.width = MyApp.width;
        params.height = MyApp.width;
        banners_box.setLayoutParams(params);

        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing the listener before adding it means repeated initView calls never register it
        // twice.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Only logs; all loading happens in onCreate.
     */
    protected void onResume() {
        super.onResume();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onResume");
    }

    @Override
    protected void toTopAction() {
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void infoApi(final boolean paid_vip_click) {

        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        values.put("favorite", 1);

        api_info_task = new ApiAsyncTask();
        api_info_task.execute(api, values, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int resultCode, String msg, JSONObject datas) {

                if (resultCode == 200) {

                    int yifavorite = datas.optInt("isfavorite");
                    setFavorite2Btn(yifavorite);

                    JSONObject item0 = datas.optJSONObject("info");
                    // When info or notice is missing from the reply, the previous object stays in
                    // place rather than being set to null.
                    if (item0 != null) {
                        item = item0;
                    }

                    JSONObject notice0 = datas.optJSONObject("notice");
                    if (notice0 != null) {
                        notice = notice0;
                    }

                    set_paid_vip(datas);

                    configContent();

                    JSONArray small_images0 = datas.optJSONArray("small_images");
                    // Images are replaced only when the reply holds a non-empty list. The existing
                    // small_images array is cleared and refilled rather than reassigned, so
                    // anything holding that array sees the new contents.
                    if (small_images0 != null && small_images0.length() > 0) {
                        Utils.clearJSONArray(small_images);
                        Utils.appendJSONArray(small_images0, small_images);
                        showBanners();
                    }

                    // Runs the paid action only after item and the paid-vip state are refreshed
                    // from this reply.
                    if (paid_vip_click) {
                        paid2Action();
                    }

                } else {
                    MyToast.customToast(msg);
                }

            }
        });

    }

    protected void shoplinkAction() {

        // Without a token, the login result returns with SHOP_CODE and no request is sent.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            startActivityForResult(intent, SHOP_CODE);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("shop_id", item.optString("shop_id"));

        API_SHOP_LINK_TASK = new ApiAsyncTask();
        API_SHOP_LINK_TASK.execute(NetUtils.API_SHOP_LINK, values, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int resultCode, String msg, JSONObject datas) {

                // The reply can arrive after the screen closes; starting dialogs or activities
                // then would fail, so it returns.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (resultCode == 200) {

                    String oauth = datas.optString("oauth");
                    String oauth_Title = datas.optString("oauth_Title");
                    String oauth_Message = datas.optString("oauth_Message");
                    String oauth_Button = datas.optString("oauth_Button");

                    // A non-empty oauth_Button means the server wants a dialog first. Otherwise
                    // the shop link opens directly in WebActivity, titled with the item's seller.
                    if (!TextUtils.isEmpty(oauth_Button)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivity.this);
                        builder.setTitle(oauth_Title).setMessage(oauth_Message);

                        String oauth_SubTitle = datas.optString("oauth_SubTitle");
                        if (!TextUtils.isEmpty(oauth_SubTitle)) {
                            builder.setSubTitle(oauth_SubTitle);
                        }

                        final String oauth2 = datas.optString("oauth2");

                        final String oauth_Button2 = datas.optString("oauth_Button2");

                        final String oauth2_h5 = datas.optString("oauth2_h5");
                        final String oauth2_wx_id = datas.optString("oauth2_wx_id");
                        final String oauth2_wx_path = datas.optString("oauth2_wx_path");

                        // The positive button is added only when oauth_Button2 is non-empty.
                        if (!TextUtils.isEmpty(oauth_Button2)) {
                            builder.setPositiveButton(oauth_Button2, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!isFinishing() && !isDestroyed()) {

                                        if (TextUtils.isEmpty(oauth2_h5)) {

                                            if(oauth2.startsWith("http://") || oauth2.startsWith("https://")){
                                                JumpUtils.jump2(DetailActivity.this, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
                                            } else {
                                                JumpUtils.jump2(DetailActivity.this, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                            }

                                        } else {
                                            JumpUtils.jump2(DetailActivity.this, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                        }
                                    }

                                    dialog.cancel();
                                }
                            });
                        }

                        builder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (!isFinishing() && !isDestroyed()) {
                                    // The negative button always passes oauth to
                                    // Utils.openTaobaoAuth here, whatever isPdd is, unlike the
                                    // share dialog.
                                    Utils.openTaobaoAuth(DetailActivity.this, oauth);
                                }

                                dialog.cancel();
                            }
                        });

                        // The neutral button has an empty label and only closes the dialog.
                        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();

                    } else {

                        Intent intent = new Intent(DetailActivity.this, WebActivity.class);
                        intent.putExtra("url", datas.optString("link"));
                        intent.putExtra("title", item.optString("seller"));
                        intent.putExtra("taobao_open", false);
                        startActivity(intent);
                    }
                } else if (resultCode == 1004) {

                    Intent intent = new Intent(DetailActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);

                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }

    protected void shareAction(final boolean isClickXd) {

        // Without an item nothing can be shared, and the pending coupon_id is dropped so a later
        // attempt does not reuse it.
        if (item == null) {
            coupon_id = null;
            return;
        }

        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            coupon_id = null;
            Intent intent = new Intent(this, Reg2Activity.class);
            // The request code records which button started the flow, XD_CODE or FX_CODE, so the
            // login result can tell them apart.
            if (isClickXd) {
                startActivityForResult(intent, XD_CODE);
            } else {
                startActivityForResult(intent, FX_CODE);
            }
            return;
        }

        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        if (item != null) {
            values.put("title", item.optString("title"));
        }

        // The request is flagged fx for sharing or xd for ordering. coupon_id is sent only with xd
        // and cleared at once, so it is used for one request at most.
        if (!isClickXd) {
            values.put("fx", 1);
        } else {
            values.put("xd", 1);
            if (!TextUtils.isEmpty(coupon_id)) {
                values.put("coupon_id", coupon_id);
                coupon_id = null;
            }
        }

        api_share_task = new ApiAsyncTask();
        api_share_task.execute(api_share, values, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int resultCode, String msg, JSONObject datas) {

                // Also returns when datas is null, because every branch below reads from it.
                if (isFinishing() || isDestroyed() || datas == null) {
                    return;
                }

                if (resultCode == 200) {

                    // These fields are stored before any branching, so they are kept even when the
                    // auth dialog is shown instead of sharing.
                    shibboleth = datas.optString("shibboleth_info");
                    invite_url = datas.optString("invite_url");
                    share_content = datas.optString("share_content");
                    share_images = datas.optJSONArray("list");
                    String oauth = datas.optString("oauth");
                    String oauth_Button = datas.optString("oauth_Button");

                    String oauth_h5 = datas.optString("oauth_h5");
                    String oauth_wx_id = datas.optString("oauth_wx_id");
                    String oauth_wx_path = datas.optString("oauth_wx_path");

                    final String link_wx_id = datas.optString("link_wx_id");
                    final String link_wx_path = datas.optString("link_wx_path");

                    if (!TextUtils.isEmpty(oauth_Button)) {
                        String oauth_Title = datas.optString("oauth_Title");
                        String oauth_Message = datas.optString("oauth_Message");

                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivity.this);
                        builder.setTitle(oauth_Title).setMessage(oauth_Message);

                        String oauth_SubTitle = datas.optString("oauth_SubTitle");
                        if (!TextUtils.isEmpty(oauth_SubTitle)) {
                            builder.setSubTitle(oauth_SubTitle);
                        }

                        final String oauth2 = datas.optString("oauth2");

                        final String oauth_Button2 = datas.optString("oauth_Button2");

                        final String oauth2_h5 = datas.optString("oauth2_h5");
                        final String oauth2_wx_id = datas.optString("oauth2_wx_id");
                        final String oauth2_wx_path = datas.optString("oauth2_wx_path");

                        if (!TextUtils.isEmpty(oauth_Button2)) {
                            builder.setPositiveButton(oauth_Button2, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!isFinishing() && !isDestroyed()) {

                                        if (TextUtils.isEmpty(oauth2_h5)) {

                                            if(oauth2.startsWith("http://") || oauth2.startsWith("https://")){
                                                JumpUtils.jump2(DetailActivity.this, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
                                            } else {
                                                JumpUtils.jump2(DetailActivity.this, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                            }

                                        } else {
                                            JumpUtils.jump2(DetailActivity.this, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                        }
                                    }

                                    dialog.cancel();
                                }
                            });
                        }

                        builder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The negative button does nothing but close when oauth is empty.
                                // isPdd 0 goes to openTaobaoAuth and isPdd 2 to jump2 with "jd";
                                // every other value uses the same first-or-third argument choice
                                // as the positive button, based on oauth_h5 and the http prefix.
                                if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {

                                    if (isPdd == 0) {
                                        Utils.openTaobaoAuth(DetailActivity.this, oauth);
                                    } else if (isPdd == 2) {
                                        JumpUtils.jump2(DetailActivity.this, oauth, "jd");
                                    } else {
                                        if (TextUtils.isEmpty(oauth_h5)) {
                                            if(oauth.startsWith("http://") || oauth.startsWith("https://")){
                                                JumpUtils.jump2(DetailActivity.this, oauth, "", "", oauth_wx_id, oauth_wx_path);
                                            } else {
                                                JumpUtils.jump2(DetailActivity.this, "", "", oauth, oauth_wx_id, oauth_wx_path);
                                            }
                                        } else {
                                            JumpUtils.jump2(DetailActivity.this, oauth_h5, "", oauth, oauth_wx_id, oauth_wx_path);
                                        }
                                    }
                                }

                                dialog.cancel();
                            }

                        });

                        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();
                    } else if (isPdd == 2) {
                        pdd_share_url = datas.optString("url");
                        pdd_app_url = datas.optString("app_url");

                        int is_jx = datas.optInt("is_jx", 0);
                        if (isClickXd) {
                            if (is_jx == 1) {
                                Utils.openJd(DetailActivity.this, pdd_app_url, true);
                            } else {
                                Utils.openJd(DetailActivity.this, pdd_app_url, false);
                            }
                        } else {
                            openShareActivity();
                        }
                    } else if (isPdd == 1) {
                        pdd_share_url = datas.optString("url");
                        pdd_app_url = datas.optString("app_url");
                        pdd_wx_url = datas.optString("wx_url");

                        if (isClickXd) {
                            // isPdd 1 passes the "pdd" tag, while 3, 4 and 7 below pass an empty
                            // tag. Otherwise the call is the same.
                            JumpUtils.jump2(DetailActivity.this, pdd_wx_url, "pdd", pdd_app_url, link_wx_id, link_wx_path);
                        } else {

                            openShareActivity();
                        }
                    } else if (isPdd == 3 || isPdd == 4 || isPdd == 7) {
                        pdd_share_url = datas.optString("url");
                        pdd_app_url = datas.optString("app_url");
                        pdd_wx_url = datas.optString("wx_url");

                        if (isClickXd) {
                            JumpUtils.jump2(DetailActivity.this, pdd_wx_url, "", pdd_app_url, link_wx_id, link_wx_path);
                        } else {
                            openShareActivity();
                        }
                    } else {

                        // Fallback branch for isPdd 0 and any unlisted value: it stores the url,
                        // expect and share_link, and is_tt equal to 1 picks the three-argument
                        // openTaobao.
                        taobaoUrl = datas.optString("url");
                        expect = datas.optInt("expect");
                        share_link = datas.optString("share_link");

                        if (isClickXd) {
                            int is_tt = datas.optInt("is_tt", 0);
                            if (is_tt == 1) {
                                Utils.openTaobao(DetailActivity.this, taobaoUrl, true);
                            } else {
                                Utils.openTaobao(DetailActivity.this, taobaoUrl);
                            }
                        } else {

                            openShareActivity();
                        }
                    }

                } else if (resultCode == 1004) {

                    Intent intent = new Intent(DetailActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);

                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }

    protected void openShareActivity() {
        if (item == null) {
            return;
        }

        // Without storage permission it asks with request code 155 and returns, so nothing opens
        // on this call.
        if (!EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

            TbkEasyPermissions.requestPermissions(this, "图片素材需要访问您的存储卡", 155, "android.permission.WRITE_EXTERNAL_STORAGE");

            return;
        }

        Intent intent = new Intent(this, ShareActivity.class);
        if (!TextUtils.isEmpty(shibboleth)) {
            intent.putExtra("shibboleth", shibboleth);
        }

        if (isPdd > 0) {
            intent.putExtra("share_link", pdd_share_url);
        } else {
            intent.putExtra("share_link", share_link);
        }

        intent.putExtra("invite_url", invite_url);
        intent.putExtra("share_content", share_content);
        intent.putExtra("isPdd", isPdd);
        // Share images come first, then small_images. For example, 2 share images and 3 small
        // images give 5 entries in that order, passed as one JSON string.
        JSONArray images = new JSONArray();
        if (share_images != null) {
            for (int i = 0; i < share_images.length(); i++) {
                images.put(share_images.optString(i));
            }
        }
        if (small_images != null) {
            for (int i = 0; i < small_images.length(); i++) {
                images.put(small_images.optString(i));
            }
        }
        intent.putExtra("small_images", images.toString());
        // expect is written into the shared item itself, so it stays on item after this screen
        // opens ShareActivity. JSONObject.put throws only for invalid values, and the catch
        // ignores that.
        if (isPdd == 0 && expect >= 0) {
            try {
                item.put("expect", expect);
            } catch (Exception e) {
            }
        }
        // The whole item goes across as a JSON string; the receiver must parse it back.
        intent.putExtra("item", item.toString());// 存字串简化一下的数据内容
        startActivity(intent);
    }

    protected void favoriteApi(final int favorite) {

        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            // The login request code records the intended action: 1 gives FAV_1_CODE, -1 gives
            // FAV_CODE, and any other value gives CODE.
            if (favorite == 1) {
                startActivityForResult(intent, FAV_1_CODE);
            } else if (favorite == -1) {
                startActivityForResult(intent, FAV_CODE);
            } else {

                startActivityForResult(intent, CODE);
            }
            return;
        }

        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        values.put("favorite", favorite);
        values.put("is_pdd", isPdd);

        API_FAVORITE_TASK = new ApiAsyncTask();
        API_FAVORITE_TASK.execute(NetUtils.API_FAVORITE, values, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int resultCode, String msg, JSONObject datas) {

                if (resultCode == 200) {

                    // The button follows the favorite value the server returns, not the one
                    // requested. Non-200 replies leave the button unchanged without any message.
                    if (datas.optInt("favorite") == 1) {
                        favorite2Btn.setSelected(true);
                        favorite2Btn.setText("已收藏");
                    } else {
                        favorite2Btn.setSelected(false);
                        favorite2Btn.setText("收藏");
                    }
                }
            }
        });

    }

}
