/*
 * One screen serves three account flows chosen by the intent's type extra: 0 registers, 1 resets a
 * forgotten password, and any other value changes the password for a mobile number passed in the
 * intent. The code button starts a one-second countdown on a Timer, posting each tick to the main
 * thread through handler, and sends the code request. The submit button checks the fields and
 * posts them through ApiAsyncTask. On success it stores the returned user info for types 0 and 1
 * and closes the screen.
 */
package com.garleto.daka0401.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class RegActivity extends BaseActivity implements View.OnClickListener {
    protected TextView titleTv;
    protected TextView regBtn;
    protected EditText mobileEt;
    protected EditText codeEt;
    protected EditText inviteEt;
    protected View inviteBox;
    protected EditText pwdEt;
    protected TextView authcodeBtn;
    protected int type;//0是注册，1是忘记密码
    protected String mobile;
    protected Timer timer;
    protected TimerTask task;
    /**
     * Seconds left in the countdown. It is set in onClick and read in the posted runnables, so it
     * is only touched on the main thread.
     */
    protected int count;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getIntExtra("type", 0);
            mobile = intent.getStringExtra("mobile");
        }
        titleTv = findViewById(R.id.titleTv);
        regBtn = findViewById(R.id.regBtn);
        mobileEt = findViewById(R.id.mobileEt);
        inviteEt = findViewById(R.id.inviteEt);
        inviteBox = findViewById(R.id.inviteBox);

        if (type == 0) {
            titleTv.setText("注册");
            regBtn.setText("立即注册");
            inviteBox.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            titleTv.setText("忘记密码");
            regBtn.setText("立即登录");
            inviteBox.setVisibility(View.GONE);
        } else {
            titleTv.setText("修改密码");
            regBtn.setText("确定");
            inviteBox.setVisibility(View.GONE);
            // The change-password flow needs a mobile number to lock into the field; without one
            // finish() is called, though the rest of onCreate still runs.
            if (!TextUtils.isEmpty(mobile)) {
                mobileEt.setText(mobile);
                mobileEt.setEnabled(false);
            } else {
                finish();
            }
        }
        codeEt = findViewById(R.id.codeEt);
        pwdEt = findViewById(R.id.pwdEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);

        regBtn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.copy_btn).setOnClickListener(this);
        authcodeBtn.setOnClickListener(this);

        count = 0;
        // new Handler() binds to the looper of the thread running onCreate, so the Timer's
        // background ticks can update views through it.
        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.authcodeBtn:
                // A wrong number sends no code, so it leaves the button enabled for a retry.
                if (mobileEt.getText().length() != 11) {
                    MyToast.Toast("手机号不正确");
                    return;
                }
                // 设置发送验证码倒计时
                authcodeBtn.setEnabled(false);
                count = 59;
                timer = new Timer();
                task = new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Trace: the first tick runs at once and shows "59s", and each
                                // later second shows one less. The tick after "1s" sees 0,
                                // restores the label, cancels the timer and re-enables the button
                                // about 59 seconds after the tap.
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
                // The countdown runs even if the request fails; a failure only shows the server's
                // message.
                sendAuthcode();
                break;
            case R.id.regBtn:
                reg();
                break;
            case R.id.copy_btn:
                // Pastes the first clipboard item's text into the invite field; an empty clipboard
                // or an item without text leaves the field unchanged.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence text = clip.getItemAt(0).getText();
                        if (text != null) {
                            inviteEt.setText(text.toString());
                        }
                    }
                }
                break;
        }
    }

    protected void sendAuthcode() {

        // Repeats the 11-character check so it also holds when this is called from somewhere other
        // than onClick.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }
        ContentValues params = new ContentValues();
        params.put("mobile", mobileEt.getText().toString());
        // Reason "0" marks a registration code; the reset and change-password flows both send "1".
        if (type == 0) {
            params.put("reason", "0");
        } else {
            params.put("reason", "1");
        }
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SEND_CODE, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                if (code == 200) {
                    MyToast.Toast("验证码已发送");
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }


    protected void reg() {
        // Checks run in order and stop at the first failure: a 10-character number fails here, a
        // 5-character password fails the 6 to 32 range, and an empty code fails last. Lengths
        // count characters, not digits.
        if (mobileEt.getText().length() != 11) {
            MyToast.Toast("手机号不正确");
            return;
        }
        if (pwdEt.getText().length() < 6 || pwdEt.getText().length() > 32) {
            MyToast.Toast("密码长度不正确");
            return;
        }
        if (codeEt.getText().length() == 0) {
            MyToast.Toast("请输入验证码");
            return;
        }

        ContentValues params = new ContentValues();
        if (type == 0) {
            params.put("reason", "0");
        } else {
            params.put("reason", "1");
        }
        params.put("mobile", mobileEt.getText().toString());
        params.put("pwd", pwdEt.getText().toString());
        params.put("code", codeEt.getText().toString());
        // The invite text is sent for every type, including when its box is hidden.
        params.put("invite", inviteEt.getText().toString());

        // Type 0 posts to API_REG; types 1 and 2 both post to API_RESET_PWD and differ only in the
        // screen text.
        String apiAddress = type == 0 ? NetUtils.API_REG : NetUtils.API_RESET_PWD;
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(apiAddress, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                if (code == 200) {
                    // Only register and forgot-password results are stored as user info; a
                    // change-password success just shows its toast and closes.
                    if (type == 0 || type == 1) {
                        NetUtils.storeUserInfo(data);
                    }
                    if (type == 0) {
                        MyToast.Toast("注册成功");
                    } else if (type == 1) {
                        MyToast.Toast("重置成功");
                    } else {
                        MyToast.Toast("修改成功");
                    }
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
        // Drops any tick already posted but not yet run, so none updates the button after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
