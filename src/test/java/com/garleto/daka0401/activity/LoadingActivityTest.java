package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;

import start.Driver;

public class LoadingActivityTest extends AppTest {

    /** The dialog with that title, once it is the latest (MainActivity shows the startup notice too). */
    private static Dialog dialogTitled(String title) {
        Driver.idleUntil(() -> Driver.dialog() != null
                && title.equals(((TextView) Driver.dialog().findViewById(R.id.dialog_custom_title)).getText().toString()));
        return Driver.dialog();
    }

    @Test
    public void termsDeclineAndAccept() {
        LoadingActivity loading = start(LoadingActivity.class);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.agreement).getVisibility());
        assertTrue(((TextView) loading.findViewById(R.id.content)).getText().toString().contains("《用户服务协议》"));
        loading.findViewById(R.id.no).performClick();
        assertTrue(loading.isFinishing());
        assertFalse(MyApp.agreement());
        assertNull(Driver.nextStarted());

        UMConfigure.isInit = false;
        loading = start(LoadingActivity.class);
        loading.findViewById(R.id.yes).performClick();
        assertTrue(MyApp.agreement());
        assertTrue(UMConfigure.isInit);
        MainActivity main = Driver.follow(MainActivity.class);
        assertTrue(loading.isFinishing());
        assertTrue(MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("classifies", "").contains("女装"));
        assertTrue(main.findViewById(R.id.tab_home_btn).isSelected());
    }

    @Test
    public void updates() {
        agree();
        try {
            backend.updateLevel = 1;
            LoadingActivity loading = start(LoadingActivity.class);
            Dialog dialog = dialogTitled("版本更新");
            dialog.findViewById(R.id.dialog_custom_positive).performClick();
            Driver.follow(MainActivity.class);
            assertTrue(loading.isFinishing());

            backend.updateLevel = 2;
            loading = start(LoadingActivity.class);
            dialog = dialogTitled("版本更新");
            assertEquals(View.GONE, dialog.findViewById(R.id.dialog_custom_positive).getVisibility());
            dialog.onBackPressed();
            dialog.findViewById(R.id.dialog_custom_negative).performClick();
            Driver.settle();
            assertEquals(Intent.ACTION_CHOOSER, Driver.nextStarted().getAction());
            assertNull(Driver.nextStarted());
            assertTrue(dialog.isShowing());
            assertFalse(loading.isFinishing());
        } finally {
            backend.updateLevel = 0;
        }
    }

    @Test
    public void retryWhileBackendDown() {
        agree();
        Driver.stopBackend();
        Dialog dialog;
        try {
            LoadingActivity loading = start(LoadingActivity.class);
            dialog = dialogTitled("初始化失败");
            dialog.findViewById(R.id.dialog_custom_negative).performClick();
            Driver.idleUntil(() -> Driver.dialog() != null && Driver.dialog() != dialog);
            assertFalse(loading.isFinishing());
        } finally {
            backend = Driver.backend();
        }
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Driver.follow(MainActivity.class);
    }
}
