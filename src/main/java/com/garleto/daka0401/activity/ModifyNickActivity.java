/*
 * Lets the user change their nickname. onCreate pre-fills the field from the "user" preferences.
 * confirm posts a non-empty value and, on success, writes the server's returned nickname back to
 * those preferences and closes.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity implements View.OnClickListener {

    protected EditText nickEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifynick);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        // An empty string is shown when no nickname has been stored.
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);

        String nick = sharedPreferences.getString("nickname", "");

        nickEt = findViewById(R.id.nickEt);
        nickEt.setText(nick);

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
        // Only empty input is refused; input of only spaces passes and is sent.
        if (nickEt.getText().length() == 0) {
            MyToast.Toast("请输入昵称");
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("nickname", nickEt.getText().toString());

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_MODIFY_NICK, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                if (code == 200) {
                    SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The stored value comes from the response, not the text field; optString
                    // gives an empty string when the response has no nickname key, and that empty
                    // string is then saved.
                    editor.putString("nickname", data.optString("nickname"));
                    // apply writes in the background, but the in-memory preferences update at
                    // once, so a screen that reads them after finish sees the new name.
                    editor.apply();

                    MyToast.Toast("修改成功");
                    finish();
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }
}
