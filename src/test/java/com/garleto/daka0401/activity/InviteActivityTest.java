/*
 * Opens the invite screen from the mine tab, waits for the poster and decodes the on-screen QR
 * code with ZXing to compare it with the invite_url in the user preferences. It then checks the
 * share-link text, the height of the shared poster image and the save toast. On Invite2Activity it
 * checks the QR code, the invite code and the copy button. The xxhdpi qualifier fixes the density,
 * which sets the pixel sizes of the views and bitmaps measured here.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.time.Duration;

import start.Driver;

/** Job 43: the invite posters with the QR code of the invite link, shared and saved. */
@Config(qualifiers = "xxhdpi")
public class InviteActivityTest extends MineTab {
    private static String qr(Activity screen) throws Exception {
        // Casts the QR view's drawable to BitmapDrawable, so the view must hold a bitmap image.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_code_view)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        // Copies every ARGB pixel row by row, with the stride equal to the width, into the array
        // that RGBLuminanceSource takes.
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer reduces luminance to black and white before QRCodeReader decodes. decode
        // throws when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
    }

    @Test
    public void postersShareAndSave() throws Exception {
        mine("13700090006");
        // Write permission is granted before the poster is saved below.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPreferences user = main.getSharedPreferences("user", Context.MODE_PRIVATE);
        String url = user.getString("invite_url", ""), code = user.getString("invitecode", "");
        InviteActivity invite = open(R.id.invite_box, InviteActivity.class);
        ImageView poster = invite.findViewById(R.id.image_view);
        // Volley hands images over 100 ms late, so the clock has to move
        Driver.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return poster.getDrawable() != null;
        });
        assertEquals(url, qr(invite));
        invite.findViewById(R.id.share_link).performClick();
        // The shared text is the invite_title preference, a space, then the invite URL.
        assertEquals(user.getString("invite_title", "") + " " + url, Driver.nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        invite.findViewById(R.id.share_pic).performClick();
        // share_pic starts a chooser whose EXTRA_INTENT holds the send intent carrying the image
        // stream.
        Intent send = Driver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = invite.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The shared image is exactly as tall, in pixels, as the image_box view.
            assertEquals(invite.findViewById(R.id.image_box).getHeight(), BitmapFactory.decodeStream(in).getHeight());
        }
        invite.findViewById(R.id.save_pic).performClick();
        assertEquals("邀请海报已保存", toast());

        invite.findViewById(R.id.code_invite_btn).performClick();
        Invite2Activity invite2 = Driver.follow(Invite2Activity.class);
        assertEquals(url, qr(invite2));
        assertEquals("邀请码：" + code, text(invite2, R.id.invite_code_view));
        invite2.findViewById(R.id.copy_code_btn).performClick();
        assertEquals(code, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
