/*
 * Shows the user's earnings screen. The balance and cumulative total are first drawn from values
 * cached in the "user" preferences. One API_PROFIT request then refreshes them, writes them back
 * to that cache, and fills the three panels and the today and yesterday labels. A notice text from
 * the "config" preferences is shown when present. Clicks lead to help, detail lists, pending
 * income and withdrawal, and withdrawal first checks the access token and a stored mobile number
 * before choosing between a web page and the native withdrawal screen.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONObject;

public class EarningsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These labels are set by onCreate from the cache and then again by the profit response. The
     * panel_N text and value views come in three pairs, read from the panel_0 to panel_2 keys of
     * the JSON.
     */
    private TextView balanceTv;
    private TextView totalTv;
    private TextView panel_0_value_tv;
    private TextView panel_1_value_tv;
    private TextView panel_2_value_tv;
    private TextView panel_0_text_tv;
    private TextView panel_1_text_tv;
    private TextView panel_2_text_tv;
    private TextView today_payment_nums_lab;
    private TextView today_estimate_lab;
    private TextView yesterday_payment_nums_lab;
    private TextView yesterday_estimate_lab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.earnings_detail).setOnClickListener(this);
        findViewById(R.id.income_detail).setOnClickListener(this);
        findViewById(R.id.mine_withdraw).setOnClickListener(this);

        findViewById(R.id.will_income_box).setOnClickListener(this);

        balanceTv = findViewById(R.id.balanceTv);
        totalTv = findViewById(R.id.totalTv);
        panel_0_value_tv = findViewById(R.id.panel_0_value);
        panel_1_value_tv = findViewById(R.id.panel_1_value);
        panel_2_value_tv = findViewById(R.id.panel_2_value);
        panel_0_text_tv = findViewById(R.id.panel_0_text);
        panel_1_text_tv = findViewById(R.id.panel_1_text);
        panel_2_text_tv = findViewById(R.id.panel_2_text);
        today_payment_nums_lab = findViewById(R.id.today_payment_nums_lab);
        today_estimate_lab = findViewById(R.id.today_estimate_lab);
        yesterday_payment_nums_lab = findViewById(R.id.yesterday_payment_nums_lab);
        yesterday_estimate_lab = findViewById(R.id.yesterday_estimate_lab);


        // The notice view's visibility is changed only when notice2 is non-empty; otherwise it
        // stays as the layout set it.
        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        String notice = preferences.getString("notice2", "");
        if (!TextUtils.isEmpty(notice)) {
            TextView tv = findViewById(R.id.notice_tv);
            tv.setText(notice);
            tv.setVisibility(View.VISIBLE);
        }

        // Cached values are shown first so the screen has figures before the request returns; a
        // missing key gives 0.
        SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
        int balance = sp.getInt("balance", 0);
        balanceTv.setText("¥ " + Utils.convertMax2Point(balance));

        int total = sp.getInt("total", 0);
        totalTv.setText("累计收益：¥ " + Utils.convertMax2Point(total));

        ContentValues params = new ContentValues();
        apiAsyncTask = new ApiAsyncTask();
        // No request parameters are sent. The callback rewrites both the cache and the labels, so
        // the next visit starts from the latest successful response.
        apiAsyncTask.execute(NetUtils.API_PROFIT, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String msg, JSONObject json) {
                // Any other state leaves the cached figures and the panel texts as they were, with
                // no message to the user.
                if (state == 200) {
                    // optInt and optString give 0 and an empty string for absent keys. A partial
                    // response therefore writes 0 into the cache and blanks the matching labels.
                    int balance = json.optInt("balance");
                    int total = json.optInt("total");
                    SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("balance", balance);
                    editor.putInt("total", total);
                    editor.apply();
                    balanceTv.setText("¥ " + Utils.convertMax2Point(balance));
                    totalTv.setText("累计收益：¥ " + Utils.convertMax2Point(total));

                    panel_0_text_tv.setText(json.optString("panel_0_text"));
                    panel_1_text_tv.setText(json.optString("panel_1_text"));
                    panel_2_text_tv.setText(json.optString("panel_2_text"));
                    panel_0_value_tv.setText(json.optString("panel_0_value"));
                    panel_1_value_tv.setText(json.optString("panel_1_value"));
                    panel_2_value_tv.setText(json.optString("panel_2_value"));

                    String today_payment_nums = json.optString("today_payment_nums");
                    today_payment_nums_lab.setText(today_payment_nums);
                    String today_estimate = json.optString("today_estimate");
                    // today_estimate reaches convertMax2Point as the raw string from the response,
                    // while balance and total are read as ints.
                    today_estimate_lab.setText("¥ " + Utils.convertMax2Point(today_estimate));

                    String yesterday_payment_nums = json.optString("yesterday_payment_nums");
                    yesterday_payment_nums_lab.setText(yesterday_payment_nums);
                    String yesterday_estimate = json.optString("yesterday_estimate");
                    yesterday_estimate_lab.setText("¥ " + Utils.convertMax2Point(yesterday_estimate));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
                break;
            }
            case R.id.help_btn: { // 规则说明
                SharedPreferences pre = getSharedPreferences("config", MODE_PRIVATE);
                Intent intent = new Intent(EarningsActivity.this, WebActivity.class);
                intent.putExtra("title", "规则说明");
                // A missing explain_url sends an empty url extra to WebActivity.
                intent.putExtra("url", pre.getString("explain_url", ""));
                startActivity(intent);
                break;
            }
            case R.id.income_detail: {// 收益明细
                Intent intent = new Intent(this, IncomeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.earnings_detail: {
                Intent intent = new Intent(this, OrdersActivity.class);
                // OrdersActivity receives type 2 here and -2 from the will_income_box click, and
                // that value is the only difference between the two launches.
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            }
            case R.id.mine_withdraw: {// 提现
                // Without an access token the user is sent to Reg2Activity, and the preference
                // checks below are skipped.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    Intent intent = new Intent(this, Reg2Activity.class);
                    startActivity(intent);
                    return;
                }
                SharedPreferences pre = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                String mobile = pre.getString("mobile", "");
                String alipay = pre.getString("alipay", "");
                String id_number = pre.getString("id_number", "");
                int need_id = pre.getInt("need_id", 0);
                String withdraw_url = pre.getString("withdraw_url", "");
                // An empty mobile comes first: Utils.openShanYanBind is called and no withdrawal
                // screen opens. With a mobile set, a non-empty withdraw_url opens in WebActivity
                // and returns, and only an empty one falls through to WithdrawalActivity.
                if (TextUtils.isEmpty(mobile)) {
                    Utils.openShanYanBind(EarningsActivity.this);
                } else {
                    if (!TextUtils.isEmpty(withdraw_url)) {
                        Intent intent = new Intent(this, WebActivity.class);
                        intent.putExtra("title", "用户提现");
                        intent.putExtra("url", withdraw_url);
                        startActivity(intent);
                        return;
                    }
                    Intent intent = new Intent(EarningsActivity.this, WithdrawalActivity.class);
                    startActivity(intent);
                }
                break;
            }
            // 即将到账
            case R.id.will_income_box: {
                Intent intent = new Intent(this, OrdersActivity.class);
                intent.putExtra("type", -2);
                startActivity(intent);
                break;
            }
        }
    }
}
