/*
 * Shows a registration and login entry screen: a logo picked by app name, WEIXIN registration and
 * login buttons, a separate login button, and an agreement checkbox whose text links to the
 * service and privacy agreements in WebActivity. Both WEIXIN buttons go through wxlogin, which
 * first requires the checkbox to be selected. If it isn't, alert shows a consent panel whose
 * confirm button selects the checkbox and clicks the original button again. After WEIXIN
 * authorization the user data is posted to the login API and the returned user info is stored. The
 * screen then opens mobile binding or finishes, and onResume closes it once an access token is
 * stored.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class Reg2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * The checkbox-like agreement text; its selected state is the consent flag that wxlogin checks
     * and that alert's confirm button sets.
     */
    private TextView agreement;
    /**
     * Text view inside the consent panel, looked up again on each alert call.
     */
    protected TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg2);

        // The logo depends on the app name: two are matched by substring, one by exact equality,
        // and anything else gets the default image.
        ImageView app_logo = findViewById(R.id.app_logo);
        String appName = MyApp.getAppName();
        if (appName.contains("花生券客")) {
            app_logo.setImageResource(R.mipmap.reg2bg4);
        } else if (appName.contains("花花返利")) {
            app_logo.setImageResource(R.mipmap.reg2bg3);
        } else if ("淘券日记".equals(appName)) {
            app_logo.setImageResource(R.mipmap.reg2bg2);
        } else {
            app_logo.setImageResource(R.mipmap.reg2bg);
        }

        findViewById(R.id.regBtn).setOnClickListener(this);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        findViewById(R.id.wxloginBtn).setOnClickListener(this);
        findViewById(R.id.dismiss_activity).setOnClickListener(this);
        agreement = findViewById(R.id.agreement);
        agreement.setOnClickListener(this);

        // Span offsets count characters from the leading space: the string is 21 characters long,
        // index 8 is the first bracket of the service agreement title and 13 its closing bracket,
        // so [8, 14) covers that title, while [15, 21) skips the separator at 14 and covers the
        // privacy title through the end.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" 我已阅读并同意《服务协议》、《隐私协议》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this, WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", Utils.TK_URL_UA);
                startActivity(intent);
            }

        }, 8, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 8, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this, WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", Utils.privacyUrl());
                startActivity(intent);
            }

        }, 15, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 15, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the ClickableSpans react to taps; without it the text
        // would only show the color.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(builder);

        // The checkbox starts selected unless review_status() is 2, in which case the user must
        // tick it.
        if (MyApp.review_status() != 2) {
            agreement.setSelected(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TbkLog.e("Reg2Activity", "Reg2Activity:onResume:" + Reg2Activity.this.getClass().toString());

        // Returning from the login or binding flow lands here, so a stored token means the user is
        // signed in and this screen has nothing left to do.
        String token = NetUtils.accesstoken();
        if (!TextUtils.isEmpty(token)) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TbkLog.e("onActivityStopped", "onActivityStopped:onStop:" + Reg2Activity.this.getClass().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both WEIXIN buttons share wxlogin; regType 0 means login and 1 means registration,
            // and the button id is passed so the consent panel can click the same button again.
            case R.id.wxloginBtn: {
                wxlogin(0, v.getId());
                break;
            }
            case R.id.regBtn: {
                wxlogin(1, v.getId());
                break;
            }
            case R.id.loginBtn: {
                Utils.openShanYanLogin(Reg2Activity.this);
                break;
            }
            case R.id.dismiss_activity: {
                finish();
                break;
            }
            // Tapping the agreement text toggles its selected state, which is the consent flag
            // read by wxlogin.
            case R.id.agreement: {
                v.setSelected(!v.isSelected());
                break;
            }
        }
    }

    /**
     * Shows the consent panel with a register or login wording chosen by regType and wires its two
     * buttons; each call replaces the earlier listeners, so the confirm button always reruns the
     * most recent request.
     */
    private void alert(final int regType, final int btnId) {

        findViewById(R.id.agreement2).setVisibility(View.VISIBLE);
        content = findViewById(R.id.content);
        // Both wordings have a two-character leading verb, so the spans line up the same way: the
        // service title occupies indices 12 to 17 and the privacy title 19 to 24, with the joining
        // character at 18, giving [12, 18) and [19, 25).
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (regType == 1) {
            builder.append("注册即表示您已阅读并同意《服务协议》和《隐私协议》。");
        } else {
            builder.append("登录即表示您已阅读并同意《服务协议》和《隐私协议》。");
        }
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this, WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", Utils.TK_URL_UA);
                startActivity(intent);
            }

        }, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Reg2Activity.this, WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", Utils.privacyUrl());
                startActivity(intent);
            }

        }, 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E8541E")), 19, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(builder);

        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.agreement2).setVisibility(View.GONE);
            }
        });
        // Confirming selects the checkbox first, so the performClick call reaches wxlogin with
        // consent set and goes on to authorization instead of showing this panel again.
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.agreement2).setVisibility(View.GONE);
                agreement.setSelected(true);
                findViewById(btnId).performClick();
            }
        });

    }

    /**
     * Runs the WEIXIN authorization for login (regType 0) or registration (regType 1); without
     * consent it defers to alert, and without WEIXIN installed it stops with a toast for login or
     * a dialog for registration.
     */
    public void wxlogin(final int regType, int btnId) {

        if (!agreement.isSelected()) {
            alert(regType, btnId);
            return;
        }

        final UMShareAPI umShareAPI = UMShareAPI.get(MyApp.context());
        if (!umShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            if (regType == 0) {
                MyToast.Toast("需要安装微信");
            } else {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle("无法进行注册").setMessage("用户注册需要进行微信授权，请安装微信后再进行注册");
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
            return;
        }

        // getPlatformInfo returns the authorized WEIXIN profile to onComplete; cancel and error
        // only show a toast, so the user stays on this screen.
        umShareAPI.getPlatformInfo(Reg2Activity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

                TbkLog.e("umShareAPI", "umShareAPI:" + data);

                // The request sends the profile fields under the server's names, for example
                // iconurl becomes avatar, plus regType as type so the server can tell registration
                // from login.
                ContentValues params = new ContentValues();
                params.put("um_uid", data.get("uid"));
                params.put("openid", data.get("openid"));
                params.put("unionid", data.get("unionid"));
                params.put("avatar", data.get("iconurl"));
                params.put("name", data.get("name"));
                params.put("type", regType);
                apiAsyncTask = new ApiAsyncTask();
                apiAsyncTask.execute(NetUtils.API_WXLOGIN, params, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int statusCode, String strMsg, JSONObject resObj) {

                        // On a 200 response the user info is stored before the screen finishes or
                        // opens binding. optInt gives 0 and optString an empty string for missing
                        // keys, so binding opens only when need_bindmobile is exactly 1 and no
                        // mobile came back.
                        if (statusCode == 200) {
                            NetUtils.storeUserInfo(resObj);

                            int need_bindmobile = resObj.optInt("need_bindmobile");
                            String mobile = resObj.optString("mobile");

                            if (need_bindmobile == 1 && TextUtils.isEmpty(mobile)) {
                                Utils.openShanYanBind(Reg2Activity.this);
                            } else {
                                finish();
                            }
                        } else {
                            MyToast.Toast(strMsg);
                        }
                    }
                });
                // Drops the stored WEIXIN authorization right after its profile is read, while the
                // API request is still running; every callback is empty, so the result is ignored.
                UMShareAPI.get(MyApp.context()).deleteOauth(Reg2Activity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                MyToast.Toast("微信授权已取消");
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                MyToast.Toast("微信授权失败");
            }
        });
    }
}
