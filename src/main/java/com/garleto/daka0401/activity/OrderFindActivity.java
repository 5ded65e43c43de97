/*
 * Submits an order number as the order-find request. Only the length is checked locally, the
 * server decides the rest, and success closes the screen.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class OrderFindActivity extends BaseActivity implements View.OnClickListener {

    protected EditText orderEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderfind);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        orderEt = findViewById(R.id.orderEt);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.confirm:
                confirm();
                break;
        }
    }

    protected void confirm() {
        // Any input under 10 characters is refused: 9 characters shows the toast and sends
        // nothing, while 10 or more is sent as typed with no upper limit.
        if (orderEt.getText().length() < 10) {
            MyToast.Toast("请输入正确的订单号");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("order", orderEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_ORDER_FIND, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                // Any code other than 200 keeps the screen open with the server's message, so the
                // user can correct the number and resubmit.
                if (code == 200) {
                    MyToast.Toast("订单找回成功");
                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
