/*
 * Checks ServiceActivity using the customer service settings that LoadingActivity's startup stores
 * in the "config" preferences: copying the WeChat id, saving the QR code, and opening the chat.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import start.Driver;

/** Job 33: customer service from the settings the start fetched. */
public class ServiceActivityTest extends AppTest {

    @Test
    public void qrCodesSaveWeChatIdCopiesAndChatOpens() {
        agree();
        start(LoadingActivity.class);
        // ServiceActivity reads "service_wx_num" from the config, so the test waits until startup
        // has stored it.
        Driver.idleUntil(() -> !MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("service_wx_num", "").isEmpty());
        ServiceActivity service = start(ServiceActivity.class);
        assertEquals(View.VISIBLE, service.findViewById(R.id.weixin_mp_box).getVisibility());

        service.findViewById(R.id.copy_btn).performClick();
        assertEquals("微信号复制成功", toast());
        // The copied text is the service WeChat id from the config.
        assertEquals("kefu_demo", service.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // Granting storage write up front lets the save go ahead without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.findViewById(R.id.save_btn).performClick();
        // The image loader hands bitmaps over after a short delay: let the clock run.
        Driver.idleUntil(() -> {
            // Each poll advances the main looper by 100 ms, so posts the image loader delays get
            // to run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return "二维码保存成功".equals(toast());
        });
        service.findViewById(R.id.open_btn).performClick();
        // Opening the chat leaves the service screen open.
        assertFalse(service.isFinishing());
    }
}
