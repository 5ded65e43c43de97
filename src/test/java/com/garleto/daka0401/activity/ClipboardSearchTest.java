/*
 * Drives the screens that show the startup notice and the clipboard word dialog when they come to
 * the front. It uses Robolectric's clipboard and the shared Driver helpers to wait for dialogs and
 * to catch started intents. Each test calls agree(), puts text on the clipboard with copy() and
 * starts a screen. dialogTexts() then waits for the dialog and collects its texts, and clip()
 * reads what the app left on the clipboard. The static helpers are package-visible so other tests
 * in this package can reuse them.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import start.Driver;

/** Jobs 4 and 5: the startup notice and the clipboard search, run as a screen comes to the front. */
public class ClipboardSearchTest extends AppTest {

    static ClipboardManager clipboard() {
        return (ClipboardManager) MyApp.context().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static void copy(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("t", text));
    }

    static String clip() {
        // Reads the first item of the primary clip, so a clip must already have been set.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    static List<String> dialogTexts() {
        // Blocks until Driver reports a showing dialog, so callers can read the texts right after
        // starting a screen without knowing when the dialog is posted.
        Driver.idleUntil(() -> Driver.dialog() != null);
        return Driver.texts(Driver.dialog().getWindow().getDecorView());
    }

    @Test
    public void startupNoticeShownOnceAndItsButtonJumps() {
        agree();
        start(LoadingActivity.class);
        Driver.follow(MainActivity.class);
        Dialog notice = Driver.dialog();
        assertTrue(dialogTexts().containsAll(List.of("欢迎使用", "新人专享", "领取新人福利，首单立享补贴", "知道了", "去看看")));
        notice.findViewById(R.id.dialog_custom_negative).performClick();
        ListActivity list = Driver.follow(ListActivity.class);
        assertEquals("jiu", list.getIntent().getStringExtra("activity"));
        assertNull(Driver.dialog());
    }

    @Test
    public void wordWithServerWindow() {
        agree();
        copy("新人福利");
        start(SearchActivity.class);
        assertTrue(dialogTexts().containsAll(List.of("新人福利", "限时领取", "去领取")));
        // After the word has been offered, the clipboard holds an empty string instead of the
        // copied word.
        assertEquals("", clip());
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        assertEquals("jiu", Driver.follow(ListActivity.class).getIntent().getStringExtra("activity"));
    }

    @Test
    public void otherWordOffersPlatformSearch() {
        agree();
        // The surrounding spaces are trimmed: both the dialog and the keyword extra carry the bare
        // phrase.
        copy("  夏季碎花连衣裙 ");
        start(SearchActivity.class);
        assertTrue(dialogTexts().contains("夏季碎花连衣裙"));
        Driver.dialog().findViewById(R.id.startup_word_jd).performClick();
        Intent search = Driver.nextStarted();
        assertEquals(TbSearchListActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("夏季碎花连衣裙", search.getStringExtra("keyword"));
        // The startup_word_jd button starts the search list with isPdd 2.
        assertEquals(2, search.getIntExtra("isPdd", -1));
    }

    @Test
    public void codesAndOwnCopyAskNothing() {
        agree();
        start(LoadingActivity.class);
        // The wait lets LoadingActivity finish its startup before SearchActivity is built by hand
        // below.
        Driver.idleUntil(() -> Driver.nextStarted() != null);
        copy("AB-1234 x9");
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        // The first dialog text is the notice, not the copied text, and the code is left on the
        // clipboard untouched.
        assertEquals("欢迎使用", dialogTexts().get(0));
        assertEquals("AB-1234 x9", clip());
        Driver.dialog().dismiss();
        c.get().copyText("红糖姜茶");
        // Text the app copied itself is not offered back: after a pause and resume no dialog
        // shows, and the clipboard still holds that text.
        c.pause().resume();
        Driver.settle();
        assertNull(Driver.dialog());
        assertEquals("红糖姜茶", clip());
    }

    @Test
    public void vivoAsksBeforeReading() {
        String channel = MyApp.CHANNEL;
        // MyApp.CHANNEL is a static shared by every test, so the finally block restores it even
        // when an assertion fails.
        MyApp.CHANNEL = "vivo";
        try {
            agree();
            copy("红糖姜茶");
            start(SearchActivity.class);
            assertTrue(dialogTexts().contains("开启剪切板权限"));
            Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
            assertTrue(dialogTexts().contains("红糖姜茶"));
            // Accepting the permission dialog stores the clipboard flag in the common preferences,
            // and the word dialog follows it.
            assertTrue(MyApp.context().getSharedPreferences("common", 0).getBoolean("clipboard", false));
        } finally {
            MyApp.CHANNEL = channel;
        }
    }
}
