package com.garleto.daka0401;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garleto.daka0401.activity.LoginActivity;
import com.garleto.daka0401.utils.NetUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import start.Driver;

/** The tests' base: the app against the backend stand-in, as a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void freshInstall() {
        backend = Driver.backend();
        MyApp.activities.clear();
        MyApp.window_Title = null;
        NetUtils.accesstoken2null();
    }

    /** Lets replies in flight land, then closes every screen, as leaving the app would. */
    @After
    public void closeScreens() {
        Driver.settle();
        for (Activity activity : MyApp.activities) {
            View decor = activity.getWindow().getDecorView();
            if (decor.isAttachedToWindow()) {
                activity.getWindowManager().removeViewImmediate(decor);
            }
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    /** The terms accepted, as LoadingActivity stores them. */
    protected static void agree() {
        MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("agreement", true).apply();
    }

    /** Signs in through LoginActivity with the SMS code the stand-in sent. */
    protected void signIn(String mobile) {
        agree();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.mobileEt)).setText(mobile);
        login.findViewById(R.id.authcodeBtn).performClick();
        Driver.idleUntil(() -> backend.codeFor(mobile) != null);
        ((EditText) login.findViewById(R.id.codeEt)).setText(backend.codeFor(mobile));
        login.findViewById(R.id.regBtn).performClick();
        Driver.idleUntil(login::isFinishing);
    }

    /** The text of the latest toast (MyToast shows its own view). */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.tv_msg)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }
}
