/*
 * Lets the user bind a mobile number, or change the one already saved in the "user" preferences,
 * through a send-code then bind flow. Tapping the code button checks the number, starts a
 * 59-second countdown that disables the button, and asks the server to send a code. Tapping the
 * bind button checks the number and code and posts them. Timer ticks run on a background thread
 * and reach the views only through the shared Handler, which onDestroy clears together with the
 * timer.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Number already bound, read once in onCreate; an empty string means none is bound yet.
     */
    protected String mobile;
    protected EditText mobileEt;
    protected EditText codeEt;
    protected TextView authcodeBtn;
    protected TextView regBtn;
    protected TimerTask task;
    protected Timer timer;
    /**
     * Seconds left on the resend countdown; set to 59 on each send and changed only inside
     * runnables posted to the main thread.
     */
    protected int count;
    /**
     * Built in onCreate on the main thread, so runnables posted from the Timer's background thread
     * run where views may be touched.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        mobile = sharedPreferences.getString("mobile", "");
        // A saved number means the user is changing it, so the title is switched; the same value
        // later rejects re-entering the old number.
        if (!TextUtils.isEmpty(mobile)) {
            TextView titleTv = findViewById(R.id.titleTv);
            titleTv.setText("修改手机号");
        }
        regBtn = findViewById(R.id.regBtn);
        regBtn.setOnClickListener(this);
        mobileEt = findViewById(R.id.mobileEt);
        codeEt = findViewById(R.id.codeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        findViewById(R.id.back_btn).setOnClickListener(this);
        authcodeBtn.setOnClickListener(this);
        count = 0;
        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.regBtn:
                bind();
                break;
            case R.id.authcodeBtn:
                // The checks run before the countdown starts, so a bad number never locks the
                // button.
                if (mobileEt.getText().length() != 11) {
                    MyToast.customToast("手机号不正确");
                    return;
                }
                if (mobileEt.getText().length() == 0) {
                    MyToast.customToast("请填写手机号");
                    return;
                }
                if (mobileEt.getText().toString().equals(mobile)) {
                    MyToast.customToast("不能与旧手机号一致");
                    return;
                }
                authcodeBtn.setEnabled(false);
                // Trace: the first tick shows 59s and leaves 58, the tick at 58s shows 1s and
                // leaves 0, and the tick at 59s restores the label, cancels the timer and
                // re-enables the button.
                count = 59;
                timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (count <= 0) {
                                    authcodeBtn.setText("获取验证码");
                                    timer.cancel();
                                    authcodeBtn.setEnabled(true);
                                } else {
                                    authcodeBtn.setText(count+"s重新发送");
                                    count--;
                                }
                            }
                        });
                    }
                };
                // A delay of 0 makes the first label change appear at once, then every 1000 ms.
                timer.schedule(task, 0, 1000);
                // Runs the same checks again itself before posting.
                sendAuthcode();
                break;
        }
    }

    protected void sendAuthcode() {
        if (mobileEt.getText().length() != 11) {
            MyToast.customToast("手机号不正确");
            return;
        }
        if (mobileEt.getText().length() == 0) {
            MyToast.customToast("请填写手机号");
            return;
        }
        if (mobileEt.getText().toString().equals(mobile)) {
            MyToast.customToast("不能与旧手机号一致");
            return;
        }
        ContentValues post = new ContentValues();
        post.put("mobile", mobileEt.getText().toString());
        post.put("reason", "3");
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SEND_CODE, post, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String message, JSONObject result) {
                // On success the server's message is preferred and a fixed text is used only when
                // it is empty; any other state shows the server message as is.
                if (state == 200) {
                    if (!TextUtils.isEmpty(message)) {
                        MyToast.customToast(message);
                    } else {
                        MyToast.customToast("验证码已发送");
                    }
                } else {
                    MyToast.customToast(message);
                }
            }
        });
    }

    /**
     * Unlike the code request, this checks that a code was typed but does not check its length.
     */
    protected void bind() {
        if (mobileEt.getText().length() != 11) {
            MyToast.customToast("手机号不正确");
            return;
        }
        if (codeEt.getText().length() == 0) {
            MyToast.customToast("请输入验证码");
            return;
        }
        if (mobileEt.getText().toString().equals(mobile)) {
            MyToast.customToast("不能与旧手机号一致");
            return;
        }
        ContentValues post = new ContentValues();
        post.put("mobile", mobileEt.getText().toString());
        post.put("code", codeEt.getText().toString());
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_BIND_MOBILE, post, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String message, JSONObject result) {
                // The result goes to NetUtils.storeUserInfo before the screen closes; on failure
                // the screen stays open so the user can retry.
                if (state == 200) {
                    NetUtils.storeUserInfo(result);
                    if (!TextUtils.isEmpty(message)) {
                        MyToast.customToast(message);
                    } else {
                        MyToast.customToast("绑定成功");
                    }
                    finish();
                } else {
                    MyToast.customToast(message);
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
        // Drops ticks already posted but not yet run, so none touches the views after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
