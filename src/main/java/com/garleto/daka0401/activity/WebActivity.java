/*
 * Displays one web page whose url, title and taobao_open flag come from the launching Intent.
 * WebViewUtils, which also receives the title view, sets up the WebView before the url is loaded.
 * Back navigation looks the current url up in WebViewUtils.jumplinksmap to decide how many history
 * entries to skip at once, while the dismiss button closes the screen directly. Permission results
 * are routed through EasyPermissions and either continue an image save or reload the page.
 */
package com.garleto.daka0401.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.WebViewUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 只有网页
 */
public class WebActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    protected TextView titleTv;
    protected String url;
    protected String title;
    protected WebView webView;
    /**
     * 是否调用打开淘宝APP
     */
    protected boolean taobao_open = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        if (null != intent) {
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
            // taobao_open defaults to true here and in the field, so a missing extra or a null
            // Intent leaves it on.
            taobao_open = intent.getBooleanExtra("taobao_open", true);
        }
        TbkLog.e("WebActivity", "WebActivity:onCreate:"+url);
        titleTv = findViewById(R.id.titleTv);
        // With no title extra the title view is left as it is.
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.dismiss_btn).setOnClickListener(this);

        webView = findViewById(R.id.webView);
        // initWebView runs before loadUrl so whatever it installs on the WebView is in place for
        // the first load.
        WebViewUtils webViewUtils = new WebViewUtils(this, titleTv, taobao_open);
        webViewUtils.initWebView(webView);

        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.dismiss_btn:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Walks jumplinksmap starting from the current url, up to four lookups, each hit adding
        // one history step: no hit goes back 1, one hit back 2, two back 3, three back 4, four
        // back 5. When the needed depth exceeds the history the activity finishes instead.
        String u = webView.getUrl();
        TbkLog.e("url", "onBackPressed;url="+webView.getUrl());
        // With no history at all the activity closes; this first check also covers the one-step
        // case below, which therefore calls goBackOrForward(-1) without checking again.
        if (webView.canGoBackOrForward(-1)) {
            // ""+u turns a null url into the key "null" instead of passing null to the map.
            u = WebViewUtils.jumplinksmap.get(""+u);
            if (!TextUtils.isEmpty(u)) {
                u = WebViewUtils.jumplinksmap.get(""+u);
                if (!TextUtils.isEmpty(u)) {
                    u = WebViewUtils.jumplinksmap.get(""+u);
                    if (!TextUtils.isEmpty(u)) {
                        u = WebViewUtils.jumplinksmap.get(""+u);
                        if (!TextUtils.isEmpty(u)) {
                            if (webView.canGoBackOrForward(-5)) {
                                webView.goBackOrForward(-5);
                            } else {
                                finish();
                            }
                        } else {
                            if (webView.canGoBackOrForward(-4)) {
                                webView.goBackOrForward(-4);
                            } else {
                                finish();
                            }
                        }
                    } else {
                        if (webView.canGoBackOrForward(-3)) {
                            webView.goBackOrForward(-3);
                        } else {
                            finish();
                        }
                    }
                } else {
                    if (webView.canGoBackOrForward(-2)) {
                        webView.goBackOrForward(-2);
                    } else {
                        finish();
                    }
                }
            } else {
                webView.goBackOrForward(-1);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both request codes come from BaseActivity; a granted image-file request continues the
        // save, a granted location request reloads the page.
        if (requestCode == requestCode_imagefile) {
            save_imagefile_task();
        }else if (requestCode == requestCode_location) {
            webView.reload();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == requestCode_imagefile) {
            MyToast.Toast("保存图片需要权限访问您的存储卡，访问失败");
        }else if (requestCode == requestCode_location) {
            MyToast.Toast("网站服务需要权限获取您的位置，获取失败");
        }
    }
}
