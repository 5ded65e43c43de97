/*
 * Lets the user delete their account after a confirmation dialog. Only the confirming button in
 * the dialog calls delAccount. That method posts the request, and on success clears the stored
 * user data and the access token, then closes the screen.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class DelActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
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

    protected void delAccount() {
        // The request carries no parameters.
        final ContentValues values = new ContentValues();
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_DELACCOUNT, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject jsonObject) {
                if (code == 200) {
                    // The whole "user" preferences file is cleared, not just selected keys. This
                    // happens only after the server reports success.
                    MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
                    NetUtils.accesstoken2null();
                    finish();
                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }

    protected void confirm() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("注销确认")
                .setMessage("您将失去所有收益，无法再次注册，确定吗？");

        // The confirming label sits on the negative button, and that button is the one that starts
        // the deletion.
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delAccount();
                dialog.cancel();
            }
        });

        // The cancel label sits on the positive button, which only closes the dialog.
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setNeutralButtonGone(true);

        CustomDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
