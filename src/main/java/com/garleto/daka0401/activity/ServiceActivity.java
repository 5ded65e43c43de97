/*
 * Shows a customer-service contact screen whose content comes entirely from the "config" shared
 * preferences: two QR code images, a personal WeChat number with a copy button, and an optional
 * button that opens a WeChat customer-service chat. onCreate reads the preferences, hides each
 * section whose value is empty, and wires every button to onClick. The QR image URLs are kept in
 * fields so the save buttons can fetch them again through the shared Volley image loader and write
 * the bitmap to the gallery. Saving needs storage permission first; if it is missing, a request
 * goes out, and a grant replays the matching button click.
 */
package com.garleto.daka0401.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;


import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ServiceActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    NetworkImageView qrcodeView;
    NetworkImageView qrcode2View;
    TextView open_btn;
    TextView weixin_tv;
    View copy_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        // The same preferences file is read again in onClick for the chat request, so those values
        // are looked up at tap time rather than cached here.
        SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.save2_btn).setOnClickListener(this);
        open_btn = findViewById(R.id.open_btn);

        qrcodeView = findViewById(R.id.qrcodeView);
        qrcodeView.setDefaultImageResId(R.mipmap.default_box);
        qrcodeView.setErrorImageResId(R.mipmap.default_box);
        qrcode2View = findViewById(R.id.qrcode2View);
        qrcode2View.setDefaultImageResId(R.mipmap.default_box);
        qrcode2View.setErrorImageResId(R.mipmap.default_box);

        // An empty value hides the section, but setImageUrl is still called with it, so the field
        // always holds whatever string the preferences returned.
        service_wx_mp = config.getString("service_wx_mp", "");
        if(TextUtils.isEmpty(service_wx_mp)){
            findViewById(R.id.weixin_mp_box).setVisibility(View.GONE);
        } else {
            findViewById(R.id.weixin_mp_box).setVisibility(View.VISIBLE);
        }
        qrcodeView.setImageUrl(service_wx_mp, MyApp.imageLoader());
        qrcodeView.setOnClickListener(this);
        service_wx_q = config.getString("service_wx_q", "");
        if(TextUtils.isEmpty(service_wx_q)){
            findViewById(R.id.weixin_q_box).setVisibility(View.GONE);
        } else {
            findViewById(R.id.weixin_q_box).setVisibility(View.VISIBLE);
        }
        qrcode2View.setImageUrl(service_wx_q, MyApp.imageLoader());
        qrcode2View.setOnClickListener(this);

        weixin_tv = findViewById(R.id.weixin_tv);
        String service_wx_num = config.getString("service_wx_num", "");
        if(TextUtils.isEmpty(service_wx_num)){
            findViewById(R.id.weixin_box).setVisibility(View.GONE);
        } else {
            findViewById(R.id.weixin_box).setVisibility(View.VISIBLE);
        }
        // The label is set even when the number is empty and its box is hidden.
        weixin_tv.setText("客服个人微信："+service_wx_num);
        copy_btn = findViewById(R.id.copy_btn);
        // The number travels on the button's tag, so onClick copies it without needing a field.
        copy_btn.setTag(service_wx_num);
        copy_btn.setOnClickListener(this);

        String qa_lab = config.getString("qa_lab", "");
        // The open button gets its click listener only when a label exists, so a hidden button can
        // never send a chat request.
        if(TextUtils.isEmpty(qa_lab)){
            findViewById(R.id.open_weixin_q_box).setVisibility(View.GONE);
        } else {
            open_btn.setText(qa_lab);
            open_btn.setOnClickListener(this);
            findViewById(R.id.open_weixin_q_box).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.agreement_btn).setOnClickListener(this);
        findViewById(R.id.privacy_btn).setOnClickListener(this);
        String app_name = MyApp.getAppName();
        TextView beian_tv = findViewById(R.id.beian);
        if(app_name.contains("花花返利")) {
            beian_tv.setText("APP备案编号：沪ICP备19003082号-3A\n查询链接：https://beian.miit.gov.cn");
        } else {
            beian_tv.setText("APP备案编号：沪ICP备19003082号-2A\n查询链接：https://beian.miit.gov.cn");
        }
    }

    /**
     * Both fields are filled in onCreate and read only by the save buttons, which pick one URL
     * according to which button was tapped.
     */
    String service_wx_mp;
    String service_wx_q;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                finish();
            }
            break;
            case R.id.agreement_btn:{
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", Utils.TK_URL_UA);
                startActivity(intent);
            }
            break;
            case R.id.privacy_btn:{
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("url", Utils.privacyUrl());
                startActivity(intent);
            }
            break;
            // Both QR images share one handler, which only shows the channel value as a toast.
            case R.id.qrcodeView:
            case R.id.qrcode2View: {
                MyToast.Toast(""+MyApp.CHANNEL);
            }
            break;
            case R.id.open_btn: {
                // Builds a WeChat customer-service chat request from the "qa_id" and "qa_url"
                // preferences, each defaulting to empty, and hands it to the WeChat SDK.
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
                req.corpId = config.getString("qa_id", "");
                req.url =  config.getString("qa_url", "");
                api.sendReq(req);
            }
            break;
            case R.id.copy_btn: {
                // The tag is concatenated with an empty string, so a null tag would be copied as
                // the text "null" rather than throwing.
                if(copyText(""+v.getTag())){
                    qa2wx("微信号复制成功");
                }else{
                    MyToast.Toast("复制失败");
                }
            }
            break;
            case R.id.save_btn:
            case R.id.save2_btn: {
                // Each button sends its own request code, 250 for save2_btn and 255 for save_btn,
                // so onPermissionsGranted can tell which image the user asked for.
                if (!EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    TbkEasyPermissions.requestPermissions(this,
                            "保存图片需要访问您的存储卡", v.getId() == R.id.save2_btn ? 250 : 255, "android.permission.WRITE_EXTERNAL_STORAGE");
                    // Returns without saving; the save resumes only through onPermissionsGranted
                    // after the user allows access.
                    return;
                }
                final String url = v.getId()==R.id.save_btn?service_wx_mp:service_wx_q;
                // Volley's ImageLoader may call onResponse twice: first at once with a null bitmap
                // when the image is not cached, then again once the download finishes.
                MyApp.imageLoader().get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                        Bitmap bmp = container.getBitmap();
                        // A null bitmap is the immediate placeholder call, so the save happens
                        // only on the later call that carries the image.
                        if (bmp == null) {
                            return;
                        } else {
                            // From API 30 the image goes through Utils.saveImageToGallery instead
                            // of a file path under Utils.filePath().
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Uri uri = Utils.saveImageToGallery(bmp, "QR");
                                if (uri == null) {
                                    MyToast.Toast("保存失败");
                                } else {
                                    qa3wx("二维码保存成功");
                                }
                            }else{
                                // The name comes from the URL's hash, which can be negative,
                                // giving names such as "QR-12345.png"; the same URL always maps to
                                // the same file path.
                                final String pname = "QR" + url.hashCode() + ".png";
                                TbkLog.e("pname", "pname:" + pname);
                                File file = new File(Utils.filePath(), pname);
                                if (BitmapUtils.toFile(bmp, file)) {
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    // The media scanner reads file paths only, on every version.
                                    Uri uri = Uri.fromFile(file);
                                    intent.setData(uri);
                                    sendBroadcast(intent);//这个广播的目的就是更新图库
                                    qa3wx("二维码保存成功");
                                } else {
                                    MyToast.Toast("保存失败");
                                }
                            }
                        }
                    }
                    // Covers download failures; a null bitmap in onResponse produces no message at
                    // all.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MyToast.Toast("保存失败");
                    }
                });
            }
            break;

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Code 255 replays save_btn, and any other code, including 250, replays save2_btn. The
        // replayed click re-enters onClick with the permission now held.
        if (requestCode == 255) {
            findViewById(R.id.save_btn).performClick();
        } else {
            findViewById(R.id.save2_btn).performClick();
        }
    }

    /**
     * Denial is ignored, so the save the user tapped is dropped without any message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }


}
