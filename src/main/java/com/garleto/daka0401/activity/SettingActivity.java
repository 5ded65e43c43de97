/*
 * Shows the signed-in user's account settings: it fills the screen from the "user" preferences and
 * sends each row tap to another screen, a web page or a server call. Toggle changes and the WeChat
 * binding post to the server through ApiAsyncTask, and replies with code 200 are written back into
 * the same preferences that updateUserInfo reads on every onResume. Changing the avatar runs as a
 * chain: storage permission, gallery pick (SCAN_OPEN_PHONE), system crop into mCutUri
 * (PHONE_CROP), then a base64 upload. mCutUri is the state shared between cutForPhoto and
 * onActivityResult, and logout is decided through the confirmation dialog's cancel listener.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.CustomNetworkImageView;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Request codes for the two avatar steps; onActivityResult tells the gallery pick and the crop
     * apart by these values.
     */
    protected static final int SCAN_OPEN_PHONE = 200002;
    protected static final int PHONE_CROP = 200003;
    protected CustomNetworkImageView avatarView;
    protected TextView alipayTv;
    protected TextView banknoTv;
    protected TextView mobileTv;
    protected TextView wxTv;
    protected TextView sizeTv;
    protected TextView tbTv;
    protected TextView pddTv;
    protected SwitchCompat jdplus_switch;
    protected SwitchCompat recom_switch;
    protected SwitchCompat clipboard_switch;
    /**
     * Crop output target, set by cutForPhoto before the crop starts and read when the PHONE_CROP
     * result arrives; on Android 11 and later it is a MediaStore row that is deleted after use and
     * reset to null.
     */
    protected Uri mCutUri;
    /**
     * Set to true only by the dialog's logout button, so the cancel listener can tell a logout
     * from a plain dismissal; confirmLogout resets it to false each time the dialog opens.
     */
    protected boolean logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        avatarView = findViewById(R.id.avatarView);
        alipayTv = findViewById(R.id.alipayTv);
        banknoTv = findViewById(R.id.banknoTv);
        mobileTv = findViewById(R.id.mobileTv);
        wxTv = findViewById(R.id.wxTv);
        sizeTv = findViewById(R.id.sizeTv);
        tbTv = findViewById(R.id.tbTv);
        pddTv = findViewById(R.id.pddTv);
        jdplus_switch = findViewById(R.id.jdplus_switch);
        // The listener ignores isChecked; setJdPlus reads the switch state itself when it builds
        // the request.
        jdplus_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setJdPlus();
            }
        });

        recom_switch = findViewById(R.id.recom_switch);
        recom_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRecomStatus();
            }
        });
        findViewById(R.id.avatarBox).setOnClickListener(this);
        findViewById(R.id.nickBox).setOnClickListener(this);
        findViewById(R.id.banknoBox).setOnClickListener(this);
        findViewById(R.id.alipayBox).setOnClickListener(this);
        findViewById(R.id.mobileBox).setOnClickListener(this);
        findViewById(R.id.wxBox).setOnClickListener(this);
        findViewById(R.id.clearBox).setOnClickListener(this);
        findViewById(R.id.logoutBox).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.delBox).setOnClickListener(this);
        findViewById(R.id.tbBox).setOnClickListener(this);
        findViewById(R.id.pddBox).setOnClickListener(this);
        findViewById(R.id.uaBox).setOnClickListener(this);
        findViewById(R.id.privacyBox).setOnClickListener(this);
        findViewById(R.id.vipBox).setOnClickListener(this);
        findViewById(R.id.sdkBox).setOnClickListener(this);
        findViewById(R.id.sysBox).setOnClickListener(this);

        clipboard_switch = findViewById(R.id.clipboard_switch);
        // Kept in the "common" file rather than "user", so confirmLogout, which clears only
        // "user", leaves it in place. The stored value is applied before the listener is attached,
        // so this initial setChecked does not write it back.
        boolean clipBoardChecked = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("clipboard", false);
        clipboard_switch.setChecked(clipBoardChecked);
        clipboard_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).edit();
                editor.putBoolean("clipboard",isChecked);
                editor.apply();
            }
        });
        View clipboardV = findViewById(R.id.clipboard);
        // The clipboard row is shown for only one distribution channel; the stored preference is
        // read and written whatever the channel.
        if ("vivo".equals(MyApp.CHANNEL)) {
            clipboardV.setVisibility(View.VISIBLE);
        } else {
            clipboardV.setVisibility(View.GONE);
        }
        // Bytes are divided by 1024 twice to give megabytes, e.g. 5,242,880 bytes becomes 5.0
        // before Utils.convert2Point formats it. When the cache is missing or closed, the label
        // keeps its layout text.
        if (MyApp.diskLruCache()!=null && !MyApp.diskLruCache().isClosed()) {
            double mb = MyApp.diskLruCache().size();
            mb = mb/1024f/1024f;
            sizeTv.setText(Utils.convert2Point(mb) + "MB");
        }
        // The record text shown is chosen by whether the app name contains a given string.
        String appName = MyApp.getAppName();
        TextView beianTv = findViewById(R.id.beian);
        if (appName.contains("花花返利")) {
            beianTv.setText("APP备案编号：沪ICP备19003082号-3A\n查询链接：https://beian.miit.gov.cn");
        } else {
            beianTv.setText("APP备案编号：沪ICP备19003082号-2A\n查询链接：https://beian.miit.gov.cn");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here means that changes made in screens opened from this one, such as
        // nickname, mobile or payout account, show up when the user returns.
        updateUserInfo();
    }

    /**
     * Rebuilds every label and toggle from the cached profile. An empty access token means the
     * user is signed out, so the screen closes instead. Each empty account field shows the
     * "unbound" label.
     */
    public void updateUserInfo() {
        SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
        String accesstoken = sp.getString("accesstoken", "");
        if (TextUtils.isEmpty(accesstoken)) {
            finish();
        } else {
            avatarView.setDefaultImageResId(R.mipmap.default_avatar);
            avatarView.setErrorImageResId(R.mipmap.default_avatar);
            String avatar = sp.getString("avatar", "");
            if (avatar!=null && avatar.length()>0) {
                avatarView.setImageUrlCircle(avatar);
            }
            String alipay = sp.getString("alipay", "");
            if (alipay!=null && alipay.length()>0) {
                alipayTv.setText(alipay);
            } else {
                alipayTv.setText("未绑定");
            }
            String bank_no = sp.getString("bank_no", "");
            if (bank_no!=null && bank_no.length()>0) {
                banknoTv.setText(bank_no);
            } else {
                banknoTv.setText("未绑定");
            }
            String mobile = sp.getString("mobile", "");
            if (mobile!=null && mobile.length()>0) {
                mobileTv.setText(mobile);
            } else {
                mobileTv.setText("未绑定");
            }
            // Stored as a string; only "1" counts as bound, and a missing value falls back to "0".
            String wx_bind = sp.getString("wx_bind", "0");
            if (wx_bind.equals("1")) {
                wxTv.setText("更换微信");
            } else {
                wxTv.setText("未绑定");
            }
            // Only 1 turns the switch on; a missing value defaults to 2 (off). When setChecked
            // changes the state it fires the listener from onCreate, which posts the value through
            // setJdPlus.
            if (sp.getInt("jd_plus", 2)==1) {
                jdplus_switch.setChecked(true);
            } else {
                jdplus_switch.setChecked(false);
            }

            // The reverse of jd_plus: only 2 turns the switch off, and a missing value defaults to
            // 1 (on).
            if (sp.getInt("recom_status", 1)==2) {
                 recom_switch.setChecked(false);
            } else {
                recom_switch.setChecked(true);
            }
            // Any nonzero status counts as authorized, and a missing key reads as 0.
            int tb_status = sp.getInt("tb_status", 0);
            if (tb_status==0) {
                tbTv.setText("未授权");
            } else {
                tbTv.setText("已授权");
            }
            int pdd_status = sp.getInt("pdd_status", 0);
            if (pdd_status==0) {
                pddTv.setText("未授权");
            } else {
                pddTv.setText("已授权");
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.avatarBox:
                // Without storage permission the request is made with code 255 and the tap ends.
                // onPermissionsGranted then clicks this row again, so the flow resumes from the
                // gallery pick.
                if (!EasyPermissions.hasPermissions(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String friendlyTip = "保存图片需要访问您的存储卡";
                    TbkEasyPermissions.requestPermissions(SettingActivity.this, friendlyTip,
                            255, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return;
                }
                // The chosen image's URI returns through onActivityResult under SCAN_OPEN_PHONE,
                // which passes it on to cutForPhoto.
                intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SCAN_OPEN_PHONE);
                break;
            case R.id.nickBox:
                intent = new Intent(this, ModifyNickActivity.class);
                startActivity(intent);
                break;
            case R.id.mobileBox:
                Utils.openShanYanBind(SettingActivity.this);
                break;
            case R.id.alipayBox:
                // Binding a payout account, here or under the bank row below, requires a mobile
                // number already stored in the cached profile.
                SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                String mobile = sp.getString("mobile", "");
                if (TextUtils.isEmpty(mobile)) {
                    MyToast.Toast("请先绑定手机");
                } else {
                    intent = new Intent(this, BindAlipayActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.banknoBox:
                SharedPreferences sp2 = getSharedPreferences("user", MODE_PRIVATE);
                String mobile2 = sp2.getString("mobile", "");
                if (TextUtils.isEmpty(mobile2)) {
                    MyToast.Toast("请先绑定手机");
                } else {
                    intent = new Intent(this, BindBanknoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.wxBox:
                wxbind();
                break;
            case R.id.clearBox:
                try {
                    // Uses the same null and closed guard as onCreate; the size is read again
                    // after delete so the label shows what remains.
                    if (MyApp.diskLruCache()!=null && !MyApp.diskLruCache().isClosed()) {
                        MyApp.diskLruCache().delete();
                        double mb = MyApp.diskLruCache().size();
                        mb = mb/1024f/1024f;
                        sizeTv.setText(Utils.convert2Point(mb) + "MB");
                        MyToast.Toast("清理完成");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.logoutBox:
                confirmLogout();
                break;
            case R.id.delBox:
                intent = new Intent(this, DelActivity.class);
                startActivity(intent);
                break;
            case R.id.tbBox:
                // When no authorization URL is stored, tapping the row does nothing.
                SharedPreferences sp3 = getSharedPreferences("user", MODE_PRIVATE);
                String tb_auth_url = sp3.getString("tb_auth_url", "");
                if (!TextUtils.isEmpty(tb_auth_url)) {
                    Utils.openTaobaoAuth(this, tb_auth_url);
                }
                break;
            case R.id.pddBox:
                SharedPreferences sp4 = getSharedPreferences("user", MODE_PRIVATE);
                String pdd_auth_url = sp4.getString("pdd_auth_url", "");
                String pdd_auth_h5url = sp4.getString("pdd_auth_h5url", "");
                // Either URL is enough; both are passed on, and JumpUtils.jump2 chooses between
                // them.
                if (!TextUtils.isEmpty(pdd_auth_url) || !TextUtils.isEmpty(pdd_auth_h5url)) {
                    JumpUtils.jump2(SettingActivity.this, pdd_auth_h5url, "", pdd_auth_url);
                }
                break;
            case R.id.uaBox:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", Utils.TK_URL_UA);
                startActivity(intent);
                break;
            case R.id.privacyBox:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", Utils.privacyUrl());
                startActivity(intent);
                break;
            case R.id.sdkBox:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "第三方SDK目录");
                intent.putExtra("url", Utils.HTML_HOST + "privacy/sdk.html");
                startActivity(intent);
                break;
            case R.id.sysBox:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "系统权限调用和使用清单");
                intent.putExtra("url", Utils.HTML_HOST + "privacy/sys_permission.html");
                startActivity(intent);
                break;
            case R.id.vipBox:
                intent = new Intent(this, SupervipActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Needs WeChat installed, otherwise it only shows a toast. On successful authorization it
     * posts the returned profile fields to API_WXLOGIN with type "2". Without waiting for that
     * reply it deletes the cached third-party authorization, with empty callbacks for that step.
     */
    public void wxbind() {
        UMShareAPI mShareAPI = UMShareAPI.get(MyApp.context());
        if (!mShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            MyToast.Toast("需要安装微信");
            return;
        }
        mShareAPI.getPlatformInfo(SettingActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                ContentValues params = new ContentValues();
                // Values come from the authorization result map; a key missing from the map is put
                // into params as null.
                params.put("um_uid", map.get("uid"));
                params.put("openid", map.get("openid"));
                params.put("unionid", map.get("unionid"));
                params.put("avatar", map.get("iconurl"));
                params.put("name", map.get("name"));
                params.put("type", "2");
                apiAsyncTask = new ApiAsyncTask();
                apiAsyncTask.execute(NetUtils.API_WXLOGIN, params, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, String message, JSONObject data) {
                        if (code == 200) {
                            // The label is updated directly, because wx_bind is read only in
                            // updateUserInfo and this screen does not reload it here.
                            NetUtils.storeUserInfo(data);
                            wxTv.setText("更换微信");
                        } else {
                            MyToast.Toast(message);
                        }
                    }
                });
                UMShareAPI.get(MyApp.context()).deleteOauth(SettingActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {

                    }
                });
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                MyToast.Toast("微信授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                MyToast.Toast("微信授权已取消");
            }
        });
    }

    /**
     * Asks for confirmation before logging out. Both buttons cancel the dialog, and the cancel
     * listener finishes the screen only when the logout button set the flag first.
     */
    protected void confirmLogout() {
        logout = false;
        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setTitle("操作确认").setMessage("确定要把账号登出吗？");
        // The negative button is the one labeled logout, and the positive button is labeled
        // cancel.
        customBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp3 = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
                // Clears only the "user" preferences and the in-memory token. The flag is set
                // before dialog.cancel() because cancelling calls the OnCancelListener, which
                // reads it.
                sp3.edit().clear().apply();
                NetUtils.accesstoken2null();
                logout = true;
                dialog.cancel();
            }
        });
        customBuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        customBuilder.setNeutralButtonGone(true);
        CustomDialog mDialog = customBuilder.create();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (logout) {
                    finish();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Sends 1 when the switch is on and 2 when it is off. On success the value the server returns,
     * not the value requested, is stored and applied to the switch. optInt gives 0 for a missing
     * field, which stores 0 and turns the switch off.
     */
    protected void setJdPlus() {
        apiAsyncTask = new ApiAsyncTask();
        ContentValues params = new ContentValues();
        if (jdplus_switch.isChecked()) {
            params.put("jd_plus", 1);
        } else {
            params.put("jd_plus", 2);
        }
        apiAsyncTask.execute(NetUtils.API_MODIFY_JDPULS, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                TbkLog.d("onActivityResult", "onActivityResult:" + data.toString());
                if (code == 200) {
                    SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                    int jd_plus = data.optInt("jd_plus");
                    sp.edit().putInt("jd_plus", jd_plus).apply();
                    if (jd_plus == 1) {
                        jdplus_switch.setChecked(true);
                    } else {
                        jdplus_switch.setChecked(false);
                    }
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }


    /**
     * Mirrors setJdPlus for recom_status, where 1 means on and 2 means off. A missing field reads
     * as 0, which is not 2, so the switch ends up on.
     */
    protected void setRecomStatus() {
        apiAsyncTask = new ApiAsyncTask();
        ContentValues params = new ContentValues();
        if (recom_switch.isChecked()) {
            params.put("recom_status", 1);
        } else {
            params.put("recom_status", 2);
        }
        apiAsyncTask.execute(NetUtils.API_MODIFY_RECOM_STATUS, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject data) {
                TbkLog.d("onActivityResult", "onActivityResult:" + data.toString());
                if (code == 200) {
                    SharedPreferences sp = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                    int recom_status = data.optInt("recom_status");
                    sp.edit().putInt("recom_status", recom_status).apply();
                    if (recom_status == 2) {
                        recom_switch.setChecked(false);
                    } else {
                        recom_switch.setChecked(true);
                    }
                } else {
                    MyToast.Toast(message);
                }
            }
        });
    }

    /**
     * A null intent is replaced with an empty one before the call is passed to the superclass.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent==null) {
            intent = new Intent();
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception from the superclass call is caught and ignored, so the result handling
        // below still runs.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {

        }
        Uri uri;
        // On Android 11 and later, cancelling the crop leaves the MediaStore row created by
        // cutForPhoto; it is deleted, a media scan is requested, and the field is cleared.
        if (mCutUri!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && requestCode == PHONE_CROP && resultCode == RESULT_CANCELED) {
            Utils.deleteUri(mCutUri);
            scanFile(mCutUri);
            mCutUri = null;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCAN_OPEN_PHONE://打开图片
                    // A pick that returns no data or no URI ends without starting the crop.
                    if (data==null || data.getData()==null) {
                        break;
                    }
                    uri = data.getData();
                    cutForPhoto(uri);
                    break;
                case PHONE_CROP://打开裁剪图片
                    try {
                        // The cropped image is read back from mCutUri, the target the crop was
                        // told to write to, rather than from the returned intent.
                        InputStream in = getContentResolver().openInputStream(mCutUri);
                        Bitmap b = BitmapFactory.decodeStream(in);
                        in.close();
                        String bitmapString = Utils.bitmapToBase64(b);
                        // Turns standard base64 into its URL-safe form: "+" becomes "-", "/"
                        // becomes "_", and "=" padding is removed, so "ab+/==" is sent as "ab-_".
                        bitmapString = bitmapString.replace("+", "-");
                        bitmapString = bitmapString.replace("/", "_");
                        bitmapString = bitmapString.replace("=", "");
                        ContentValues params = new ContentValues();
                        params.put("unsign_ext", "jpg");
                        params.put("unsign_base64", bitmapString);
                        // The image is already held as a string, so the temporary MediaStore row
                        // can be deleted before the upload starts.
                        if (mCutUri!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                            Utils.deleteUri(mCutUri);
                            scanFile(mCutUri);
                            mCutUri = null;
                        }
                        apiAsyncTask = new ApiAsyncTask();
                        apiAsyncTask.execute(NetUtils.API_UPDATE_AVATAR, params, new ApiAsyncTask.OnApiListener() {
                            @Override
                            public void completionHandler(int code, String message, JSONObject data) {
                                TbkLog.d("onActivityResult", "onActivityResult:" + data.toString());
                                if (code == 200) {
                                    // On success the new avatar URL is saved to preferences, so
                                    // updateUserInfo shows it later, and it is also shown at once.
                                    String avatar_url = data.optString("avatar");
                                    SharedPreferences.Editor editor = MyApp.context().getSharedPreferences("user", MODE_PRIVATE).edit();
                                    editor.putString("avatar", avatar_url);
                                    editor.apply();
                                    avatarView.setImageUrlCircle(avatar_url);
                                } else {
                                    MyToast.Toast(message);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Launches the system crop action on the picked image with a 1:1 ratio and a 200dp square
     * output. The result is written to mCutUri rather than returned in the intent, and mCutUri is
     * set here before the activity starts.
     */
    private void cutForPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // 设置裁剪
        intent.putExtra("crop", true);
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", Utils.dp2px(200));
        intent.putExtra("outputY", Utils.dp2px(200));
        intent.putExtra("scale", true);
        //将剪切的图片保存到目标Uri中
        intent.putExtra("return-data", false);
        intent.setDataAndType(uri, "image/*");
        // Android 11 and later: insert a MediaStore row under Pictures/<app name> with a
        // timestamped name. Dates are in seconds, and the expiry is ten minutes ahead: a timeStamp
        // of 1,700,000,000,000 ms gives 1,700,000,000 for added and modified and 1,700,000,600 for
        // expiry.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            long timeStamp = System.currentTimeMillis();
            String strImgPath = String.format("tx_%s.png", timeStamp);
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + MyApp.getAppName());
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, strImgPath);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            long createTimeSeconds = timeStamp/1000;
            cv.put(MediaStore.MediaColumns.DATE_ADDED, createTimeSeconds);
            cv.put(MediaStore.MediaColumns.DATE_MODIFIED, createTimeSeconds);
            cv.put(MediaStore.MediaColumns.DATE_EXPIRES, (timeStamp + 1000 * 60 * 10)/1000);
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            mCutUri = MyApp.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        } else {
            // Earlier versions write to a plain file URI in Utils.filePath(), named with the app
            // name and the current milliseconds.
            mCutUri = Uri.fromFile(new File(Utils.filePath(), MyApp.getAppName() + "-" + System.currentTimeMillis() + ".png"));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCutUri);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHONE_CROP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any grant replays the avatar tap; 255 is the only request code this class sends.
        findViewById(R.id.avatarBox).performClick();
    }

    /**
     * A denial does nothing, so the avatar tap just ends without starting the gallery.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Broadcasts a media scanner request for the given URI; it is called right after a crop output
     * is deleted.
     */
    private void scanFile(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        this.sendBroadcast(intent);
    }
}
