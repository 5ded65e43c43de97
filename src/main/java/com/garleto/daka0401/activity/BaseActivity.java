/*
 * An abstract base activity that shared screens extend, whose main job is a clipboard check on
 * every resume. autoSearch reads the clipboard and sends text that is not plain letters and digits
 * to the check-word API. A reply with a window title opens a server-defined dialog; any other
 * reply opens the local search menu. When there is nothing to check, firstnotice shows one pending
 * dialog whose text and links are held in MyApp. The class also closes itself on an in-app logout
 * broadcast, reports analytics once the agreement is accepted, offers prompts to open the WEIXIN
 * app, and saves an image from request_imagefile_url to the gallery.
 */
package com.garleto.daka0401.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.CustomPermissionsDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.StartupAlert;
import com.garleto.daka0401.utils.StartupWordAlert;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Extends the push SDK's popup activity, so push notification opens reach onSysNoticeOpened.
 */
public abstract class BaseActivity extends AndroidPopupActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    protected ExitAppReceiver exitReceiver;
    /**
     * Holds the most recent check-word request; each checkword call replaces it.
     */
    protected ApiAsyncTask apiAsyncTask;
    /**
     * The dialog field is shared by qa2wx, qa3wx, localsearch, firstnotice and checkword, and each
     * of them dismisses a showing dialog before replacing it, so at most one of these is on
     * screen. permissionDialog is a separate field, so the clipboard prompt does not close that
     * dialog.
     */
    protected Dialog dialog,permissionDialog;

    public final int requestCode_imagefile = 10555;
    public final int requestCode_location = 10666;
    /**
     * save_imagefile_task reads this URL and does nothing while it is empty, so it must be set
     * before that call.
     */
    public String request_imagefile_url = "";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The receiver is registered with LocalBroadcastManager on the application context, so
        // only in-app broadcasts carrying MyApp.APP_LOGOUT reach it.
        super.onCreate(savedInstanceState);

        // 创建广播接收器
        exitReceiver = new ExitAppReceiver();
        // 创建接收广播的过滤器
        IntentFilter filter = new IntentFilter();
        // 只接收退出登录的广播
        filter.addAction(MyApp.APP_LOGOUT);

        // 使用LocalBroadcastManager动态注册广播接收器
        LocalBroadcastManager.getInstance(MyApp.context()).registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics are skipped on the loading and guide screens and until MyApp.agreement() is
        // true; onPause applies the same test, so every tracked onResume has a matching onPause.
        if (!(this instanceof LoadingActivity) && !(this instanceof GuideActivity)){
            if (MyApp.agreement())
                com.umeng.analytics.MobclickAgent.onResume(this);
        }
        // Runs on every resume, so returning from another app where text was copied triggers the
        // clipboard check.
        autoSearch();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the condition in onResume so analytics pause calls match resume calls.
        if (!(this instanceof LoadingActivity) && !(this instanceof GuideActivity)){
            if (MyApp.agreement())
                com.umeng.analytics.MobclickAgent.onPause(this);
        }
    }

    /**
     * If the WEIXIN app is not installed, only the title is shown as a toast. Otherwise a dialog
     * opens in which the positive button "不必" just closes it and the negative button "前往" launches
     * that app.
     */
    protected void qa2wx(final String title){
        UMShareAPI umShareAPI = UMShareAPI.get(MyApp.context());
        if (!umShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            MyToast.customToast(title);
        } else {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage("是否前往微信进行分享？");
            builder.setPositiveButton("不必", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("前往", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Only the component is taken from the package's launch intent; a new
                    // MAIN/LAUNCHER intent with FLAG_ACTIVITY_NEW_TASK is built around it to open
                    // the app's start screen.
                    Intent intent = BaseActivity.this.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    Intent intent1 = new Intent(Intent.ACTION_MAIN);
                    intent1.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setComponent(intent.getComponent());
                    BaseActivity.this.startActivity(intent1);
                    dialog.cancel();
                }
            });
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same flow as qa2wx; only the dialog message differs, asking about consulting rather than
     * sharing.
     */
    protected void qa3wx(final String title){
        UMShareAPI umShareAPI = UMShareAPI.get(MyApp.context());
        if (!umShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            MyToast.customToast(title);
        } else {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage("是否前往微信进行咨询？");
            builder.setPositiveButton("不必", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("前往", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    Intent intent = BaseActivity.this.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    Intent intent1 = new Intent(Intent.ACTION_MAIN);
                    intent1.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.setComponent(intent.getComponent());
                    BaseActivity.this.startActivity(intent1);
                    dialog.cancel();
                }
            });
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
        // Only logs the opened push notification's title, content and extras; no navigation
        // happens here.
        TbkLog.d("OnMiPushSysNoticeOpened", "title: " + title + ", content: " + content + ", extMap: " + extMap);
    }


    /**
     * Returns true only when the text is non-empty, the agreement has been accepted and the
     * clipboard service exists; every other case returns false and leaves the clipboard untouched.
     */
    protected boolean copyText(String text){
        if (!TextUtils.isEmpty(text) && MyApp.agreement()){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null){
                return false;
            }

            // The text is stored as the last word before it is written, so the autoSearch on the
            // next resume finds it equal and does not send the app's own copy to the server.
            MyApp.setLastWord(text);
            ClipData bandingClip = ClipData.newPlainText("复制文本", text);
            clipboard.setPrimaryClip(bandingClip);
            return true;
        }else{
            return false;
        }
    }

    public void autoSearch(){
        //如果是启动页或引导页，直接跳过
        if (this instanceof LoadingActivity || this instanceof GuideActivity) {
            return;
        }
        if (!MyApp.agreement()){
            return;
        }

        // On this channel, clipboard reading needs the user's consent. With no stored "clipboard"
        // key, the user is asked and the check stops here. A stored false stops silently, and only
        // a stored true goes on to read the clipboard.
        if ("vivo".equals(MyApp.CHANNEL)){
            SharedPreferences mSharedPreferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
            if (!mSharedPreferences.contains("clipboard")){
                requestClipboardPermission();
                return;
            }else if (!mSharedPreferences.getBoolean("clipboard", false)){
                return;
            }
        }

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Every path that finds no usable text falls back to firstnotice, so a pending MyApp
        // dialog gets its turn on a resume that has no clipboard work.
        if (cm == null || !cm.hasPrimaryClip()) {
            firstnotice();
            return;
        }
        ClipData clip = cm.getPrimaryClip();
        if ((clip == null) || (clip.getItemCount() <= 0)) {
            firstnotice();
            return;
        }
        // Only the first clip item is examined; its text is trimmed before all further tests.
        ClipData.Item cditem = clip.getItemAt(0);
        if ((cditem != null) && (cditem.getText() != null)) {
            String cmpstr = cditem.getText().toString().trim();
            if (!TextUtils.isEmpty(cmpstr)) {
                //过滤掉单纯的数字和字母及其组合，如：ID，单号等
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\s\\-]+$");
                if (!pattern.matcher(cmpstr).matches()) {
                    String lastword = MyApp.getLastWord();
                    // Equal text is what copyText last put there, so it is not checked again.
                    if (TextUtils.isEmpty(lastword) || !lastword.equals(cmpstr)) {
                        // checkword clears the clipboard, so the same text is not submitted again
                        // on the next resume.
                        checkword(cmpstr);
                    }else {
                        firstnotice();
                    }
                }else {
                    firstnotice();
                }
            }else {
                firstnotice();
            }
        }else{
            firstnotice();
        }
    }

    protected void requestClipboardPermission(){

        // Stamps are in seconds, so 6000 is 100 minutes. With a stored 1,000,000 and a current
        // time of 1,005,000, the gap is 5000, below 6000, and the prompt is skipped. On first use
        // the stored default is 0, so the prompt always shows.
        SharedPreferences mSharedPreferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        //距上次弹出不足6000秒时不再弹出
        long clipboard_at = mSharedPreferences.getLong("clipboard_at",0L);
        long now_at = System.currentTimeMillis() / 1000;
        if (now_at - clipboard_at < 6000) {
            return;
        }

        // The stamp is written before the dialog shows, so a declined or dismissed prompt also
        // starts the 100-minute quiet period.
        mSharedPreferences.edit().putLong("clipboard_at",System.currentTimeMillis() / 1000).apply();

        CustomPermissionsDialog.Builder builder = new CustomPermissionsDialog.Builder(this);
        builder.setTitle("开启剪切板权限")
                .setMessage("是否同意开启剪切板读取权限？\n\n开启权限后，" +
                        "可自动识别复制的内容，为您提供智能搜索商品优惠的功能，可在设置中关闭权限。");
        // "开启" stores true and then reruns autoSearch, which now passes the channel gate and reads
        // the clipboard straight away.
        builder.setNegativeButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                SharedPreferences mSharedPreferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
                mSharedPreferences.edit().putBoolean("clipboard",true).commit();
                autoSearch();
                dialog.cancel();
            }
        });
        // Declining stores nothing, so the "clipboard" key stays absent and a later autoSearch
        // asks again once the quiet period has passed.
        builder.setPositiveButton("暂不开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        permissionDialog = builder.create();
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        permissionDialog.show();
    }

    /**
     * Does nothing for empty text. Each platform button opens TbSearchListActivity with the
     * keyword and an isPdd code: Tb button 0, Pdd 1, Jd 2, Wph 3 and Dy 7.
     */
    protected void localsearch(final String text){

        //显示搜索菜单
        if (!TextUtils.isEmpty(text)){
            StartupWordAlert.Builder builder = new StartupWordAlert.Builder(this);
            builder.setMessage(text)
                    .setTbButtonOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                            intent.putExtra("isPdd", 0);
                            intent.putExtra("keyword", text);
                            BaseActivity.this.startActivity(intent);
                        }
                    })
                    .setJdButtonOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                            intent.putExtra("isPdd", 2);
                            intent.putExtra("keyword", text);
                            BaseActivity.this.startActivity(intent);
                        }
                    })
                    .setPddButtonOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                            intent.putExtra("isPdd", 1);
                            intent.putExtra("keyword", text);
                            BaseActivity.this.startActivity(intent);
                        }
                    })
                    .setWphButtonOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                            intent.putExtra("isPdd", 3);
                            intent.putExtra("keyword", text);
                            BaseActivity.this.startActivity(intent);
                        }
                    }).setDyButtonOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, TbSearchListActivity.class);
                            intent.putExtra("isPdd", 7);
                            intent.putExtra("keyword", text);
                            BaseActivity.this.startActivity(intent);
                        }
                    });

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            // Cancelling the menu empties the clipboard, provided the activity is still alive, so
            // the same text is not offered again on the next resume.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!(isDestroyed() || isFinishing())) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            ClipData cd = ClipData.newPlainText("text", "");
                            cm.setPrimaryClip(cd);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    protected void firstnotice(){

        // MyApp.window_Title acts as the "pending" flag; the dialog is built only when it is
        // non-empty.
        if (!TextUtils.isEmpty(MyApp.window_Title)) {

            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(MyApp.window_Title)
                    .setMessage(MyApp.window_Message);

            if (!TextUtils.isEmpty(MyApp.window_SubTitle)){
                builder.setSubTitle(MyApp.window_SubTitle);
            }

            // The positive button shows window_Lbutton and jumps using the L link fields; the
            // negative button below uses the R fields. Each tap closes the dialog after the jump.
            builder.setPositiveButton(MyApp.window_Lbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JumpUtils.jump2(BaseActivity.this, MyApp.window_Llink, MyApp.window_Lopen, MyApp.window_LNlink);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(MyApp.window_Rbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JumpUtils.jump2(BaseActivity.this, MyApp.window_Rlink, MyApp.window_Ropen, MyApp.window_RNlink);
                    dialog.cancel();
                }
            });

            builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();

            // Clearing the title after show makes this dialog appear once, until window_Title is
            // set again.
            MyApp.window_Title = null;
        }
    }

    //查关键字
    protected void checkword(final String word){
        // The last word and the clipboard are cleared before the request is sent, so a resume
        // during or after the request does not submit the same text twice.
        MyApp.delLastWord();
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData cd = ClipData.newPlainText("text", "");
            cm.setPrimaryClip(cd);
        }

        apiAsyncTask = new ApiAsyncTask();
        ContentValues vars = new ContentValues();
        vars.put("word", word);
        // The word goes to NetUtils.API_CHECKWORD as the "word" field; the reply is handled in
        // completionHandler.
        apiAsyncTask.execute(NetUtils.API_CHECKWORD, vars, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int statusCode, String responseMsg, JSONObject responseJSON) {
                // Replies that arrive after the activity is finishing or destroyed are dropped, so
                // no dialog is attached to a dead window.
                if (!(isDestroyed() || isFinishing())) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        // A non-empty window_Title in a 200 reply selects the server-defined
                        // dialog. An empty title, or any other status such as 500, shows the local
                        // search menu for the same word instead.
                        String window_Title = responseJSON.optString("window_Title");

                        if (!TextUtils.isEmpty(window_Title)) {
                            // optString returns an empty string for missing keys, so absent fields
                            // give empty buttons or links rather than errors.
                            String window_SubTitle = responseJSON.optString("window_SubTitle");
                            String window_Message = responseJSON.optString("window_Message");

                            String window_Rbutton = responseJSON.optString("window_Rbutton");
                            String window_Ropen = responseJSON.optString("window_Ropen");
                            String window_Rlink = responseJSON.optString("window_Rlink");
                            String window_RNlink = responseJSON.optString("window_RNlink");

                            String window_Lbutton = responseJSON.optString("window_Lbutton");
                            String window_Lopen = responseJSON.optString("window_Lopen");
                            String window_Llink = responseJSON.optString("window_Llink");
                            String window_LNlink = responseJSON.optString("window_LNlink");

                            StartupAlert.Builder builder = new StartupAlert.Builder(BaseActivity.this);
                            builder.setTitle(window_Title)
                                    .setMessage(window_Message);

                            if (!TextUtils.isEmpty(window_SubTitle)){
                                builder.setSubTitle(window_SubTitle);
                            }

                            // As in firstnotice, the positive button takes the L fields and the
                            // negative button takes the R fields; these values come from this
                            // reply, not from MyApp.
                            builder.setPositiveButton(window_Lbutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JumpUtils.jump2(BaseActivity.this, window_Llink, window_Lopen, window_LNlink);
                                    dialog.cancel();
                                }
                            });
                            builder.setNegativeButton(window_Rbutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JumpUtils.jump2(BaseActivity.this, window_Rlink, window_Ropen, window_RNlink);
                                    dialog.cancel();
                                }
                            });
                            builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();

                            // Cancelling the server dialog empties the clipboard again, covering
                            // text copied while the request was in flight.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    if (cm != null) {
                                        ClipData cd = ClipData.newPlainText("text", "");
                                        cm.setPrimaryClip(cd);
                                    }
                                }
                            });
                            dialog.show();
                        }else{
                            // The title was empty, so the word goes to the local search menu.
                            localsearch(word);
                        }
                    }else{
                        // The status was not HTTP_OK, so the word goes to the local search menu.
                        localsearch(word);
                    }
                }
            }
        });
    }

    //收到退出登录广播时关闭当前Activity
    private class ExitAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收器
        LocalBroadcastManager.getInstance(MyApp.context()).unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    //保存二维码到相册
    public void save_imagefile_task(){
        if(TextUtils.isEmpty(request_imagefile_url)){
            return;
        }
        MyApp.imageLoader().get(request_imagefile_url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyToast.customToast("保存失败");
            }
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                // Volley's ImageLoader can call onResponse with a null bitmap before the image is
                // loaded, so a null bitmap returns quietly and waits for the later call.
                if (bitmap == null) {
                    return;
                }
                // From API 30 (R) the bitmap goes through Utils.saveImageToGallery. A null Uri
                // counts as failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Uri uri = Utils.saveImageToGallery(bitmap, "QR");
                    if(uri == null){
                        MyToast.customToast("保存失败");
                    }else{
                        MyToast.customToast("保存成功");
                    }
                }else{
                    // The file name comes from the URL's hash code, so the same URL always maps to
                    // the same file; a hash of 42 gives "QR42.png".
                    String pname = "QR" + request_imagefile_url.hashCode() + ".png";
                    TbkLog.e("pname", "pname:" + pname);

                    File savefile = new File(Utils.filePath(), pname);// 要保存的文件名
                    // Only a successful write leads to the media-scan broadcast and the success
                    // toast; a failed write shows "保存失败".
                    boolean done = BitmapUtils.toFile(bitmap, savefile);
                    // 发送广播，通知系统媒体更新（保存完图片刷新相册）
                    if (done) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = null;
                        // Above Android N, the file is exposed as a content Uri through the app's
                        // FileProvider authority; on N and below, a plain file Uri is used.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(BaseActivity.this, "com.garleto.daka0401.fileprovider", savefile);// 给File对象生成一个content类型的Uri
                        } else {
                            uri = Uri.fromFile(savefile);
                        }
                        intent.setData(uri);
                        // The media-scanner broadcast asks the system to index the new file so it
                        // appears in the gallery.
                        sendBroadcast(intent);
                        MyToast.customToast("保存成功");
                    } else {
                        MyToast.customToast("保存失败");
                    }
                }
            }
        });
    }
}
