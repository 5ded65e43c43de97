/*
 * Tests the sign-in screens against the test backend: LoginActivity's SMS login, RegActivity in
 * its register, reset and change modes, BindActivity, and the Reg2Activity entry with WeChat
 * missing, refusing, or bypassed for login. code and submit are the shared steps. code asks for an
 * SMS code, waits until the backend has issued one for that mobile, and types it. submit taps the
 * submit button and waits until the screen finishes or a new toast appears. Results are read from
 * the toast, the "user" preferences and NetUtils' access token.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.NetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Objects;

import start.Driver;

/** Jobs 28 and 29: the sign-in entry, SMS login, register / reset / change the password, bind the mobile. */
public class Reg2ActivityTest extends AppTest {

    /**
     * Holds the signed-in user's "mobile"; it stays empty after a failed login.
     */
    static SharedPreferences user() {
        return MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for the SMS code and types it in (or a wrong one), as the user reads it. */
    private void code(Activity a, String mobile, int codeEt, String prefix) {
        a.findViewById(R.id.authcodeBtn).performClick();
        // Waits for the backend to issue the code, then settles so the screen handles the reply
        // before typing.
        Driver.idleUntil(() -> backend.codeFor(mobile) != null);
        Driver.settle();
        // A prefix such as "0" makes a wrong code, e.g. 123456 becomes 0123456.
        type(a, codeEt, prefix + backend.codeFor(mobile));
    }

    private static void submit(Activity a) {
        // Comparing with the previous toast lets the wait end on an error reply, which leaves the
        // screen open, as well as on success.
        String before = toast();
        a.findViewById(R.id.regBtn).performClick();
        Driver.idleUntil(() -> a.isFinishing() || !Objects.equals(before, toast()));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCodes() {
        agree();
        LoginActivity login = start(LoginActivity.class);
        // A short number sends no code and leaves the button free for a corrected retry.
        type(login, R.id.mobileEt, "1380000029");
        login.findViewById(R.id.authcodeBtn).performClick();
        assertEquals("手机号不正确", toast());
        assertTrue(login.findViewById(R.id.authcodeBtn).isEnabled());
        type(login, R.id.mobileEt, "13800000291");
        login.findViewById(R.id.regBtn).performClick();
        assertEquals("请输入验证码", toast());
        // An empty code stops the login before any request; apiAsyncTask stays null.
        assertNull(login.apiAsyncTask);

        code(login, "13800000291", R.id.codeEt, "0");
        submit(login);
        assertEquals("验证码错误", toast());
        // A wrong code leaves no user data and no token.
        assertTrue(user().getAll().isEmpty());
        assertNull(NetUtils.accesstoken());
    }

    /** RegActivity of that type (0 register, 1 reset, else change) run to its reply. */
    private RegActivity reg(int type, String pwd) {
        // "type" picks the mode and "mobile" fills in the number the screen starts with.
        Intent intent = new Intent().putExtra("type", type).putExtra("mobile", "13800000292");
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, intent).setup().get();
        type(reg, R.id.mobileEt, "13800000292");
        type(reg, R.id.pwdEt, pwd);
        type(reg, R.id.inviteEt, "D10000");
        code(reg, "13800000292", R.id.codeEt, "");
        submit(reg);
        return reg;
    }

    @Test
    public void registerResetAndChangePassword() {
        agree();
        reg(0, "secret1");
        assertEquals("注册成功", toast());
        assertEquals("13800000292", user().getString("mobile", ""));
        // Clears the token so the reset runs signed out; the non-empty token afterwards shows that
        // the reset signed in.
        NetUtils.accesstoken2null();
        reg(1, "secret2");
        assertEquals("重置成功", toast());
        assertFalse(NetUtils.accesstoken().isEmpty());
        // Change mode disables the mobile field, so the password can only change for the signed-in
        // number.
        assertFalse(reg(2, "secret3").findViewById(R.id.mobileEt).isEnabled());
        assertEquals("修改成功", toast());
    }

    @Test
    public void bindChangesTheMobile() {
        signIn("13800000293");
        BindActivity bind = start(BindActivity.class);
        type(bind, R.id.mobileEt, "13800000294");
        code(bind, "13800000294", R.id.codeEt, "");
        submit(bind);
        assertEquals("绑定成功", toast());
        // Binding replaces the stored mobile with the new number.
        assertEquals("13800000294", user().getString("mobile", ""));
    }

    @Test
    public void weChatMissingOrRefusingIsShownAndOneTapSignsIn() {
        agree();
        // The controller is kept so the test can pause and resume the same screen later.
        ActivityController<Reg2Activity> shown = Robolectric.buildActivity(Reg2Activity.class).setup();
        Reg2Activity reg2 = shown.get();
        reg2.findViewById(R.id.wxloginBtn).performClick();
        assertEquals("需要安装微信", toast());
        reg2.findViewById(R.id.regBtn).performClick();
        // WeChat is still missing, so the register button shows a dialog instead of signing in.
        assertTrue(Driver.texts(Driver.dialog().getWindow().getDecorView()).contains("无法进行注册"));
        Driver.dialog().cancel();

        // Without consent the panel asks first; agreeing goes on with the same button, and with
        // WeChat installed the sign-in service refuses.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // A package under WeChat's name in the shadow package manager makes the app treat WeChat
        // as installed.
        shadowOf(MyApp.context().getPackageManager()).installPackage(wx);
        reg2.findViewById(R.id.agreement).performClick();
        reg2.findViewById(R.id.regBtn).performClick();
        View panel = reg2.findViewById(R.id.agreement2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        reg2.findViewById(R.id.yes).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // The refusal arrives asynchronously, so the looper settles before the toast is read.
        Driver.settle();
        assertEquals("微信授权失败", toast());

        // One tap opens LoginActivity; back with a token, the entry closes.
        reg2.findViewById(R.id.loginBtn).performClick();
        assertEquals(LoginActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());
        signIn("13800000281");
        // Pausing and resuming the entry makes it notice the token from signIn, and it then
        // finishes.
        shown.pause().resume();
        assertTrue(reg2.isFinishing());
    }
}
