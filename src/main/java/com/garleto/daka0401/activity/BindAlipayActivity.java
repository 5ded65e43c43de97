/*
 * Binds an Alipay account and real name, and optionally an ID number and an SMS-verified mobile,
 * to the user. onCreate fills the fields from the "user" preferences and uses the stored need_id
 * and need_code flags to show or hide the ID and mobile/code boxes. bindAlipay then asks only for
 * the fields whose boxes are visible. A toggled selected state on the agreement text acts as the
 * consent flag. On success the values returned by the server are written back to the same
 * preferences. The code button reuses the same Timer-plus-Handler countdown pattern as the mobile
 * binding screen.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BindAlipayActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Prefilled from the "user" preferences and overwritten there with the server's values after a
     * successful bind.
     */
    protected EditText realEt;
    protected EditText alipayEt;

    protected EditText id_number_edit;

    protected EditText mobileEt;
    protected EditText authcodeEt;
    protected TextView authcodeBtn;
    protected TextView agreement_tv;

    /**
     * These boxes' visibility, set in onCreate, decides which extra fields bindAlipay requires and
     * posts.
     */
    protected ViewGroup id_number_box;
    protected ViewGroup mobileBox, authcodeBox;
    protected TimerTask task;
    protected Timer timer;
    /**
     * Countdown seconds, touched only on the main thread via handler.
     */
    protected int count;
    protected Handler handler;

    protected TextView mobile_modify_btn;//二次修改手机号
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindalipay);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.bindBtn).setOnClickListener(this);
        realEt = findViewById(R.id.realEt);
        alipayEt = findViewById(R.id.alipayEt);
        id_number_edit = findViewById(R.id.id_number_edit);
        mobileEt = findViewById(R.id.mobileEt);
        authcodeEt = findViewById(R.id.authcodeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        authcodeBtn.setOnClickListener(this);
        mobile_modify_btn = findViewById(R.id.mobile_modify_btn);
        mobile_modify_btn.setOnClickListener(this);
        agreement_tv = findViewById(R.id.agreement_tv);
        agreement_tv.setOnClickListener(this);
        id_number_box = findViewById(R.id.id_number_box);
        mobileBox = findViewById(R.id.mobileBox);
        authcodeBox = findViewById(R.id.authcodeBox);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The string has 18 characters, and the range 8 to 18 covers exactly the bracketed
        // agreement title, from the opening to the closing bracket.
        spannableStringBuilder.append(" 我已阅读并同意《共享经济合作协议》");
        // Only a tap on the title range opens the agreement page in WebActivity, with its title
        // and Utils.TK_URL_ALI_PAY passed as extras.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(BindAlipayActivity.this, WebActivity.class);
                intent.putExtra("title", "共享经济合作协议");
                intent.putExtra("url", Utils.TK_URL_ALI_PAY);
                startActivity(intent);
            }
        }, 8, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 8, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without a LinkMovementMethod the ClickableSpan would receive no taps.
        agreement_tv.setMovementMethod(LinkMovementMethod.getInstance());
        agreement_tv.setText(spannableStringBuilder);

        count = 0;
        handler = new Handler();
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String alipay = sharedPreferences.getString("alipay", "");
        String realname = sharedPreferences.getString("realname", "");

        String id_number = sharedPreferences.getString("id_number", "");
        boolean needidnumber = sharedPreferences.getInt("need_id", 0) != 0;
        // The box is hidden only when need_id is 0 and no ID is stored; for example, need_id 0
        // with a stored ID still shows it, prefilled.
        if (!needidnumber && TextUtils.isEmpty(id_number)) {
            id_number_box.setVisibility(View.GONE);
        } else {
            id_number_box.setVisibility(View.VISIBLE);
        }
        id_number_edit.setText(id_number);
        //支付宝账号二次绑定：手机号验证
        if (mobileBox != null && authcodeBox != null) {
            boolean needcode = sharedPreferences.getInt("need_code", 0) != 0;
            if (!needcode) {
                mobileBox.setVisibility(View.GONE);
                authcodeBox.setVisibility(View.GONE);
            } else {
                mobileBox.setVisibility(View.VISIBLE);
                authcodeBox.setVisibility(View.VISIBLE);
            }
        }

        realEt.setText(realname);
        alipayEt.setText(alipay);

        SharedPreferences sharedPreferences2 = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        // The rule text comes from a separate "config" preferences file and is blank if it was
        // never stored.
        String rule = sharedPreferences2.getString("tixian_rule", "");
        TextView ruleTv = findViewById(R.id.rule_tv);
        ruleTv.setText(rule);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = sharedPreferences.getString("mobile", "");
        mobileEt.setText(mobile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bindBtn:
                bindAlipay();
                break;
            case R.id.agreement_tv:
                // Selection is used purely as the consent flag that bindAlipay checks.
                v.setSelected(!v.isSelected());
                break;
            case R.id.mobile_modify_btn:
                Utils.openShanYanBind(this);
                break;
            case R.id.authcodeBtn:
                authcodeBtn.setEnabled(false);
                // The same countdown as on the mobile binding screen: 59 through 1 seconds are
                // shown, the 60th tick restores the button, and no checks are done before it
                // starts.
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
                timer.schedule(task, 0, 1000);
                sendAuthcode();
                break;
        }
    }

    /**
     * Checks run in this order, and the first failure shows a toast and posts nothing: Alipay
     * account at least 3 characters, name at least 2, agreement selected, then the ID (at least
     * 15) and code (at least 3) only when their boxes are visible.
     */
    protected void bindAlipay() {
        if (alipayEt.getText().length() < 3) {
            MyToast.customToast("支付宝账号不正确");
            return;
        }
        if (realEt.getText().length() < 2) {
            MyToast.customToast("姓名不正确");
            return;
        }

        if (!agreement_tv.isSelected()) {
            MyToast.customToast("请阅读并同意协议");
            return;
        }

        ContentValues post = new ContentValues();

        //填写支付宝身份证 二次绑定
        if (id_number_box != null && id_number_box.getVisibility() == View.VISIBLE) {
            if (id_number_edit == null || id_number_edit.getText().length() < 15) {
                MyToast.customToast("身份证号码不正确");
                return;
            }
            post.put("id_number", id_number_edit.getText().toString());
        }
        //支付宝账号二次绑定：手机号验证
        if (authcodeBox != null && authcodeBox.getVisibility() == View.VISIBLE) {
            if (authcodeEt == null || authcodeEt.getText().length() < 3) {
                MyToast.customToast("验证码不正确");
                return;
            }
            post.put("code", authcodeEt.getText().toString());
        }

        post.put("alipay", alipayEt.getText().toString());
        post.put("realname", realEt.getText().toString());
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_BIND_ALIPAY, post, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String message, JSONObject result) {
                // Only the returned values are saved; optString stores an empty string for any key
                // the server left out.
                if (state == 200) {
                    SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("alipay", result.optString("alipay"));
                    editor.putString("realname", result.optString("realname"));
                    editor.putString("id_number", result.optString("id_number"));
                    editor.apply();
                    MyToast.customToast("绑定成功");
                    finish();
                } else {
                    MyToast.customToast(message);
                }
            }
        });
    }

    /**
     * Any text in the field is posted without local checks, and success always shows the same
     * fixed toast, ignoring the server message.
     */
    protected void sendAuthcode() {
        ContentValues post = new ContentValues();
        post.put("mobile", mobileEt.getText().toString());
        post.put("reason", "2");
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SEND_CODE, post, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String message, JSONObject result) {
                if (state == 200) {
                    MyToast.customToast("验证码已发送");
                } else {
                    MyToast.customToast(message);
                }
            }
        });
    }
}
