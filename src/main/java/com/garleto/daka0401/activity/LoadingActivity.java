/*
 * Runs at launch: it shows a splash image, asks for consent to the agreements if it was not given
 * yet, then fetches the app config. The config reply is copied into MyApp fields and the "common"
 * preferences. Then either an update dialog is shown, or MainActivity is started and this screen
 * closes. A failed config request shows a dialog that either runs init again or closes the screen.
 * The flags jump2main and retry are set by dialog buttons just before cancel(), and the dialogs'
 * cancel listeners read them to decide what happens next.
 */
package com.garleto.daka0401.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    /**
     * Both flags are written by dialog buttons and read only in the cancel listeners, which is
     * where the next step is chosen.
     */
    protected boolean jump2main = false, retry = false;
    protected TextView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ImageView loading = findViewById(R.id.loading);
        // Screens taller than 1.8 times their width get the alternative splash. For example, 2340
        // by 1080 gives about 2.17 and uses loading4, while 1920 by 1080 gives about 1.78 and
        // keeps the layout's image.
        if (MyApp.height * 1.0 / MyApp.width > 1.8) {
            loading.setImageResource(R.mipmap.loading4);
        }
        TbkLog.e("LoadingActivityonCreate", "MyApp.width:" + MyApp.width + "MyApp.height:" + MyApp.height);
        // Without consent, only the agreement panel is set up; the config request waits for the
        // agree button.
        if (!MyApp.agreement()) {
            openAgreement();
        } else {
            init();
        }
    }

    protected void openAgreement() {
        findViewById(R.id.agreement).setVisibility(View.VISIBLE);
        content = findViewById(R.id.content);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The span offsets below index into this first chunk. The two tabs, 15 characters of
        // lead-in and the line break put the first bracketed title at 20 to 28, and the next three
        // titles sit at 31 to 39, 42 to 58 and 61 to 74. They must be recounted if this wording
        // changes.
        ssb.append("\t\t请仔细阅读、充分理解下列协议：\n\t\t《用户服务协议》\n\t\t《信息隐私协议》\n\t\t《第三方SDK目录及其隐私策略》\n\t\t《系统权限调用和使用清单》\n\t\t基于APP服务需要，我们会申请以下权限：");
        // Only the permission list is bold, and the flag keeps the bold from spreading to text
        // appended later.
        ssb.append("位置信息（用于附近生活服务）、剪切板读取（用于定向推送商品）、存储读写（用于分享图片素材的保存）", new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("等，您可以在系统设置和软件设置里管理这些权限。\n\t\t如您已阅读并同意这些协议，请点击“同意”继续使用。");
        // A span object set a second time moves rather than copies, so a fresh color span is made
        // for every title.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#E8541E"));
        // Each agreement title in the text opens its page when tapped
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(Utils.TK_URL_UA);
            }
        };
        // The first title opens the user agreement page.
        ssb.setSpan(clickSpan, 20, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(colorSpan, 20, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorSpan = new ForegroundColorSpan(Color.parseColor("#E8541E"));
        clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(Utils.privacyUrl());
            }
        };
        // The second title opens the privacy page.
        ssb.setSpan(clickSpan, 31, 39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(colorSpan, 31, 39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorSpan = new ForegroundColorSpan(Color.parseColor("#E8541E"));
        clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(Utils.HTML_HOST + "privacy/sys_permission.html");
            }
        };
        // The fourth title opens the system permission list.
        ssb.setSpan(clickSpan, 61, 74, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(colorSpan, 61, 74, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        colorSpan = new ForegroundColorSpan(Color.parseColor("#E8541E"));
        clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openBrowser(Utils.HTML_HOST + "privacy/sdk.html");
            }
        };
        // The third title opens the SDK list; the ranges do not overlap, so the order of these
        // calls does not matter.
        ssb.setSpan(clickSpan, 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(colorSpan, 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Needed for the clickable spans to receive taps
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(ssb);
        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes the screen without storing anything, so the panel appears again
                // on the next launch.
                finish();
            }
        });
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved to the "common" preferences; apply writes in the background.
                // The SDKs are then initialised before the config request starts.
                SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("common", MODE_PRIVATE).edit();
                editor.putBoolean("agreement", true);
                editor.apply();
                ((MyApp) getApplication()).sdkInit();
                init();
            }
        });
    }

    protected void showUpdateDialog() {
        // Level, link and description are read from the "config" preferences, not from the reply
        // handled in init.
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        final int level = config.getInt("level", 0);
        final String link = config.getString("link", ""), desc = config.getString("desc", "");

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("版本更新").setMessage(desc);

        builder.setNegativeButton("立即更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // At level 2 the button opens the link but leaves the dialog up, so the
                        // app cannot be entered. At any other level, opening the link also moves
                        // on to the main screen.
                        openBrowser(link);
                        if (level != 2) {
                            jump2main = true;
                            dialog.cancel();
                        }
                    }
                });
        // Level 2 is a forced update that cannot be postponed
        if (level != 2) {
            builder.setPositiveButton("以后再说",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jump2main = true;
                            dialog.cancel();
                        }
                    });
        }
        builder.setMessageGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        builder.setNeutralButtonGone(true);

        CustomDialog dialog = builder.create();
        // The dialog moves on only when a button has set jump2main; a cancel with the flag still
        // false leaves the user on this screen.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (jump2main) {
                    jump2main();
                }
            }
        });
        dialog.show();
    }

    protected void retry() {
        // Reset each time the dialog opens, so any dismissal other than the retry button closes
        // the screen.
        retry = false;
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("初始化失败").setMessage("请先检查网络状况，然后点击重试。");

        builder.setNegativeButton("重试",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        retry = true;
                        dialog.cancel();
                    }
                });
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
                if (retry) {
                    // Retrying runs the whole config request again, which may show this dialog
                    // again.
                    init();
                } else {
                    finish();
                }
            }
        });
        dialog.show();
    }

    protected void init() {
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_CONFIG, null, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject object) {
                if (code == 200) {
                    // The window fields are overwritten only when the reply has a non-empty
                    // window_Title; otherwise the values already in MyApp stay.
                    String title = object.optString("window_Title");
                    if (!TextUtils.isEmpty(title)) {
                        MyApp.window_Title = title;
                        MyApp.window_SubTitle = object.optString("window_SubTitle");
                        MyApp.window_Message = object.optString("window_Message");

                        MyApp.window_Rbutton = object.optString("window_Rbutton");
                        MyApp.window_Ropen = object.optString("window_Ropen");
                        MyApp.window_Rlink = object.optString("window_Rlink");
                        MyApp.window_RNlink = object.optString("window_RNlink");

                        MyApp.window_Lbutton = object.optString("window_Lbutton");
                        MyApp.window_Lopen = object.optString("window_Lopen");
                        MyApp.window_Llink = object.optString("window_Llink");
                        MyApp.window_LNlink = object.optString("window_LNlink");
                    }
                    NetUtils.storeConfig(object);
                    // Defaults to 1 when the reply lacks the field.
                    int review_status = object.optInt("review_status", 1);
                    SharedPreferences common = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
                    // Read before editing, to know whether an ad timestamp already exists.
                    long last_ad_at = common.getLong("last_ad_at", 0);
                    SharedPreferences.Editor editor = common.edit();
                    JSONArray onlinesellers = object.optJSONArray("onlinesellers");
                    if (onlinesellers != null) {
                        editor.putString("onlinesellers", onlinesellers.toString());
                    }
                    editor.putInt("review_status", review_status);
                    String tt_code_id = object.optString("tt_code_id");
                    // A missing id is stored as empty so that an id saved by an earlier launch
                    // does not linger.
                    if (!TextUtils.isEmpty(tt_code_id)) {
                        editor.putString("tt_code_id", tt_code_id);
                    } else {
                        editor.putString("tt_code_id", "");
                    }
                    String qq_code_id = object.optString("qq_code_id");
                    if (!TextUtils.isEmpty(qq_code_id)) {
                        editor.putString("qq_code_id", qq_code_id);
                    } else {
                        editor.putString("qq_code_id", "");
                    }
                    // Defaults of 50 and 60 are stored when the reply lacks these fields.
                    editor.putInt("tt_percent", object.optInt("tt_percent", 50));
                    editor.putInt("ad_interval", object.optInt("ad_interval", 60));
                    // Written only when no timestamp is stored yet (0 or less), so later launches
                    // keep the first value.
                    if (last_ad_at <= 0) {
                        editor.putLong("last_ad_at", System.currentTimeMillis());
                    }
                    editor.apply();
                    JSONObject update = object.optJSONObject("update");
                    // A reply with no update object counts as level 0; any positive level shows
                    // the update dialog.
                    int level = update == null ? 0 : update.optInt("level");
                    TbkLog.e("tbk0401", "tbk0401,tag2," + level);
                    if (level > 0) {
                        showUpdateDialog();
                    } else {
                        jump2main();
                    }
                } else {
                    retry();
                }
            }
        });
    }

    protected void jump2main() {
        toMainActivity();
    }

    protected void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    /**
     * Opens the given address in a browser chosen by the user.
     *
     * @param url address to open
     */
    protected void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The chooser lets the user pick a browser, and the new-task flag starts the browser in
        // its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        startActivity(Intent.createChooser(intent, "选择浏览器"));
    }

}
