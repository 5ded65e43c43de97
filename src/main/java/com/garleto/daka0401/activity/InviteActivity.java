/*
 * Shows the main invite poster built from cached JSON, with the rule text and an optional notice,
 * and lets the user share the link, share or save the poster, or open the code-based invite
 * screen. onCreate reads the first entry of "invite_pics" from the "user" preferences and fits the
 * image box into the free height, which shrinks further when a notice is shown. The QR code is
 * scaled and placed on both axes with the same ratio. saveBitmap snapshots image_box and stores it
 * on the gallery path for Android 11 and up or as a fixed file below that; the save flag governs
 * whether onDestroy deletes it.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.ResUtils;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class InviteActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    NetworkImageView image_view;
    ImageView qr_code_view;
    RelativeLayout image_box;
    /**
     * First entry of the cached poster list; w, h, qr_w, qr_x and qr_y are poster pixels scaled to
     * screen pixels in onCreate.
     */
    JSONObject invite;
    /**
     * Set by the save button and never reset here, so afterwards the written poster is kept when
     * the screen closes.
     */
    private boolean save = false;
    TextView invite_notice;
    /**
     * Chooses between opening the share chooser (false) and confirming the save (true) at the end
     * of saveBitmap.
     */
    private boolean save_click;
    /**
     * Last written poster Uri; on Android 11 and up a non-null value is reused rather than
     * inserting a new gallery entry.
     */
    private Uri localUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.share_link).setOnClickListener(this);
        findViewById(R.id.share_pic).setOnClickListener(this);
        findViewById(R.id.save_pic).setOnClickListener(this);
        findViewById(R.id.code_invite_btn).setOnClickListener(this);
        image_box = findViewById(R.id.image_box);






        SharedPreferences preferences = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
        String pics_data = preferences.getString("invite_pics","");
        // finish does not stop onCreate; an empty string makes the parse below throw, the list
        // stays null, and the later check returns.
        if(TextUtils.isEmpty(pics_data)){
            finish();
        }


        SharedPreferences preferences_config = getSharedPreferences("config", MODE_PRIVATE);

        // An empty notice3 hides the to_invite2 view; otherwise the notice is shown and takes 40dp
        // more from the poster height.
        String notice = preferences_config.getString("notice3","");
        String content = preferences_config.getString("invite_rule","");
        ((TextView)findViewById(R.id.rule_tv)).setText(content);


        JSONArray invite_picsjson = null;
        try{
            invite_picsjson = new JSONArray(pics_data);
        }catch (JSONException e){
            finish();
        }
        if(invite_picsjson ==null || invite_picsjson.length()==0){
            finish();
            return;
        }
        invite = invite_picsjson.optJSONObject(0);

        invite_notice = findViewById(R.id.invite_notice);
        // Free height for the poster. For example, at density 3 with a 2000px screen and a 72px
        // status bar: 2000 - 336 - 72 = 1592, then minus 120 when a notice is shown and minus 240
        // below, giving 1232.
        int box_h = MyApp.height- Utils.dp2px(112) - MyApp.statusBarHeight;
        if(TextUtils.isEmpty(notice)){
            findViewById(R.id.to_invite2).setVisibility(View.GONE);
        }else {
            invite_notice.setText(notice);
            box_h-=Utils.dp2px(40);
        }
        box_h-=Utils.dp2px(80);
        int p_w = invite.optInt("w");
        int p_h = invite.optInt("h");
        // Screen pixels per poster pixel, for example 1232 / 1334 ≈ 0.924.
        double rate = box_h *1.0/ p_h;
        // The image box sits in a LinearLayout while the QR view sits in a RelativeLayout, so each
        // cast has to match the parent type in the layout file.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image_box.getLayoutParams();
        // Keeps the poster's aspect ratio: 750 × 1334 at 1232 high gives (int)(750 / 1334 × 1232)
        // = 692 wide.
        params.width = (int) (p_w *1.0/p_h*box_h);
        params.height = box_h;
        image_box.setLayoutParams(params);

        image_view = findViewById(R.id.image_view);
        image_view.setImageUrl(invite.optString("pic"),MyApp.imageLoader());
        String code_url = preferences.getString("invite_url","");
        
        qr_code_view = findViewById(R.id.qr_code_view);
        RelativeLayout.LayoutParams qrParams = (RelativeLayout.LayoutParams) qr_code_view.getLayoutParams();
        // The QR side and both margins use the same rate, so qr_w 200 becomes (int)(0.924 × 200) =
        // 184px.
        int w = (int) (rate * invite.optInt("qr_w"));
        qrParams.height = w;
        qrParams.width = w;
        qrParams.topMargin = (int) (rate *invite.optInt("qr_y"));
        qrParams.leftMargin = (int) (rate *invite.optInt("qr_x"));
        qr_code_view.setLayoutParams(qrParams);
        // The QR bitmap is made at the view's pixel size, so it needs no rescaling.
        Bitmap bitmap = NetUtils.generateQRBitmap(code_url, w, w);
        qr_code_view.setImageBitmap(bitmap);


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.help_btn:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title","规则说明");
                intent.putExtra("url", Utils.HTML_URL_PRE+"invite_desc.html");
                startActivity(intent);
                break;
            case R.id.share_link:
                SharedPreferences preferences = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                // The shared text is the title, a space, then the link; with both keys missing
                // only a space is sent.
                String title = preferences.getString("invite_title", "");

                String invite_url = preferences.getString("invite_url", "");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + " " + invite_url);
                startActivity(sendIntent);
                break;
            case R.id.share_pic:
                // saveBitmap returns before any chooser or permission result, so the button is
                // re-enabled straight away.
                view.setClickable(false);
                save_click = false;
                saveBitmap();
                view.setClickable(true);
                break;
            case R.id.save_pic:
                view.setClickable(false);
                save_click = true;
                // Marks the poster as kept, which prevents onDestroy from deleting it.
                save = true;
                saveBitmap();
                view.setClickable(true);
                break;
            case R.id.code_invite_btn:
                // Invite2Activity finishes at once unless "code_invite_pics" is cached in the
                // "user" preferences.
                startActivity(new Intent(this, Invite2Activity.class));
                break;
        }
    }

    /**
     * Renders image_box to a bitmap, stores it, then shares it or confirms the save according to
     * save_click. Without storage permission it requests it with code 0xFF and returns;
     * onPermissionsGranted runs it again.
     */
    public void saveBitmap() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TbkEasyPermissions.requestPermissions(this, "保存图片需要访问您的存储卡", 0xFF, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        Bitmap loadBitmapFromView = NetUtils.loadBitmapFromView(image_box);
        // Android 11 and up store through Utils.saveImageToGallery; an existing localUri skips the
        // write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(localUri==null)
                localUri = Utils.saveImageToGallery(loadBitmapFromView, "INVITE");
            if(localUri == null){
                MyToast.Toast("海报保存失败");
                return;
            }
            if(!save_click){
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(localUri);
                sendBroadcast(intent);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, localUri);
                sendIntent.setType("image/*");
                startActivity(Intent.createChooser(sendIntent, "选择分享方式"));
            }else {
                qa2wx("邀请海报已保存");
            }
            return;
        }



        // Below Android 11 this single file name is always used; deleting it first lets the new
        // bitmap replace the old one.
        File file = new File(Utils.filePath(), "tbk_invite.png");
        if (file.exists()) {
            file.delete();
        }
        if(BitmapUtils.toFile(loadBitmapFromView, file)){

            // Above API 24 (N) a FileProvider content Uri is built; N and lower use a plain file
            // Uri.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N){
                localUri = FileProvider.getUriForFile(this, "com.garleto.daka0401.fileprovider", file);
            }else {
                localUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(localUri);
            sendBroadcast(intent);

            if(!save_click){
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share intent uses ResUtils.formatFileToUri for the file, while localUri
                // feeds the scan broadcast and the cleanup in onDestroy.
                Uri uri = ResUtils.formatFileToUri(file);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/*");
                startActivity(Intent.createChooser(sendIntent, "选择分享方式"));
            }else {
                qa2wx("邀请海报已保存");
            }
        }else {
            MyToast.Toast("海报保存失败");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 20202020){
            if(localUri!=null && !save){
                Utils.deleteUri(localUri);
                scanFile(localUri);
                localUri = null;
            }
        }
    }

    /**
     * Asks the media scanner to re-index the Uri so the gallery shows additions and removals.
     */
    private void scanFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        saveBitmap();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    protected void onDestroy() {
        // Deletes and rescans a poster that was only written for sharing, so it does not stay in
        // storage after the screen closes.
        if(localUri!=null && !save){
            Utils.deleteUri(localUri);
            scanFile(localUri);
            localUri = null;
        }
        super.onDestroy();
    }
}
