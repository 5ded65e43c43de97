/*
 * Lets the user type a redemption code and submit it to the server. Back closes the screen. On
 * success the server's message, or a default text, is shown and the screen closes; on failure the
 * message is shown and the screen stays open for another try.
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

public class DuihuanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Input whose text is sent as the code parameter.
     */
    protected EditText	nickEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duihuan);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        nickEt = findViewById(R.id.nickEt);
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
        // Only empty input is rejected; whitespace-only text is still sent.
        if (nickEt.getText().length() == 0) {
            MyToast.Toast("请输入兑换码");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("code", nickEt.getText().toString());
        // apiAsyncTask is not declared here, so it is inherited from BaseActivity.
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_DUIHUAN, values, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int returncode, String msg, JSONObject json) {
                if (returncode == 200) {
                    // Uses the msg field from the reply JSON, with a fixed fallback when that
                    // field is absent.
                    MyToast.Toast(json.optString("msg", "兑换成功"));
                    finish();
                } else {
                    MyToast.Toast(msg);
                }
            }

        });
    }

}
