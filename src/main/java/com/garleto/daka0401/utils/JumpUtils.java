package com.garleto.daka0401.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.activity.BindAlipayActivity;
import com.garleto.daka0401.activity.BindBanknoActivity;
import com.garleto.daka0401.activity.DetailActivity;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailPddActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.EarningsActivity;
import com.garleto.daka0401.activity.InviteActivity;
import com.garleto.daka0401.activity.ListActivity;
import com.garleto.daka0401.activity.PddActivity;
import com.garleto.daka0401.activity.Reg2Activity;
import com.garleto.daka0401.activity.ServiceActivity;
import com.garleto.daka0401.activity.SharekuActivity;
import com.garleto.daka0401.activity.TbSearchListActivity;
import com.garleto.daka0401.activity.TixianJiluActivity;
import com.garleto.daka0401.activity.WebActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.union.sdk.UnionSdk;
import com.union.sdk.api.params.GenCpsUrlReqConfig;
import com.union.sdk.api.params.JumpCustomUrlConfig;
import com.union.sdk.callback.GenCpsUrlCallback;

import org.json.JSONObject;

public class JumpUtils {

    /**
     * Passes null for url2, wxId and wxPath, so only url and platform can pick the route.
     */
    public static void jump2(Activity activity, String url, String platform) {
        jump2(activity, url, platform, null, null, null);
    }

    /**
     * Same as the six-argument form with no mini program id, so the last fallback is always
     * jump(activity, url).
     */
    public static void jump2(Activity activity, String url, String platform, String url2) {
        jump2(activity, url, platform, url2, null, null);
    }

    /**
     * Platform must not be null because equals is called on it; url, url2, wxId and wxPath may be
     * null or empty, and each empty one just skips its step.
     */
    public static void jump2(final Activity activity, String url, String platform, String url2, String wxId, String wxPath) {
        // A finishing or destroyed activity gets no navigation at all, because every later step
        // starts an activity or dialog from it.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // jd, taobao and taobaolite each need a non-empty url; with an empty url they fall into
        // the final else branch, where url2, wxId and then url are tried in turn.
        if (platform.equals("jd") && !TextUtils.isEmpty(url)) {
            Utils.openJd(activity, url);
        } else if (platform.equals("taobao") && !TextUtils.isEmpty(url)) {
            Utils.openTaobao(activity, url);
        } else if (platform.equals("taobaolite") && !TextUtils.isEmpty(url)) {
            Utils.openTaobao(activity, url, true);
        } else if (platform.equals("pdd")) {
            // The pdd route first tries url2 as a direct deep link, but only when the target
            // package is installed and url2 is not a plain http(s) address.
            if (Utils.isAppInstalled(activity, "com.xunmeng.pinduoduo") && !TextUtils.isEmpty(url2) && !url2.startsWith("http://") && !url2.startsWith("https://")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url2));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity guards startActivity; if no handler exists the code moves on to
                // the next fallback instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return;
                }
            }

            // The second try is the same deep-link attempt with url, for callers that put the app
            // scheme in url rather than url2.
            if (Utils.isAppInstalled(activity, "com.xunmeng.pinduoduo") && !TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return;
                }
            }

            // When neither deep link opened, a mini program id takes priority over url, so a pdd
            // http url is only opened when wxId is empty.
            if (!TextUtils.isEmpty(wxId)) {  //打开微信小程序
                IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = wxId; // 填小程序原始id
                req.path = wxPath;  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            } else if (!TextUtils.isEmpty(url)) {
                jump(activity, url);
            }
        } else {
            // Covers every other platform, including the empty string that subjectApi passes, and
            // jd/taobao calls whose url was empty.
            if (!TextUtils.isEmpty(url2)) {
                // These two schemes go through UnionSdk rather than a plain ACTION_VIEW intent;
                // the callbacks only log.
                if (url2.startsWith("vipshop://") || url2.startsWith("vipsdk://")) {
                    //唯品会链接
                    JumpCustomUrlConfig config = new JumpCustomUrlConfig();
                    config.jumpType = GenCpsUrlReqConfig.JumpType.VIP;  //URL类型
                    config.deeplinkUrl = url2;
                    UnionSdk.jumpCustomCpsUrl(activity, config, new GenCpsUrlCallback() {
                        @Override
                        public void onSuccess() {
                            TbkLog.e("UnionSdk.jumpCustomCpsUrl", "UnionSdk.jumpCustomCpsUrl:onSuccess");
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMsg) {
                            TbkLog.e("UnionSdk.jumpCustomCpsUrl", "UnionSdk.jumpCustomCpsUrl:onFailed");
                        }
                    });
                    // Returns whether the SDK call succeeds or fails, so a vip deep link never
                    // falls through to the mini program or url fallbacks.
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url2);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Any other url2 is opened directly if some installed app claims it; otherwise the
                // code keeps going.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return;
                } else if (url2.startsWith("snssdk1128://")) {  //跳转抖音失败
                    // For the snssdk1128 scheme with no handler and no url, a toast is shown and
                    // the method ends; with a url it goes on to the mini program or url fallback
                    // like any other unresolved link.
                    if (TextUtils.isEmpty(url)) {
                        MyToast.customToast("您没有安装抖音APP");
                        return;

                    }
                }
            }

            // Same fallback order as the pdd branch: a mini program id wins over url.
            if (!TextUtils.isEmpty(wxId)) {  //打开微信小程序
                IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = wxId; // 填小程序原始id
                req.path = wxPath;  //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            } else if (!TextUtils.isEmpty(url)) {
                jump(activity, url);
            }
        }
    }

    /**
     * Opens the system page where this app's notification permission can be changed. The intent
     * shape depends on the OS level, and any exception, such as a missing settings screen, is only
     * printed.
     */
    public static void toAppSettingActivity(Context context) {
        try {
            Intent intent = new Intent();
            // API 26 and up reads the package from EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApp.context().getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // android 5 到 8.0
                // Android 5 to 7 accept the same action but read the literal extras app_package
                // and app_uid instead.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", MyApp.context().getPackageName());
                intent.putExtra("app_uid", MyApp.context().getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { // android 4.4
                // 4.4 has no notification settings action, so the app details page is opened for
                // this package instead.
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + MyApp.context().getPackageName()));
            } else {  //4.4以下
                // Only this oldest branch adds FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", MyApp.context().getPackageName(), null);
                intent.setData(uri);
            }
            // The package name always comes from MyApp.context(), not from the passed context,
            // which is used only to start the activity.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks special prefixes in a fixed order, and each match returns without reaching
     * createdIntent. The url must not be null, because startsWith is called on it.
     */
    public static void jump(Context context, String url) {
        if (url.startsWith("tbk://home")) {  //回到主界面
            MyApp.back2Home();
            return;
        }
        if (url.startsWith("tbk://op_notice")) {  //打开系统通知设置界面
            toAppSettingActivity(context);
            return;
        }
        if (url.startsWith("tbk://error/msg=")) {  //错误提示
            MyToast.Toast(url.substring(16));
            return;
        }
        if (url.startsWith("tbk://subject=")) {
            String subject = url.substring(14);
            if (!TextUtils.isEmpty(subject)) {
                // subjectApi needs an Activity to show its dialog, so a plain Context silently
                // ignores the subject.
                if (context instanceof Activity) {
                    subjectApi(subject, (Activity) context);
                }
            }
            return;
        }
        // Only the four detail screens respond, and each refreshes its own favorite state; other
        // contexts do nothing.
        if (url.startsWith("tbk://favorite")) {  //手动收藏、取消手动收藏
            if (context instanceof DetailPddActivity) {
                ((DetailPddActivity) context).favoriteApi();
            } else if (context instanceof DetailTbActivity) {
                ((DetailTbActivity) context).favoriteApi();
            } else if (context instanceof DetailActivity) {
                ((DetailActivity) context).favoriteApi();
            } else if (context instanceof DetailNewActivity) {
                ((DetailNewActivity) context).favoriteApi();
            }
            return;
        }
        if (url.startsWith("tbk://pdd")) {  //拼多多领券
            if (context instanceof Activity)
                context.startActivity(new Intent(context, PddActivity.class));
            return;
        }

        // Without an Activity the vip link is not returned here; it falls through to
        // createdIntent, which tries a plain ACTION_VIEW and then WebActivity.
        if ((url.startsWith("vipshop://") || url.startsWith("vipsdk://")) && context instanceof Activity) { //唯品会
            JumpCustomUrlConfig config = new JumpCustomUrlConfig();
            config.jumpType = GenCpsUrlReqConfig.JumpType.VIP;  //URL类型
            config.deeplinkUrl = url;
            UnionSdk.jumpCustomCpsUrl((Activity) context, config, new GenCpsUrlCallback() {
                @Override
                public void onSuccess() {
                    TbkLog.e("UnionSdk.jumpCustomCpsUrl", "UnionSdk.jumpCustomCpsUrl:onSuccess");
                }

                @Override
                public void onFailed(String errorCode, String errorMsg) {
                    TbkLog.e("UnionSdk.jumpCustomCpsUrl", "UnionSdk.jumpCustomCpsUrl:onFailed");
                }
            });
            return;
        }

        // createdIntent assigns an intent on every branch, so this line starts either an in-app
        // screen, an external app or WebActivity.
        Intent intent = createdIntent(context, url);
        if (intent != null) context.startActivity(intent);
    }

    /**
     * Sends the subject to NetUtils.API_SUBJECT and acts on the JSON reply, either through a
     * dialog or straight through jump2.
     */
    private static void subjectApi(String subject, final Activity activity) {
        ContentValues params = new ContentValues();
        params.put("subject", subject);
        // completionHandler runs later, so the activity may already be gone when the reply
        // arrives.
        new ApiAsyncTask().execute(NetUtils.API_SUBJECT, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int resultCode, String resultMessage, JSONObject json) {
                if (resultCode == 200) {
                    // Checked before any field is read, so a reply for a closed screen is dropped
                    // without a dialog or navigation.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                    // optString returns an empty string for a missing key, so every field below is
                    // non-null and absent values are treated as empty.
                    final String oauth = json.optString("oauth");
                    String SubjectButton = json.optString("oauth_Button");
                    // A non-empty oauth_Button selects the dialog flow; otherwise the reply is
                    // treated as a direct link.
                    if (!TextUtils.isEmpty(SubjectButton)) {
                        String SubjectTitle = json.optString("oauth_Title");
                        String SubjectMessage = json.optString("oauth_Message");

                        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                        builder.setTitle(SubjectTitle).setMessage(SubjectMessage);

                        String SubjectSubTitle = json.optString("oauth_SubTitle");
                        String SubjectButton2 = json.optString("oauth_Button2");
                        final String oauth2 = json.optString("oauth2");
                        final String oauth2_h5 = json.optString("oauth2_h5");
                        final String wx_id = json.optString("oauth2_wx_id");
                        final String wx_path = json.optString("oauth2_wx_path");
                        if (!TextUtils.isEmpty(SubjectSubTitle)) builder.setSubTitle(SubjectSubTitle);
                        // The second button is added only when oauth_Button2 is set; otherwise the
                        // dialog offers only the oauth button and the neutral one.
                        if (!TextUtils.isEmpty(SubjectButton2)) {
                            builder.setPositiveButton(SubjectButton2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        // oauth2_h5 decides how oauth2 is passed to jump2; all
                                        // three calls use an empty platform, so jump2 takes its
                                        // generic branch.
                                        if (TextUtils.isEmpty(oauth2_h5)) {
                                            if (!oauth2.startsWith("http://") && !oauth2.startsWith("https://")) {
                                                // A non-http oauth2 is passed as url2, so it opens
                                                // only if an app claims it; if oauth2 is empty and
                                                // there is no wx_id, nothing opens.
                                                JumpUtils.jump2(activity, "", "", oauth2, wx_id, wx_path);
                                            } else {
                                                // An http oauth2 is passed as url, so jump2 skips
                                                // the deep-link step and, unless wx_id is set, opens
                                                // it in WebActivity.
                                                JumpUtils.jump2(activity, oauth2, "", "", wx_id, wx_path);
                                            }
                                        } else {
                                            // oauth2 is tried first as a deep link, and oauth2_h5
                                            // is used as the url fallback if no app handles it.
                                            JumpUtils.jump2(activity, oauth2_h5, "", oauth2, wx_id, wx_path);
                                        }
                                    }
                                    dialog.cancel();
                                }
                            });
                        }
                        // The oauth_Button label goes on the negative button, which opens the
                        // Taobao auth flow with oauth when that value is present.
                        builder.setNegativeButton(SubjectButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!TextUtils.isEmpty(oauth) && !activity.isFinishing() && !activity.isDestroyed())
                                    Utils.openTaobaoAuth(activity, oauth);
                                dialog.cancel();
                            }
                        });
                        // The neutral button has an empty label and only closes the dialog.
                        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    } else {
                        // The direct flow maps open to the platform, link to url, link_pdd to url2
                        // and the link_wx fields to the mini program.
                        String open = json.optString("open");
                        String link = json.optString("link");
                        String link2 = json.optString("link_pdd");
                        String wx_id = json.optString("link_wx_id");
                        String wx_path = json.optString("link_wx_path");
                        JumpUtils.jump2(activity, link, open, link2, wx_id, wx_path);
                    }
                } else {
                    // Any non-200 result only shows the server's message.
                    MyToast.Toast(resultMessage);
                }
            }
        });
    }

    public static Intent createdIntent(Context context, String url) {
        Intent intent;
        if (url.startsWith("tbk://login")) {  //去登录
            intent = new Intent(context, Reg2Activity.class);
        } else if (url.startsWith("tbk://shouyi")) {  //去赚钱、收益查询
            // An empty access token sends the user to Reg2Activity instead of the requested
            // screen; the same check guards the invite, bank, alipay and withdrawal-history paths.
            if (TextUtils.isEmpty(NetUtils.accesstoken()))
                intent = new Intent(context, Reg2Activity.class);
            else
                intent = new Intent(context, EarningsActivity.class);
        } else if (url.startsWith("tbk://service")) {  //联系客服
            intent = new Intent(context, ServiceActivity.class);
        } else if (url.startsWith("tbk://yaoqing")) {  //去邀请
            if (TextUtils.isEmpty(NetUtils.accesstoken()))
                intent = new Intent(context, Reg2Activity.class);
            else
                intent = new Intent(context, InviteActivity.class);
        } else if (url.startsWith("tbk://bindbank")) {  //绑定银行卡
            if (TextUtils.isEmpty(NetUtils.accesstoken()))
                intent = new Intent(context, Reg2Activity.class);
            else
                intent = new Intent(context, BindBanknoActivity.class);
        } else if (url.startsWith("tbk://bindalipay")) {  //绑定支付宝
            if (TextUtils.isEmpty(NetUtils.accesstoken()))
                intent = new Intent(context, Reg2Activity.class);
            else
                intent = new Intent(context, BindAlipayActivity.class);
        } else if (url.startsWith("tbk://txhistory")) {  //提现记录
            if (TextUtils.isEmpty(NetUtils.accesstoken()))
                intent = new Intent(context, Reg2Activity.class);
            else
                intent = new Intent(context, TixianJiluActivity.class);
        } else if (url.startsWith("tbk://shareku/info=")) {  //分享库
            intent = new Intent(context, SharekuActivity.class);
            intent.putExtra("info", url.substring(19));
        } else if (url.startsWith("tbk://item/tb_id=")) {  //淘宝/天猫领券详情
            String tb_id = url.substring(17);
            // The id length picks the screen: "12345" (5 characters) opens DetailNewActivity,
            // while "123456" opens DetailTbActivity.
            if (tb_id.length() <= 5) {
                intent = new Intent(context, DetailNewActivity.class);
            } else {
                intent = new Intent(context, DetailTbActivity.class);
            }
            intent.putExtra("tb_id", tb_id);
        } else if (url.startsWith("tbk://item/pdd_id=")) {  //拼多多领券详情
            intent = new Intent(context, DetailPddActivity.class);
            // The pdd id also uses the tb_id extra; the detail screen tells the platforms apart by
            // its class or by isPdd.
            intent.putExtra("tb_id", url.substring(18));
        } else if (url.startsWith("tbk://item/jd_id=")) {  // 京东领券详情
            intent = new Intent(context, DetailNewActivity.class);
            String id = url.substring(17);
            // isPdd tells DetailNewActivity which platform the id belongs to: 2 here, 3, 4 and 7
            // below, and 0 and 1 for the search lists.
            intent.putExtra("isPdd", 2);
            intent.putExtra("tb_id", id);
        } else if (url.startsWith("tbk://item/wph_id=")) {  // 唯品会领券详情
            intent = new Intent(context, DetailNewActivity.class);
            String id = url.substring(18);
            intent.putExtra("isPdd", 3);
            intent.putExtra("tb_id", id);
        } else if (url.startsWith("tbk://item/sn_id=")) {  // 苏宁领券详情
            intent = new Intent(context, DetailNewActivity.class);
            String id = url.substring(17);
            intent.putExtra("isPdd", 4);
            intent.putExtra("tb_id", id);
        } else if (url.startsWith("tbk://item/dy_id=")) { // 抖音领券详情
            intent = new Intent(context, DetailNewActivity.class);
            String id = url.substring(17);
            intent.putExtra("isPdd", 7);
            intent.putExtra("tb_id", id);
        } else if (url.startsWith("tbk://item/info=")) {
            intent = new Intent(context, DetailNewActivity.class);
            intent.putExtra("data", url.substring(16));
        } else if (url.startsWith("tbk://list/keyword=")) {  //淘宝或天猫搜索列表
            intent = new Intent(context, TbSearchListActivity.class);
            intent.putExtra("keyword", url.substring(19));
            intent.putExtra("isPdd", 0);
        } else if (url.startsWith("tbk://plist/keyword=")) { //拼多多搜索列表
            intent = new Intent(context, TbSearchListActivity.class);
            intent.putExtra("keyword", url.substring(20));
            intent.putExtra("isPdd", 1);
        } else if (url.startsWith("tbk://jlist/keyword=")) { //京东搜索列表
            intent = new Intent(context, TbSearchListActivity.class);
            intent.putExtra("keyword", url.substring(20));
            intent.putExtra("isPdd", 2);
        } else if (url.startsWith("tbk://list/classify=")) {  //领券商品分类商品列表
            intent = new Intent(context, ListActivity.class);
            intent.putExtra("classify", url.substring(20));
        } else if (url.startsWith("tbk://list/activity=")) { //淘宝活动商品列表
            intent = new Intent(context, ListActivity.class);
            String[] listdata = url.substring(11).split("&");
            for (String field : listdata) {
                String[] data = field.split("=");
                // Pairs without exactly one "=", such as "a" or "a=b=c", and unknown keys are
                // skipped.
                if (data.length == 2) {
                    if (data[0].equals("activity")) {
                        intent.putExtra("activity", data[1]);
                    } else if (data[0].equals("show_classify")) {
                        intent.putExtra("show_classify", data[1]);
                    } else if (data[0].equals("show_sort")) {
                        intent.putExtra("show_sort", data[1]);
                    }
                }
            }
        } else if (url.contains("://open.shop-a.example") || url.contains("://open.shop-b.example") || url.contains("://open.shop-c.example")) {
            //跳转app
            Intent intent2 = new Intent();
            // For these hosts an installed app is tried first, and WebActivity is used if none
            // resolves.
            intent2.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent2.setData(uri);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The external-app intent carries FLAG_ACTIVITY_NEW_TASK, so it can be started from a
            // non-Activity context.
            if (intent2.resolveActivity(context.getPackageManager()) != null) return intent2;
            //跳转web
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Any other http(s) link always opens in WebActivity, even if an app could handle it.
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
        } else {
            Intent intent2 = new Intent();
            intent2.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent2.setData(uri);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent2.resolveActivity(context.getPackageManager()) != null)
                return intent2;
            intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
        }
        return intent;
    }
}
