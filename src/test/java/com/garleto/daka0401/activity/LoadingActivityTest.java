/*
 * Drives LoadingActivity through its startup paths in Robolectric against the test backend that
 * AppTest provides: the terms panel when declined and when accepted, the update dialog at two
 * update levels, and the failure dialog while the backend is stopped. Each test starts the
 * activity and waits with Driver.idleUntil for the dialog or started intent it expects. It then
 * checks where control went: MainActivity, a chooser, or nowhere. Tests that change shared backend
 * state restore it in a finally block, so a failed assert does not leak into later tests.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import start.Driver;

public class LoadingActivityTest extends AppTest {

    /** The dialog with that title, once it is the latest (MainActivity shows the startup notice too). */
    private static Dialog dialogTitled(String title) {
        // Polls instead of checking once because the dialog shows only after asynchronous work.
        // Matching the title skips an older dialog that Driver.dialog() may still return.
        Driver.idleUntil(() -> Driver.dialog() != null
                && title.equals(((TextView) Driver.dialog().findViewById(R.id.dialog_custom_title)).getText().toString()));
        return Driver.dialog();
    }

    @Test
    public void termsDeclineAndAccept() throws Exception {
        // There is no agree() call, so consent has not been given yet and the agreement panel must
        // be visible.
        LoadingActivity loading = start(LoadingActivity.class);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.agreement).getVisibility());
        TextView content = loading.findViewById(R.id.content);
        assertTrue(content.getText().toString().contains("《用户服务协议》"));
        // The four agreement links open pages of the API's host, which answers them.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(4, links.length);
        for (ClickableSpan link : links) {
            link.onClick(content);
            // Each link click must start one intent that carries the page's own intent in
            // EXTRA_INTENT.
            Intent page = Driver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            // The page URL is the API URL with "api/" swapped for "privacy/", so a backend at
            // …/api/ serves the page under …/privacy/.
            assertTrue(page.getDataString(), page.getDataString().startsWith(backend.url().replace("api/", "privacy/")));
            // Opening the stream proves the backend answers the page. A missing page throws here
            // and fails the test.
            new URL(page.getDataString()).openStream().close();
        }
        // Declining finishes the screen without storing consent and without starting anything.
        loading.findViewById(R.id.no).performClick();
        assertTrue(loading.isFinishing());
        assertFalse(MyApp.agreement());
        assertNull(Driver.nextStarted());

        // Clears the SDK's init flag so the assert after accepting shows that the accept path
        // itself ran UMConfigure.
        UMConfigure.isInit = false;
        loading = start(LoadingActivity.class);
        loading.findViewById(R.id.yes).performClick();
        assertTrue(MyApp.agreement());
        assertTrue(UMConfigure.isInit);
        MainActivity main = Driver.follow(MainActivity.class);
        // umeng finds the share SDK it supports, so it has no warning to toast.
        assertFalse(ShadowToast.showedToast("基础组件库9.3.x版本仅支持6.2.0及更高版本推送SDK、7.1.0及更高版本分享SDK。"));
        assertTrue(loading.isFinishing());
        // Accepting goes on to fetch the config, which stores the category list in the "config"
        // preferences. One known category name stands in for the whole list.
        assertTrue(MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("classifies", "").contains("女装"));
        assertTrue(main.findViewById(R.id.tab_home_btn).isSelected());
    }

    @Test
    public void updates() {
        agree();
        try {
            // Level 1 offers an optional update: the positive button dismisses the dialog and
            // startup continues to MainActivity.
            backend.updateLevel = 1;
            LoadingActivity loading = start(LoadingActivity.class);
            Dialog dialog = dialogTitled("版本更新");
            dialog.findViewById(R.id.dialog_custom_positive).performClick();
            Driver.follow(MainActivity.class);
            assertTrue(loading.isFinishing());

            backend.updateLevel = 2;
            loading = start(LoadingActivity.class);
            dialog = dialogTitled("版本更新");
            // Level 2 hides the positive button, so the update cannot be skipped.
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_custom_positive).getVisibility());
            // Back must not dismiss this dialog; the isShowing assert below depends on it.
            dialog.onBackPressed();
            // The negative button starts exactly one chooser intent and leaves the loading screen
            // open.
            dialog.findViewById(R.id.dialog_custom_negative).performClick();
            Driver.settle();
            assertEquals(Intent.ACTION_CHOOSER, Driver.nextStarted().getAction());
            assertNull(Driver.nextStarted());
            assertTrue(dialog.isShowing());
            assertFalse(loading.isFinishing());
        } finally {
            // Back to level 0 even when an assert fails, so later tests see no update dialog.
            backend.updateLevel = 0;
        }
    }

    @Test
    public void retryWhileBackendDown() {
        agree();
        // With the backend stopped, the startup request fails and the failure dialog appears.
        Driver.stopBackend();
        Dialog dialog;
        try {
            LoadingActivity loading = start(LoadingActivity.class);
            dialog = dialogTitled("初始化失败");
            dialog.findViewById(R.id.dialog_custom_negative).performClick();
            // Retrying while the backend is still down must open a new dialog instance, not reuse
            // the old one or finish the screen.
            Driver.idleUntil(() -> Driver.dialog() != null && Driver.dialog() != dialog);
            assertFalse(loading.isFinishing());
        } finally {
            // Reassigned in finally so the rest of the test and later tests use the backend Driver
            // now supplies. The retry below then reaches MainActivity.
            backend = Driver.backend();
        }
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Driver.follow(MainActivity.class);
    }
}
