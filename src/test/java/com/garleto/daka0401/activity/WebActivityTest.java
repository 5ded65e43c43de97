/*
 * Exercises the two in-app web screens through Robolectric's WebView shadow: the loaded URL, the
 * dknative JavaScript bridge, and how the WebViewClient routes a link to an app screen, the store
 * app or back into the WebView. The bridge returns the access token while the view is on a page
 * under Utils.HTML_URL_PRE and an empty string once it has moved to another page. A last test
 * checks the bundled agreement text.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.WebViewUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import start.Driver;

/** Jobs 34 and 35: in-app pages, their JS bridge and link routing; the bundled agreement. */
public class WebActivityTest extends AppTest {

    /**
     * Settles the looper, then returns the class name of the next started intent; it throws
     * NullPointerException if nothing was started.
     */
    private static String started() {
        Driver.settle();
        return Driver.nextStarted().getComponent().getClassName();
    }

    @Test
    public void webActivityLoadsBridgesAndRoutes() {
        signIn("13800000341");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "https://pages.example/a")).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://pages.example/a", shadowOf(view).getLastLoadedUrl());

        WebViewUtils bridge = (WebViewUtils) shadowOf(view).getJavascriptInterface("dknative");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Runs the page-load callbacks so the view counts as loaded before the app page is opened.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        // Moving to an app page under HTML_URL_PRE is what makes the bridge hand out the token
        // below.
        client.shouldOverrideUrlLoading(view, Utils.HTML_URL_PRE + "fans_desc.html");
        Driver.settle();
        assertEquals(NetUtils.accesstoken(), bridge.accessToken());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // located starts true, so assertFalse proves the prompt callback was called with allow
        // false; had it not been called, the value would stay true.
        boolean[] located = {true};
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://pages.example", (origin, allow, retain) -> located[0] = allow);
        assertFalse(located[0]);
        // Surrounding spaces are trimmed before the text reaches the clipboard.
        bridge.copyText(" 口令 ", "已复制");
        assertEquals("口令", web.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        bridge.login();
        assertEquals(Reg2Activity.class.getName(), started());

        // True means the tbk link was consumed by the app, which starts ServiceActivity instead of
        // loading the page.
        assertTrue(client.shouldOverrideUrlLoading(view, "tbk://service"));
        assertEquals(ServiceActivity.class.getName(), started());
        // The item id is taken from the id parameter, not the spm one before it.
        client.shouldOverrideUrlLoading(view, "https://detail.tmall.com/item.htm?spm=1&id=6001");
        assertEquals("6001", Driver.nextStarted().getStringExtra("tb_id"));
        // With no store app installed the taobao scheme only shows a toast.
        client.shouldOverrideUrlLoading(view, "taobao://item.taobao.com/item.htm?id=6001");
        assertEquals("您没有安装淘宝APP", toast());
        client.shouldOverrideUrlLoading(view, "https://pages.example/b");
        assertEquals("https://pages.example/b", shadowOf(view).getLastLoadedUrl());
        Driver.settle();
        // After moving to an outside page the token is no longer given out.
        assertEquals("", bridge.accessToken());
    }

    @Test
    public void web2ActivityBridgesAndRoutes() {
        signIn("13800000342");
        Web2Activity web = Robolectric.buildActivity(Web2Activity.class, new Intent().putExtra("url", "https://pages.example/c")).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://pages.example/c", shadowOf(view).getLastLoadedUrl());
        // In Web2Activity the activity itself is registered as the bridge.
        Web2Activity bridge = (Web2Activity) shadowOf(view).getJavascriptInterface("dknative");
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.loadUrl(Utils.HTML_URL_PRE + "fans_desc.html");
        Driver.settle();
        assertEquals(NetUtils.accesstoken(), bridge.accessToken());
        bridge.login();
        assertEquals(Reg2Activity.class.getName(), started());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The item page is consumed and turned into a detail screen with tb_id 6002.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://h5.m.taobao.com/awp/core/detail.htm?id=6002"));
        assertEquals("6002", Driver.nextStarted().getStringExtra("tb_id"));
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        // False lets an ordinary page load in the WebView; the test then loads it by hand, since
        // the shadow does not follow the link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pages.example/d"));
        view.loadUrl("https://pages.example/d");
        Driver.settle();
        assertEquals("", bridge.accessToken());
    }

    @Test
    public void uaShowsTheBundledAgreement() {
        UaActivity ua = start(UaActivity.class);
        assertTrue(((TextView) ua.findViewById(R.id.textView)).getText().toString().startsWith("隐私政策"));
    }
}
