/*
 * Logs a user in with a phone number and a texted code. onCreate wires the views and builds the
 * agreement text with two tappable links. onClick sends taps to login, to the code request, or to
 * toggling the agreement tick, which is kept as the agreement view's selected state. Requesting a
 * code starts a one-second Timer whose ticks are posted through handler to the main thread to run
 * a countdown on the button, while sendAuthcode makes the request; onDestroy stops both. login
 * checks the tick, the number and the code before posting, and on success stores the returned user
 * data and closes.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    protected TextView titleTv;
    protected TextView regBtn;
    protected EditText mobileEt;
    protected EditText codeEt;
    protected TextView authcodeBtn;
    /**
     * Doubles as the consent checkbox: login reads its selected state, and a tap on it flips that
     * state.
     */
    private TextView agreement;

    /**
     * Seconds left in the resend countdown; it is set to 59 per request and then read and
     * decremented only inside runnables posted to handler, so only the main thread touches it.
     */
    protected int count;
    protected Timer timer;
    protected TimerTask task;
    protected Handler handler;
    protected String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.back_btn).setOnClickListener(this);
        titleTv = findViewById(R.id.titleTv);
        regBtn = findViewById(R.id.regBtn);
        regBtn.setOnClickListener(this);
        mobileEt = findViewById(R.id.mobileEt);
        codeEt = findViewById(R.id.codeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        authcodeBtn.setOnClickListener(this);
        agreement = findViewById(R.id.agreement);
        agreement.setOnClickListener(this);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" 我已阅读并同意《服务协议》、《隐私协议》");
        // Indices 8 to 14 cover 《服务协议》 (index 0 is the leading space, 《 sits at 8, and the end is
        // exclusive), and 15 to 21 cover 《隐私协议》; editing the text shifts these offsets.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title","服务协议");
                intent.putExtra("url", Utils.TK_URL_UA);
                startActivity(intent);
            }
        }, 8, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 8, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title","隐私协议");
                intent.putExtra("url", Utils.privacyUrl());
                startActivity(intent);
            }
        }, 15, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 15, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpans receive no taps.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(builder);

        // The tick starts set unless MyApp.review_status() returns 2; in that case the user must
        // tap to tick it before login will proceed.
        if(MyApp.review_status() != 2) {
            agreement.setSelected(true);
        }

        count = 0;
        handler = new Handler();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.regBtn:
                login();
                break;
            case R.id.authcodeBtn:
                // A wrong number sends no code, so it leaves the button enabled for a retry.
                if (mobileEt.getText().length() != 11) {
                    MyToast.Toast("手机号不正确");
                    return;
                }
                authcodeBtn.setEnabled(false);
                // Ticks run at 0 s, 1 s and so on: the first shows 59s重新发送, the one at 58 s shows
                // 1s, and the one at 59 s finds count at 0, restores the label, cancels the timer
                // and re-enables the button.
                count = 59;
                timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the view updates are
                        // posted to the main thread through handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (count <= 0) {
                                    authcodeBtn.setText("获取验证码");
                                    timer.cancel();
                                    authcodeBtn.setEnabled(true);
                                } else {
                                    authcodeBtn.setText(count + "s重新发送");
                                    count--;
                                }
                            }
                        });
                    }
                };
                timer.schedule(task, 0, 1000);
                // The countdown starts before the request and runs to the end whether or not the
                // code is sent.
                sendAuthcode();
                break;
            case R.id.agreement:
                view.setSelected(!view.isSelected());
                break;
            default:
                break;
        }
    }

    protected void sendAuthcode() {
        // Repeats onClick's length check; on that path it always passes, since onClick has already
        // returned early on a wrong length.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }

        ContentValues values = new ContentValues();
        // Only the length is checked, so any 11 characters are sent as the mobile.
        values.put("mobile", mobileEt.getText().toString());
        values.put("reason", "5");

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SEND_CODE, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                // Only code 200 counts as sent; any other result shows the server's message, and
                // the countdown keeps running either way.
                if (code == 200) {
                    MyToast.Toast("验证码已发送");
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }

    protected void login() {

        // The checks run in this order, so the first one that fails decides the toast: agreement,
        // then an 11-character number, then a non-empty code.
        if( !agreement.isSelected()) {
            MyToast.Toast("请先阅读并同意相关协议");
            return;
        }

        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }

        if (codeEt.getText().length() == 0) {
            MyToast.Toast("请输入验证码");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("mobile", mobileEt.getText().toString());
        values.put("code", codeEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_LOGIN, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                if (code == 200) {
                    // Stores the returned user data before closing; any other code leaves the
                    // screen open with the server's message.
                    NetUtils.storeUserInfo(data);
                    MyToast.Toast("登录成功");
                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown, which would otherwise tick on the closed screen for up to a minute.
        if (timer != null) {
            timer.cancel();
        }
        // Also drops ticks already posted but not yet run, which would otherwise update views
        // after destruction; timer is null when no code was ever requested.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
