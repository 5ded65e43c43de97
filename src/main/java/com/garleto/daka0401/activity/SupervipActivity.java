/*
 * Offers three VIP plans whose prices come from the "config" preferences. Tapping a plan without a
 * token opens Reg2Activity; with a token it asks API_ALI_URL for a signed order string.
 * PayTask.payV2 then runs on a worker thread, and its result map is posted back through mHandler.
 * The handler reloads user info from API_INFO whatever the payment outcome, and the screen closes
 * only when that refresh returns 200.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.PayResult;

import java.util.Map;

import org.json.JSONObject;

public class SupervipActivity extends BaseActivity implements View.OnClickListener {


    /**
     * The message.what value that marks a pay result, so handleMessage can tell it from other
     * messages.
     */
    private static final int SDK_PAY_FLAG = 1;


    /**
     * Bound to the looper of the thread that builds the activity, so the pay result reaches the UI
     * thread even though payV2 runs on its own thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                      */
                    payResult.getResult();
                    // The result status is read but not acted on; success, cancel and failure all
                    // lead to the same user-info refresh below.
                    payResult.getResultStatus();
                    // 不论同步返回的支付结果如何，都从服务端刷新用户信息
                    if (!TextUtils.isEmpty(NetUtils.accesstoken())) {
                        ContentValues contentValues = new ContentValues();
                        apiAsyncTask = new ApiAsyncTask();
                        // Sent with no parameters of its own.
                        apiAsyncTask.execute(NetUtils.API_INFO, contentValues, new ApiAsyncTask.OnApiListener() {
                            @Override
                            public void completionHandler(int code, String message, JSONObject data) {
                                // Only a 200 stores the fresh user info and closes the screen; any
                                // other code leaves the activity open with no message.
                                if (code == 200) {
                                    NetUtils.storeUserInfo(data);
                                    finish();
                                }

                            }
                        });
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super2vip);
        findViewById(R.id.dismiss).setOnClickListener(this);
        // The plan prices are read from the "config" preferences file.
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        oneTv = (TextView) findViewById(R.id.one);
        // Falls back to empty text when the config has no price saved.
        oneTv.setText(config.getString("vip_one_year", ""));
        // Each tag ("1", "2", "3") is sent as the "tag" parameter to pick the plan on the server;
        // changing a tag changes which plan is ordered.
        oneTv.setTag("1");
        oneTv.setOnClickListener(this);
        twoTv = (TextView) findViewById(R.id.two);
        twoTv.setText(config.getString("vip_two_year", ""));
        twoTv.setTag("2");
        twoTv.setOnClickListener(this);
        threeTv = (TextView) findViewById(R.id.three);
        threeTv.setText(config.getString("vip_three_year", ""));
        threeTv.setTag("3");
        threeTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dismiss:
                finish();
                break;
            case R.id.one:
            case R.id.two:
            case R.id.three:
                // Turns the tag into a String; a missing tag would become "null".
                String tag = v.getTag() + "";
                // Without a token no order is requested; the user goes to registration instead.
                if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                    startActivity(new Intent(this, Reg2Activity.class));
                    return;
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("tag", tag);
                apiAsyncTask = new ApiAsyncTask();
                apiAsyncTask.execute(NetUtils.API_ALI_URL, contentValues, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, String message, JSONObject data) {
                        if (code == 200) {
                            //获取带签名的支付宝订单字符串
                            final String orderInfo = data.optString("order_info");
                            // An empty order_info means nothing to pay, so payment is not started.
                            if (TextUtils.isEmpty(orderInfo)) {
                                MyToast.Toast("未知错误");
                                return;
                            }
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    // 构造支付客户端对象
                                    PayTask alipay = new PayTask(SupervipActivity.this);
                                    // 调用支付接口
                                    Map<String, String> result = alipay.payV2(orderInfo, true);
                                    // The result map rides in msg.obj and is cast back to
                                    // Map<String, String> in handleMessage.
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    // sendMessage hands the result to mHandler, so PayResult and
                                    // the follow-up request run on the UI thread, not the pay
                                    // thread.
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // payV2 blocks until the pay flow ends, so it runs off the main
                            // thread.
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        } else {
                            // For a request that failed before any reply, this is the user-facing
                            // message from ApiAsyncTask with code -1.
                            MyToast.Toast(message);
                        }
                    }
                });
                break;
        }


    }


    /**
     * Assigned in onCreate; each view's tag carries the plan number sent with the order.
     */
    protected TextView oneTv;
    protected TextView twoTv;
    protected TextView threeTv;
}
