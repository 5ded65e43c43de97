/*
 * Withdrawal screen: the user picks Alipay or bank card, enters an amount and submits it to the
 * withdraw endpoint. Which payout methods are offered comes from the user preferences, the minimum
 * amount and rule text from the config preferences, and the bound account details and balance are
 * re-read from the user preferences on every resume. The radio group only toggles which of the two
 * account boxes is visible, and submitAction reads that visibility to choose is_bank. A successful
 * submit writes the returned balance back to the user preferences and shows a message.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawalActivity extends BaseActivity implements View.OnClickListener {

    protected RadioGroup txtypesRadioGroup;
    protected TextView modifyBtn;
    protected TextView modify2Btn;
    protected EditText amountEt;
    protected EditText alipayEt, realEt, idnumberEt, balanceEt, banknoEt, banknameEt, bankidEt;
    protected View submitBtn, history;
    protected RadioButton alipayRadio, bankRadio;
    protected TextView withdraw_min_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        findViewById(R.id.back_btn).setOnClickListener(this);

        modifyBtn = findViewById(R.id.modifyBtn);
        modifyBtn.setOnClickListener(this);

        modify2Btn = findViewById(R.id.modify2Btn);
        modify2Btn.setOnClickListener(this);

        txtypesRadioGroup = findViewById(R.id.txtypesRadioGroup);
        // The listener is registered before the setChecked calls further down, so a check change
        // made there also runs this visibility switch.
        txtypesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch shows one account box and hides the other; submitAction relies on
                // this visibility to pick is_bank.
                if (checkedId == R.id.alipayRadio) {
                    findViewById(R.id.bankBox).setVisibility(View.GONE);
                    findViewById(R.id.alipayBox).setVisibility(View.VISIBLE);
                }
                if (checkedId == R.id.bankRadio) {
                    findViewById(R.id.alipayBox).setVisibility(View.GONE);
                    findViewById(R.id.bankBox).setVisibility(View.VISIBLE);
                }
            }
        });
        alipayRadio = findViewById(R.id.alipayRadio);
        bankRadio = findViewById(R.id.bankRadio);
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        // enable_alipay and enable_bank default to 0 (off) when never stored; any non-zero value
        // shows the matching radio.
        int enableAlipay = sharedPreferences.getInt("enable_alipay", 0);
        if (0 == enableAlipay) {
            alipayRadio.setVisibility(View.GONE);
        }else {
            alipayRadio.setVisibility(View.VISIBLE);
        }
        int enableBank = sharedPreferences.getInt("enable_bank", 0);
        if (0 == enableBank) {
            bankRadio.setVisibility(View.GONE);
        }else {
            bankRadio.setVisibility(View.VISIBLE);
        }
        // When neither method is enabled the Alipay radio is still shown, so the screen keeps a
        // choice: 0 and 0 shows Alipay alone and checks it below.
        if (0 == enableAlipay && 0 == enableBank) {
            alipayRadio.setVisibility(View.VISIBLE);
        }
        // Bank is preselected whenever it is enabled, even when Alipay is enabled too; otherwise
        // Alipay is checked, including the case where both are 0.
        if (enableBank > 0) {
            bankRadio.setChecked(true);
        } else {
            alipayRadio.setChecked(true);
        }

        history = findViewById(R.id.history);
        history.setOnClickListener(this);

        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(this);

        alipayEt = findViewById(R.id.alipayEt);
        realEt = findViewById(R.id.realEt);
        idnumberEt = findViewById(R.id.idnumberEt);
        banknoEt = findViewById(R.id.banknoEt);
        banknameEt = findViewById(R.id.banknameEt);
        bankidEt = findViewById(R.id.bankidEt);
        amountEt = findViewById(R.id.amountEt);
        balanceEt = findViewById(R.id.balanceEt);

        withdraw_min_tv = findViewById(R.id.withdraw_min_tv);
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // withdraw_min defaults to 0 and is only displayed; submitAction does not compare the
        // amount against it.
        int min = sharedPreferences.getInt("withdraw_min", 0);
        withdraw_min_tv.setText("最低提现金额为"+min+"元");

        // The rule text is shown as stored, and is empty when nothing was saved.
        String tixian_rule = sharedPreferences.getString("tixian_rule", "");
        TextView rule_tv = findViewById(R.id.rule_tv);
        rule_tv.setText(tixian_rule);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below is reloaded on each resume, so details changed in the user preferences
        // while the bind screens were in front show up on return.
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String alipay = sharedPreferences.getString("alipay", "");
        String realname = sharedPreferences.getString("realname", "");
        String id_number = sharedPreferences.getString("id_number", "");
        // balance is stored as an int and formatted by Utils.convert2Point for display, the same
        // formatting used after a successful submit.
        int balance = sharedPreferences.getInt("balance", 0);
        balanceEt.setText("¥"+ Utils.convert2Point(balance));

        alipayEt.setText(alipay);
        realEt.setText(realname);
        // The id number row is hidden when no id number is stored, and shown again once one is.
        if (TextUtils.isEmpty(id_number)) {
            findViewById(R.id.idnumberBox).setVisibility(View.GONE);
        } else {
            findViewById(R.id.idnumberBox).setVisibility(View.VISIBLE);
            idnumberEt.setText(id_number);
        }

        String bank_no = sharedPreferences.getString("bank_no", "");
        String bank_name = sharedPreferences.getString("bank_name", "");
        String bank_id = sharedPreferences.getString("bank_id", "");
        banknoEt.setText(bank_no);
        banknameEt.setText(bank_name);
        realEt.setText(realname);
        bankidEt.setText(bank_id);
        // Each modify button reads as bind or modify depending on whether an Alipay account or
        // bank number is stored; both open their bind screens from onClick either way.
        if (TextUtils.isEmpty(alipay)) {
            modifyBtn.setText("点击绑定");
        } else {
            modifyBtn.setText("修改");
        }
        if (TextUtils.isEmpty(bank_no)) {
            modify2Btn.setText("点击绑定");
        } else {
            modify2Btn.setText("修改");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.history:
                startActivity(new Intent(WithdrawalActivity.this, TixianJiluActivity.class));
                break;
            case R.id.submit:
                submitAction();
                break;
            case R.id.modifyBtn:
                startActivity(new Intent(WithdrawalActivity.this, BindAlipayActivity.class));
                break;
            case R.id.modify2Btn:
                startActivity(new Intent(WithdrawalActivity.this, BindBanknoActivity.class));
                break;
        }
    }

    protected void submitAction() {
        // Disabled first so repeated taps cannot send a second request; both exits re-enable it,
        // the empty-amount return and the completion handler.
        submitBtn.setEnabled(false);
        String amount = amountEt.getText().toString();
        if (TextUtils.isEmpty(amount)) {
            submitBtn.setEnabled(true);
            MyToast.customToast("请填写提现金额");
            return;
        }
        ContentValues params = new ContentValues();
        // The amount is sent as typed, as a string; no number parsing or minimum check happens
        // here.
        params.put("amount", amount);
        // is_bank follows whichever account box is visible, 0 for Alipay and 1 for bank; if
        // neither is visible the parameter is left out.
        if (findViewById(R.id.alipayBox).getVisibility() == View.VISIBLE) {
            params.put("is_bank", 0);
        }
        if (findViewById(R.id.bankBox).getVisibility() == View.VISIBLE) {
            params.put("is_bank", 1);
        }
        // apiAsyncTask is not declared in this class; it comes from BaseActivity.
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_WITHDRAW, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject data) {
                submitBtn.setEnabled(true);
                if (code == 200) {
                    // The new balance is saved to the user preferences, so onResume reads the
                    // updated value; a response without balance saves 0, since optInt falls back
                    // to 0.
                    SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    int balance = data.optInt("balance");
                    editor.putInt("balance", balance);
                    editor.apply();
                    balanceEt.setText("¥"+ Utils.convert2Point(balance));
                    // Message priority: msg2 from data, then msg, then a fixed confirmation text.
                    String msg2 = data.optString("msg2");
                    if (!TextUtils.isEmpty(msg2)) {
                        MyToast.customToast(msg2);
                    } else {
                        if (!TextUtils.isEmpty(msg)) {
                            MyToast.customToast(msg);
                        } else {
                            MyToast.customToast("提现申请已提交");
                        }
                    }
                }else {
                    MyToast.customToast(msg);
                }
            }
        });
    }
}
