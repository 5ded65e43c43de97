/*
 * Drives the settings screen and its child screens against the test backend, checking the visible
 * text, toasts and the "user" preferences the app writes from server replies. Each test signs in
 * first. Each click that opens a screen is followed by Driver.follow or Driver.nextStarted, which
 * takes the started intent before the next click. Some screens are read by id instead: the mine
 * tab's nickname appears only after its activity is paused and resumed. The static helpers type
 * and user come from Reg2ActivityTest; signIn, start, toast and backend are inherited from
 * AppTest.
 */
package com.garleto.daka0401.activity;

import static com.garleto.daka0401.activity.Reg2ActivityTest.type;
import static com.garleto.daka0401.activity.Reg2ActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import start.Driver;

/** Jobs 30 to 32: the settings screen and its rows, the payout account, deleting the account. */
public class SettingActivityTest extends AppTest {

    /**
     * Reads a TextView's current text by id; the cast throws ClassCastException if the id names
     * another kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void avatarNickSwitchesAndCache() {
        signIn("13800000301");
        // MainActivity is kept as a controller, not only an instance, so its pause and resume can
        // be driven later to make the mine tab show the new nickname.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_mine_btn).performClick();
        Driver.settle();
        main.get().findViewById(R.id.setting).performClick();
        SettingActivity setting = Driver.follow(SettingActivity.class);

        // Avatar: pick, crop, upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setting.findViewById(R.id.avatarBox).performClick();
        // The picker's result carries a content URI; the screen answers it by starting a crop
        // intent.
        shadowOf(setting).receiveResult(Driver.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        Intent crop = Driver.nextStarted();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The crop intent names its output URI in EXTRA_OUTPUT; registering a real 20x20 PNG
        // stream there gives the screen a decodable image when the crop result arrives.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(setting.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(setting).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload is asynchronous, so the test polls until the stored avatar path is one the
        // backend returned for an uploaded image.
        Driver.idleUntil(() -> user().getString("avatar", "").contains("/img/u/"));

        // A new nickname shows on the mine tab; an empty one is refused before any request.
        setting.findViewById(R.id.nickBox).performClick();
        ModifyNickActivity nick = Driver.follow(ModifyNickActivity.class);
        type(nick, R.id.nickEt, "");
        nick.findViewById(R.id.confirm).performClick();
        assertEquals("请输入昵称", toast());
        // A null apiAsyncTask shows the empty nickname was refused before any request was built.
        assertNull(nick.apiAsyncTask);
        type(nick, R.id.nickEt, "新昵称");
        nick.findViewById(R.id.confirm).performClick();
        Driver.idleUntil(nick::isFinishing);
        // The mine tab reads the nickname again only on resume, hence pause().resume() before
        // polling its text view.
        main.pause().resume();
        Driver.idleUntil(() -> "新昵称".equals(text(main.get(), R.id.nickTv)));

        // Switches keep the server's answer.
        Driver.settle();
        setting.findViewById(R.id.jdplus_switch).performClick();
        Driver.idleUntil(() -> user().getInt("jd_plus", 0) == 1);
        setting.findViewById(R.id.recom_switch).performClick();
        Driver.idleUntil(() -> user().getInt("recom_status", 0) == 2);
        // The server answers recom_status 2 for this click, and the switch is left unchecked
        // although it was clicked.
        assertFalse(((CompoundButton) setting.findViewById(R.id.recom_switch)).isChecked());

        // WeChat binding goes through the sign-in service, missing here.
        setting.findViewById(R.id.wxBox).performClick();
        assertEquals("需要安装微信", toast());

        setting.findViewById(R.id.clearBox).performClick();
        // After the cache is cleared the size row reads zero megabytes and the done toast is
        // shown.
        assertEquals("0.00MB", text(setting, R.id.sizeTv));
        assertEquals("清理完成", toast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowsOpenTheirScreensAndLogOut() {
        // MyApp.CHANNEL is a static shared by every test in the process, so the finally block
        // resets it even when an assertion fails; otherwise later tests would see the clipboard
        // row.
        MyApp.CHANNEL = "vivo";
        try {
            signIn("13800000302");
            SettingActivity vivo = start(SettingActivity.class);
            assertEquals(View.VISIBLE, vivo.findViewById(R.id.clipboard).getVisibility());
            vivo.findViewById(R.id.clipboard_switch).performClick();
            // On that channel the clipboard switch writes its state to the "common" preferences
            // under "clipboard".
            assertTrue(MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("clipboard", false));
        } finally {
            MyApp.CHANNEL = "official";
        }
        SettingActivity setting = start(SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.clipboard).getVisibility());
        // Pairs of row id and the activity class its click must start; the loop steps by two, so
        // adding a row means adding both an id and a class or every later pair shifts.
        Object[] rows = {R.id.uaBox, WebActivity.class, R.id.privacyBox, WebActivity.class, R.id.sdkBox, WebActivity.class, R.id.sysBox, WebActivity.class,
                R.id.tbBox, WebActivity.class, R.id.pddBox, WebActivity.class, R.id.vipBox, SupervipActivity.class, R.id.mobileBox, BindActivity.class,
                R.id.alipayBox, BindAlipayActivity.class, R.id.banknoBox, BindBanknoActivity.class, R.id.delBox, DelActivity.class};
        for (int i = 0; i < rows.length; i += 2) {
            setting.findViewById((Integer) rows[i]).performClick();
            Driver.follow((Class<? extends Activity>) rows[i + 1]);
        }

        setting.findViewById(R.id.logoutBox).performClick();
        // The dialog's negative button is the one that confirms logging out here.
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Driver.idleUntil(setting::isFinishing);
        // Logging out clears every user preference and leaves NetUtils with no access token.
        assertTrue(user().getAll().isEmpty());
        assertNull(NetUtils.accesstoken());
    }

    @Test
    public void deleteAccount() {
        signIn("13800000321");
        // The uid is saved before deletion so the next sign-in with the same number can be
        // compared against it.
        String uid = user().getString("uid", "");
        DelActivity del = start(DelActivity.class);
        del.findViewById(R.id.confirm).performClick();
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Driver.idleUntil(del::isFinishing);
        assertTrue(user().getAll().isEmpty());
        assertNull(NetUtils.accesstoken());
        // The account is gone: signing in again makes a new one.
        signIn("13800000321");
        assertFalse(uid.equals(user().getString("uid", "")));
    }

    /** Job 31: bind the payout account, with the SMS code rows once a sign-in finds one bound. */
    @Test
    public void bindAlipayThenBankCardWithCode() {
        signIn("13800000311");
        BindAlipayActivity alipay = start(BindAlipayActivity.class);
        // A freshly signed-in account has no payout account bound, so the code row is hidden.
        assertEquals(View.GONE, alipay.findViewById(R.id.authcodeBox).getVisibility());
        type(alipay, R.id.alipayEt, "pay@example.com");
        type(alipay, R.id.realEt, "王小明");
        // The agreement is accepted before bindBtn is clicked.
        alipay.findViewById(R.id.agreement_tv).performClick();
        alipay.findViewById(R.id.bindBtn).performClick();
        Driver.idleUntil(alipay::isFinishing);
        assertEquals("pay@example.com", user().getString("alipay", ""));
        // need_code stays as user/info reported it, so a second binding needs no code either.
        BindBanknoActivity bank = start(BindBanknoActivity.class);
        type(bank, R.id.alipayEt, "6222020200112233440");
        type(bank, R.id.realEt, "王小明");
        type(bank, R.id.id_number_edit, "110101199001011234");
        bank.findViewById(R.id.agreement_tv).performClick();
        bank.findViewById(R.id.bindBtn).performClick();
        Driver.idleUntil(bank::isFinishing);

        // Now an account is bound: the next sign-in brings need_code, and a change needs the code.
        signIn("13800000311");
        bank = start(BindBanknoActivity.class);
        assertEquals(View.VISIBLE, bank.findViewById(R.id.authcodeBox).getVisibility());
        type(bank, R.id.alipayEt, "6222020200112233445");
        type(bank, R.id.realEt, "王小明");
        type(bank, R.id.id_number_edit, "110101199001011234");
        bank.findViewById(R.id.agreement_tv).performClick();
        bank.findViewById(R.id.bindBtn).performClick();
        // With the code row left empty the bind is refused with the incorrect-code toast.
        assertEquals("验证码不正确", toast());
        bank.findViewById(R.id.authcodeBtn).performClick();
        // authcodeBtn asks the backend to send a code to the signed-in number; the request is
        // asynchronous, so the test polls backend.codeFor until one exists.
        Driver.idleUntil(() -> backend.codeFor("13800000311") != null);
        type(bank, R.id.authcodeEt, backend.codeFor("13800000311"));
        bank.findViewById(R.id.bindBtn).performClick();
        Driver.idleUntil(bank::isFinishing);
        // The changed card number is stored under bank_no once the coded bind succeeds.
        assertEquals("6222020200112233445", user().getString("bank_no", ""));
    }
}
