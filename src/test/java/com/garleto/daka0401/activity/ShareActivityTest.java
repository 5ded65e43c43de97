/*
 * Follows the share flow from a goods detail screen: a confirm dialog, then a storage permission
 * request whose granted result starts ShareActivity. On that screen the copy text, comment,
 * clipboard, poster and share buttons are checked. The poster is built asynchronously; the test
 * takes it from the app's image cache and decodes its QR code with ZXing, comparing it with the
 * share_link extra. Native graphics mode gives bitmaps real pixels, which the decoding needs. A
 * second test checks that a picture which fails to load still ends the share tap with a toast.
 */
package com.garleto.daka0401.activity;

import static com.garleto.daka0401.activity.DetailScreensTest.data;
import static com.garleto.daka0401.activity.DetailScreensTest.open;
import static com.garleto.daka0401.activity.DetailScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Objects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import start.Driver;

/** Job 17: ShareActivity from a detail screen, after the storage permission. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest extends AppTest {

    @Test
    public void sharesTextCommentAndThePosterWithTheLinksQrCode() throws Exception {
        signIn("13800000000");
        // open, data and started come from DetailScreensTest; the item carries the title checked
        // in the share text below.
        DetailNewActivity detail = open(DetailNewActivity.class, data("620114587323", 0), "无线蓝牙耳机降噪运动长续航");
        detail.shareBtn.performClick();
        Driver.idleUntil(() -> Driver.dialog() != null);
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        assertEquals(storage, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The permission result is delivered directly with request code 155; only after it does
        // started() find the ShareActivity intent.
        detail.onRequestPermissionsResult(155, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = started();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        String text = ((TextView) share.findViewById(R.id.shareContent)).getText().toString();
        // The text begins with the title, the original price line, the after-coupon price line and
        // the copy marker; only this prefix is checked.
        assertTrue(text, text.startsWith("无线蓝牙耳机降噪运动长续航\n【原价】¥199\n【券后】¥149\n复制￥"));
        assertEquals(intent.getStringExtra("shibboleth"), share.commentView.getText().toString());
        share.findViewById(R.id.desc_cp).performClick();
        assertEquals(text, ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("分享文案已复制", toast());

        // SHARE_PIC_URI is a static set once the poster is ready, so polling it waits for the
        // asynchronous build.
        Driver.idleUntil(() -> ShareActivity.SHARE_PIC_URI != null);
        Bitmap poster = MyApp.imageLoader().imageCache().getBitmap(ShareActivity.SHARE_PIC_PATH);
        int[] pixels = new int[poster.getWidth() * poster.getHeight()];
        poster.getPixels(pixels, 0, poster.getWidth(), 0, 0, poster.getWidth(), poster.getHeight());
        // The poster's pixels go through RGBLuminanceSource and HybridBinarizer so
        // MultiFormatReader can find and read the QR code.
        String qr = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(poster.getWidth(), poster.getHeight(), pixels)))).getText();
        assertEquals(intent.getStringExtra("share_link"), qr);
        ImageView thumb = share.recyclerView.getChildAt(0).findViewById(R.id.imageView);
        // requestLayout and settle let the first thumbnail bind; assertSame then proves it shows
        // the very Bitmap held in the cache.
        thumb.requestLayout();
        Driver.settle();
        assertSame(poster, ((BitmapDrawable) thumb.getDrawable()).getBitmap());

        share.findViewById(R.id.copy_tkl).performClick();
        // copy_tkl saves the picture, and the toast reports the save.
        assertEquals("图片保存成功", toast());
        share.findViewById(R.id.share_pic).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share_pic starts a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM is the
        // poster URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ShareActivity.SHARE_PIC_URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPictureThatFailsToLoadStillEndsTheTap() {
        signIn("13800000000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The picture URL points to an image path on the test backend that it has no file for, so
        // loading the picture fails.
        String missing = backend.url().replace("api/", "img/missing.png");
        Intent intent = new Intent().putExtra("item", "{\"tb_id\":\"1\",\"title\":\"t\",\"picture\":\"" + missing + "\"}");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The toast before the tap is kept so the wait ends on a new toast rather than an earlier
        // one.
        String before = toast();
        share.findViewById(R.id.share_pic).performClick();
        Driver.idleUntil(() -> !Objects.equals(before, toast()));
        assertEquals("未选择分享图片", toast());
    }
}
