/*
 * Sets up a WebView for the hosting BaseActivity and links it to native code. initWebView turns on
 * scripting, storage and file access, and registers this object under two JavaScript names. It
 * also installs the nested client and the touch, long-press and chrome handlers. Page script calls
 * login, accessToken and copyText; the token is returned only while the client's page_url begins
 * with Utils.HTML_HOST. TbkWebViewClient intercepts every navigation and sends it to another app,
 * a detail screen or back into the view, while the static touch timestamp lets it record quick,
 * untouched redirects in jumplinksmap.
 */
package com.garleto.daka0401.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.BaseActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.Reg2Activity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewUtils {
    /**
     * Maps a started page URL to the URL that led to it with no user touch in between.
     * onPageStarted fills it; the map is static, so every instance shares it, and it is never
     * synchronized or cleared here.
     */
    public static HashMap<String, String> jumplinksmap = new HashMap<>();
    private final BaseActivity webActivity;
    private boolean taobao_open = true;
    /**
     * Null when the one-argument constructor is used, and then page titles are not shown.
     */
    private TextView webActivityTitleTv;

    public WebViewUtils(BaseActivity webActivity) {
        this.webActivity = webActivity;
    }

    public WebViewUtils(BaseActivity webActivity, TextView textView) {
        this.webActivity = webActivity;
        this.webActivityTitleTv = textView;
    }

    public WebViewUtils(BaseActivity webActivity, TextView textView, boolean taobao_open) {
        this.webActivity = webActivity;
        this.webActivityTitleTv = textView;
        this.taobao_open = taobao_open;
    }

    /**
     * Returns the same view it was given. Each call replaces webViewClient with a new client, so
     * accessToken always checks the view set up most recently.
     */
    @SuppressLint("AddJavascriptInterface")
    public WebView initWebView(WebView web_view) {
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web_view.getSettings().setGeolocationEnabled(true);
        web_view.getSettings().setAllowContentAccess(true);
        web_view.getSettings().setDomStorageEnabled(true);
        // 1024 * 1024 * 128 = 134,217,728 bytes, a 128 MiB cap on the app cache kept in the
        // application cache directory set next.
        web_view.getSettings().setAppCacheMaxSize(1024 * 1024 * 128);
        String appCacheDir = webActivity.getApplication().getCacheDir().getAbsolutePath();
        web_view.getSettings().setAppCachePath(appCacheDir);
        web_view.getSettings().setAppCacheEnabled(true);
        web_view.getSettings().setAllowFileAccess(true);
        web_view.getSettings().setAllowFileAccessFromFileURLs(true);
        web_view.getSettings().setAllowUniversalAccessFromFileURLs(true);
        web_view.getSettings().setDatabaseEnabled(true);
        web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web_view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The same object is exposed under both names, so script can reach login, accessToken and
        // copyText through either dkcpnative or dknative.
        web_view.addJavascriptInterface(this, "dkcpnative");
        web_view.addJavascriptInterface(this, "dknative");
        // The client is kept in a field so that accessToken can read its page_url.
        web_view.setWebViewClient(webViewClient = new TbkWebViewClient(webActivity, taobao_open));
        // The touch listener records the press point that the long-click handler uses to place its
        // popup.
        web_view.setOnTouchListener(listener);
        web_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                if (result != null) {
                    int type = result.getType();
                    // Only image hits get the save popup. Other hit types return false, so the
                    // default long-press behaviour still runs.
                    if (type == WebView.HitTestResult.IMAGE_TYPE) {
                        itemLongClickedPopWindow = new ItemLongClickedPopWindow(webActivity, WebView.HitTestResult.IMAGE_TYPE,
                                Utils.dp2px(120), Utils.dp2px(50));

                        itemLongClickedPopWindow.getView(R.id.item_longclicked_saveImage).
                                setOnClickListener(poplistener);

                        // The image URL is parked on the activity, where save_imagefile_task,
                        // started from poplistener, picks it up.
                        webActivity.request_imagefile_url = result.getExtra();
                        // This centres the popup on the finger. With Utils.dp2px(60) = 120, a
                        // press at downX 200 gives left 80. A press at downX 50 gives -70, which
                        // is clamped to 0. The popup sits 10 px below the press.
                        int left = downX - Utils.dp2px(60);
                        itemLongClickedPopWindow.showAtLocation(v, Gravity.TOP | Gravity.START,
                                Math.max(left, 0), downY + 10);
                        return true;
                    }
                }
                return false;
            }
        });
        web_view.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                String[] permissions = {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                // If permission is missing, a request under requestCode_location is started only
                // for activities that implement PermissionCallbacks. The page is still answered
                // now with the current state; retain is false, so the next prompt asks again and
                // can pick up a later grant.
                boolean granted = EasyPermissions.hasPermissions(webActivity, permissions);
                if (!granted) {
                    if (webActivity instanceof EasyPermissions.PermissionCallbacks) {
                        TbkEasyPermissions.requestPermissions(webActivity, "网站服务需要您的位置",
                                webActivity.requestCode_location, permissions);
                    }
                }

                // Location goes to the page only once the user has granted the permission.
                callback.invoke(origin, granted, false);

                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title view is optional.
                if (webActivityTitleTv != null) {
                    webActivityTitleTv.setText(title);
                }
            }
        });
        return web_view;
    }

    /**
     * Set by initWebView; while it is null, accessToken returns an empty string.
     */
    private TbkWebViewClient webViewClient;
    private int downX;
    private int downY;
    /**
     * Static: every instance's touch listener writes it, and every client's onPageStarted reads
     * it.
     */
    public static long last_touch_at = 0;
    View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch event stamps user activity. onPageStarted treats a load as user-driven if
            // a touch came after the previous page started.
            last_touch_at = System.currentTimeMillis();
            downX = (int) event.getX();
            downY = (int) event.getY();
            v.performClick();

            return false;//返回false表示仍有动作执行,譬如长按点击，单击点击
        }
    };
    private ItemLongClickedPopWindow itemLongClickedPopWindow;
    View.OnClickListener poplistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Null until an image has been long-pressed.
            if (itemLongClickedPopWindow != null) {
                itemLongClickedPopWindow.dismiss();
                // With storage permission the save starts at once. Otherwise a request under
                // requestCode_imagefile is made, but only if the activity implements
                // PermissionCallbacks; in any other case the click does nothing.
                if (EasyPermissions.hasPermissions(webActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    webActivity.save_imagefile_task();
                } else {
                    if (webActivity instanceof EasyPermissions.PermissionCallbacks) {
                        TbkEasyPermissions.requestPermissions(webActivity,
                                "保存图片需要访问您的存储卡",
                                webActivity.requestCode_imagefile, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

            }
        }
    };

    /**
     * Script calls arrive on the bridge thread, so starting the activity is posted to the UI
     * thread.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void login() {
        webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(webActivity, Reg2Activity.class);
                webActivity.startActivity(intent);
            }
        });
    }

    /**
     * Runs on the bridge thread, which is why page_url is volatile. It returns an empty string
     * until initWebView has set a client.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String accessToken() {
        // Only the app's own pages get the token, not other sites loaded in this view.
        return webViewClient != null && webViewClient.page_url.startsWith(Utils.HTML_HOST) ? NetUtils.accesstoken() : "";
    }

    /**
     * Null or blank text does nothing. Copying also needs MyApp.agreement(), and the trimmed text
     * goes to MyApp.setLastWord before the clip is set. msg + "" turns a null msg into the word
     * null in the toast.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void copyText(String txt, String msg) {
        if (txt != null) {
            txt = txt.trim();
            if (!TextUtils.isEmpty(txt) && MyApp.agreement()) {
                ClipboardManager cm = (ClipboardManager) webActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    MyApp.setLastWord(txt);
                    cm.setPrimaryClip(ClipData.newPlainText("复制文本", txt));
                    MyToast.Toast(msg + "");
                }
            }
        }
    }


    /**
     * Handles every navigation itself and always returns true, so the WebView never follows a link
     * on its own; web links are reloaded through loadUrl. It also times page starts for redirect
     * tracking and cancels every load with a certificate error.
     */
    static class TbkWebViewClient extends WebViewClient {

        public Activity activity;
        /**
         * Stays true when the one-argument constructor is used.
         */
        private boolean taobao_open = true;

        public TbkWebViewClient(Activity activity) {
            this.activity = activity;
        }

        public TbkWebViewClient(Activity activity, boolean taobao_open) {
            this.activity = activity;
            this.taobao_open = taobao_open;
        }

        /**
         * The last web link loaded through shouldOverrideUrlLoading, sent as the Referer of the
         * next one. It is null before the first.
         */
        public String referer;
        /**
         * The previous page start and its time, compared by onPageStarted.
         */
        private String last_url = "";
        private long last_url_start_at = 0;
        // The page in the view, read by the bridge's thread.
        volatile String page_url = "";


        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            TbkLog.e("shouldOverrideUrl", "TbkWebViewClient;shouldOverrideUrlLoading;url=" + url);

            if (url.contains("#deeplink@")) {
                int index = url.lastIndexOf("#deeplink@");
                String deeplink = url.substring(index + 10);
                url = url.substring(0, index);
                TbkLog.e("WebActivity@", "url=" + url);
                try {
                    deeplink = URLDecoder.decode(deeplink, "utf-8");
                    TbkLog.e("WebActivity@", "deeplink=" + deeplink);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(deeplink));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                        return true;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (url.contains("#wxmini@") && url.contains("@@@")) {
                int index = url.lastIndexOf("#wxmini@");
                int index_end = url.lastIndexOf("@@@");
                int index_dp = url.lastIndexOf("#deeplink@");

                String wx_id = url.substring(index + 8, index_end);
                String wx_path = "";

                if (index_dp > 0 && index_dp > index_end) {
                    wx_path = url.substring(index_end + 3, index_dp);
                } else {
                    wx_path = url.substring(index_end + 3);
                }

                url = url.substring(0, index);
                TbkLog.e("WebActivity@", "url=" + url);
                try {
                    wx_path = URLDecoder.decode(wx_path, "utf-8");
                    TbkLog.e("WebActivity@", "wx_id=" + wx_id);
                    TbkLog.e("WebActivity@", "wx_path=" + wx_path);

                    IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = wx_id;
                    req.path = wx_path;
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                    // The boolean result of sendReq is ignored; the navigation is consumed whether
                    // or not the launch worked.
                    api.sendReq(req);
                    return true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Any parse or launch failure is swallowed, and the URL is never loaded in the view.
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // A page's link may open a browsable app, but no named component.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
            } else if (url.endsWith("#tbk.tb")) {
                // The marker suffix is removed (replace drops every occurrence), and the rest goes
                // to the Utils helper for that app.
                url = url.replace("#tbk.tb", "");
                Utils.openTaobao(activity, url);
            } else if (url.endsWith("#tbk.jd")) {
                url = url.replace("#tbk.jd", "");
                Utils.openJd(activity, url);
            } else if (url.startsWith("weixin://") || url.startsWith("wtloginmqq://")
                    || url.startsWith("alipays://")
                    || url.startsWith("mqqapi://")
                    || url.startsWith("taobao://")
                    || url.startsWith("tbopen://")
                    || url.startsWith("taobaolite://")
                    || url.startsWith("imeituan://")
                    || url.startsWith("igrocery://")
                    || url.startsWith("meituanwaimai://")
                    || url.startsWith("tmall://")
                    || url.startsWith("pinduoduo://")
                    || url.startsWith("vipshop://")
                    || url.startsWith("suning://")
                    || url.startsWith("hap://")
                    || url.startsWith("snssdk1128://")
                    || url.startsWith("openapp.jdmobile://")
            ) {
                if (!taobao_open && url.startsWith("tbopen://")) {

                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no installed app resolves the scheme, a toast names the missing app for
                    // most prefixes. For wtloginmqq, mqqapi, igrocery, suning and hap nothing is
                    // shown.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        if (url.startsWith("taobao://") || url.startsWith("tbopen://")) {
                            MyToast.Toast("您没有安装淘宝APP");
                        } else if (url.startsWith("pinduoduo://")) {
                            MyToast.Toast("您没有安装拼多多APP");
                        } else if (url.startsWith("vipshop://")) {
                            MyToast.Toast("您没有安装唯品会APP");
                        } else if (url.startsWith("openapp.jdmobile://")) {
                            MyToast.Toast("您没有安装京东APP");
                        } else if (url.startsWith("weixin://")) {
                            MyToast.Toast("您没有安装微信APP");
                        } else if (url.startsWith("imeituan://")) {
                            MyToast.Toast("您没有安装美团APP");
                        } else if (url.startsWith("meituanwaimai://")) {
                            MyToast.Toast("您没有安装美团外卖APP");
                        } else if (url.startsWith("tmall://")) {
                            MyToast.Toast("您没有安装天猫APP");
                        } else if (url.startsWith("alipays://")) {
                            MyToast.Toast("您没有安装支付宝APP");
                        } else if (url.startsWith("taobaolite://")) {
                            MyToast.Toast("您没有安装淘特APP");
                        } else if (url.startsWith("snssdk1128://")) {
                            MyToast.Toast("您没有安装抖音APP");
                        }
                    }
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Six case-insensitive patterns are tried in order, and the first non-empty
                // capture wins: id as the first parameter, then id after other parameters, for
                // item.htm on two hosts and for detail.htm paths. For example,
                // ".../item.htm?spm=1&id=123" on the first host misses pattern one and yields
                // "123" from pattern two.
                String tb_id = getSatisfyStr(url, "\\.tmall\\.com\\/item\\.htm\\?id\\=([0-9]+)");
                if (TextUtils.isEmpty(tb_id)) {
                    tb_id = getSatisfyStr(url,
                            "\\.tmall\\.com\\/item\\.htm\\?.*?\\&id\\=([0-9]+)");
                }
                if (TextUtils.isEmpty(tb_id)) {
                    tb_id = getSatisfyStr(url, "\\.taobao\\.com\\/item\\.htm\\?id\\=([0-9]+)");
                }
                if (TextUtils.isEmpty(tb_id)) {
                    tb_id = getSatisfyStr(url,
                            "\\.taobao\\.com\\/item\\.htm\\?.*?\\&id\\=([0-9]+)");
                }
                if (TextUtils.isEmpty(tb_id)) {
                    tb_id = getSatisfyStr(url,
                            "\\.taobao\\.com\\/.*?\\/detail\\.htm\\?id\\=([0-9]+)");
                }
                if (TextUtils.isEmpty(tb_id)) {
                    tb_id = getSatisfyStr(url,
                            "\\.taobao\\.com\\/.*?\\/detail\\.htm\\?.*?\\&id\\=([0-9]+)");
                }

                TbkLog.e("WebViewUtils", "WebViewUtils:tb_id=" + tb_id);
                if (!TextUtils.isEmpty(tb_id)) {
                    Intent intent = new Intent(activity, DetailTbActivity.class);
                    intent.putExtra("tb_id", tb_id);
                    activity.startActivity(intent);
                } else {
                    // The header carries the previous web link (null the first time), and then
                    // referer moves on to this URL.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", referer);
                    referer = url;
                    view.loadUrl(url, extraHeaders);
                }
            } else if (url.startsWith("tbk://")) {
                // Any scheme not matched above is neither loaded nor opened.
                JumpUtils.jump(activity, url);
            }

            // Always true, including for schemes that were ignored.
            return true;
        }

        /**
         * Returns null for null or empty data, and an empty string for an empty pattern or no
         * match; otherwise it returns group 1 of the first match. Callers test the result with
         * TextUtils.isEmpty, which covers both null and empty. The pattern is compiled on every
         * call.
         */
        private String getSatisfyStr(String data, String reg) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            if (reg == null || reg.isEmpty()) {
                return "";
            }
            Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(data);
            if (m.find()) {
                return m.group(1);
            }
            return "";
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            TbkLog.e("TbkWebViewClient", "TbkWebViewClient;onPageStarted;url=" + url);
            // Updated when a load starts, not when it finishes, so accessToken judges by the page
            // being started.
            page_url = url;

            long this_at = System.currentTimeMillis();
            // A start is counted as a redirect when the URL differs, it comes under 1000 ms after
            // the previous start, and there was no touch since that start. For example, a previous
            // start at 5000 ms, this start at 5600 ms and the last touch at 4000 ms give 600 <
            // 1000 and 4000 < 5000, so the previous URL is recorded.
            if (!TextUtils.isEmpty(last_url) && !this.last_url.equals(url)
                    && (this_at - this.last_url_start_at) < 1000 && //中间页跳转要快,<1000表示需要有点时间给我们缓冲,以确认是中间页
                    WebViewUtils.last_touch_at < this.last_url_start_at
            ) {
                TbkLog.e("TbkWebViewClient", "TbkWebViewClient;中间页：" + last_url);
                WebViewUtils.jumplinksmap.put(url, this.last_url);
            }

            // Updated on every start, so a chain of redirects maps each hop to the hop before it.
            this.last_url = url;
            this.last_url_start_at = this_at;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, so a page with a failing certificate is
            // never shown.
            handler.cancel();
        }
    }
}
