/*
 * Lets the user bind a bank card: onCreate fills the card, name and ID fields from the "user"
 * preferences and sets up a clipboard paste button, a tappable agreement line and a code button.
 * The code button starts a countdown and requests an SMS code for the mobile number, which
 * onResume reloads from preferences. bindBankno checks the fields and the agreement state, posts
 * them, and on success writes the server's values back to the same "user" preferences before
 * closing. The counter, handler and timer fields are shared between the click handler and the
 * timer callbacks.
 */
package com.garleto.daka0401.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class BindBanknoActivity extends BaseActivity implements View.OnClickListener {

    protected EditText banknoEt;
    protected EditText realEt;
    protected EditText id_number_edit;
    protected EditText mobileEt;
    protected EditText authcodeEt;
    protected TextView authcodeBtn;
    protected TextView agreement_tv;
    protected ViewGroup authcodeBox;
    protected ViewGroup mobileBox;
    protected TextView mobile_modify_btn;

    /**
     * Seconds left before the code button can be used again. It is read and decremented only
     * inside runnables posted to the handler.
     */
    protected int count;
    /**
     * Created in onCreate, so its runnables run on the UI thread. This lets the timer's background
     * thread update the button safely.
     */
    protected Handler handler;
    protected Timer timer;
    protected TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindbankno);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.bindBtn).setOnClickListener(this);
        realEt = findViewById(R.id.realEt);
        banknoEt = findViewById(R.id.alipayEt);
        id_number_edit = findViewById(R.id.id_number_edit);
        mobileEt = findViewById(R.id.mobileEt);
        authcodeEt = findViewById(R.id.authcodeEt);
        authcodeBtn = findViewById(R.id.authcodeBtn);
        authcodeBtn.setOnClickListener(this);
        // Pastes the first clipboard item, trimmed, into the card number field. Each null or empty
        // step leaves the field unchanged.
        findViewById(R.id.copynoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                if(cmb != null && cmb.hasPrimaryClip()) {
                    ClipData clipData = cmb.getPrimaryClip();
                    if(clipData != null && clipData.getItemCount()>0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if(item != null && item.getText() != null) {
                            String text = item.getText().toString().trim();
                            if (!TextUtils.isEmpty(text)) {
                                banknoEt.setText(text);
                            }
                        }
                    }
                }
            }
        });

        mobile_modify_btn = findViewById(R.id.mobile_modify_btn);
        mobile_modify_btn.setOnClickListener(this);

        agreement_tv = findViewById(R.id.agreement_tv);
        agreement_tv.setOnClickListener(this);
        mobileBox = findViewById(R.id.mobileBox);
        authcodeBox = findViewById(R.id.authcodeBox);

        SpannableStringBuilder spanStr = new SpannableStringBuilder();
        spanStr.append(" 我已阅读并同意《共享经济合作协议》");
        // Indices 8 to 18 cover the full-width brackets and the title in this 18-character string
        // (a leading space, then 7 characters before the opening bracket). That part is coloured
        // and opens the agreement page, and the rest of the line stays plain text.
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(BindBanknoActivity.this, WebActivity.class);
                intent.putExtra("title", "共享经济合作协议");
                intent.putExtra("url", Utils.TK_URL_ALI_PAY);
                startActivity(intent);
            }
        }, 8, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 8, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        agreement_tv.setMovementMethod(LinkMovementMethod.getInstance());
        agreement_tv.setText(spanStr);



        count = 0;
        handler = new Handler();

        // All three values default to "" when the card has never been bound, so the fields start
        // empty.
        SharedPreferences userDefault = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String bankNo = userDefault.getString("bank_no", "");
        String bankName = userDefault.getString("bank_name", "");
        String bank_id = userDefault.getString("bank_id", "");
        id_number_edit.setText(bank_id);

        // need_code == 0 hides the phone and code rows. bindBankno then skips the code check and
        // sends no "code".
        if(mobileBox!=null&&authcodeBox!=null) {
            // The stored flag defaults to 0, so the rows stay hidden unless the flag was saved as
            // non-zero.
            int need_code = userDefault.getInt("need_code", 0);
            if (need_code == 0) {
                mobileBox.setVisibility(View.GONE);
                authcodeBox.setVisibility(View.GONE);
            } else {
                mobileBox.setVisibility(View.VISIBLE);
                authcodeBox.setVisibility(View.VISIBLE);
            }
        }

        realEt.setText(bankName);
        banknoEt.setText(bankNo);

        // The withdrawal rule text comes from the "config" preferences and shows nothing if it is
        // absent.
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        String rule = sharedPreferences.getString("tixian_rule", "");
        TextView ruleV = findViewById(R.id.rule_tv);
        ruleV.setText(rule);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only in onCreate, so a mobile number saved while another
        // screen was in front appears when the user returns.
        SharedPreferences userDefault = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String mobile = userDefault.getString("mobile", "");
        mobileEt.setText(mobile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.bindBtn:
                bindBankno();
                break;

            case R.id.agreement_tv:
                // The agreement text acts as a checkbox: its selected state is the consent that
                // bindBankno requires.
                v.setSelected(!v.isSelected());
                break;

            case R.id.mobile_modify_btn:
                Utils.openShanYanBind(this);
                break;

            case R.id.authcodeBtn:
                // Disabling the button first stops a second tap from starting another timer and
                // overwriting the timer and task fields.
                authcodeBtn.setEnabled(false);
                count = 59;

                timer = new Timer();
                // Example: count starts at 59. The first tick shows "59s重新发送" and leaves 58. After
                // 59 ticks count is 0, and the 60th tick, about 59 seconds later, restores the
                // label, cancels the timer and re-enables the button.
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
                                    authcodeBtn.setText(count + "s重新发送");
                                    count--;
                                }
                            }
                        });
                    }
                };
                // Delay 0 makes the first label update at once, then once per second.
                timer.schedule(task, 0, 1000);

                // The request is sent no matter how the countdown runs, using whatever mobile
                // number is in the field at this moment.
                sendAuthcode();
                break;
        }
    }

    protected void bindBankno() {
        // The checks run in this order, and the first one that fails shows its message and returns
        // without sending anything. The lengths are only minimums: at least 3 characters for the
        // card, 2 for the name and 15 for the ID number.
        if (banknoEt.getText().length() < 3) {
            MyToast.customToast("银行卡号不正确");
            return;
        }

        if (realEt.getText().length() < 2) {
            MyToast.customToast("姓名不正确");
            return;
        }

        if(!agreement_tv.isSelected()) {
            MyToast.customToast("请阅读并同意协议");
            return;
        }

        ContentValues values = new ContentValues();
        if (id_number_edit == null || id_number_edit.getText().length() < 15) {
            MyToast.customToast("身份证号不正确");
            return;
        }
        values.put("bank_id", id_number_edit.getText().toString());

        // The code is required and sent only while the code row is visible. That row is hidden in
        // onCreate when need_code is 0.
        if(authcodeBox!=null&&authcodeBox.getVisibility()==View.VISIBLE) {
            if (authcodeEt == null || authcodeEt.getText().length() < 3) {
                MyToast.customToast("验证码不正确");
                return;
            }
            values.put("code", authcodeEt.getText().toString());
        }


        values.put("bank_no", banknoEt.getText().toString());
        values.put("bank_name", realEt.getText().toString());
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_BIND_BANKNO, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject jsonObject) {
                if (code == 200) {
                    // Stores what the server returned, not what was typed. optString gives "" for
                    // a missing key, so a missing field clears the stored value.
                    SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    editor.putString("bank_no", jsonObject.optString("bank_no"));
                    editor.putString("bank_name", jsonObject.optString("bank_name"));
                    editor.putString("bank_id", jsonObject.optString("bank_id"));
                    editor.apply();
                    MyToast.customToast("绑定成功");
                    finish();
                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }

    protected void sendAuthcode() {
        ContentValues values = new ContentValues();
        // Sends the mobile field's current text, even when it is empty.
        values.put("mobile", mobileEt.getText().toString());
        values.put("reason", "2");
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SEND_CODE, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject jsonObject) {
                if (code == 200) {
                    MyToast.customToast("验证码已发送");
                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }
}
