/*
 * Shows an invite poster built from a cached JSON description, and lets the user share a link,
 * share or save the poster image, or copy text. onCreate reads the first poster entry from the
 * "user" preferences. It sizes the image box to fit the free screen height and scales the QR code
 * and the code label by the same ratio. Sharing and saving both go through saveBitmap, which
 * snapshots image_box and writes it to the gallery on Android 11 and up, or to a fixed file below
 * that. The save flag decides whether onActivityResult or onDestroy deletes that image again; if
 * storage permission is missing, saveBitmap requests it and onPermissionsGranted calls it again.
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
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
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

public class Invite2Activity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    NetworkImageView image_view;
    ImageView qr_code_view;
    RelativeLayout image_box;
    /**
     * First entry of the cached poster list; its w, h, qr_w, qr_y, code_y and code_size values are
     * in poster pixels and are scaled to screen pixels in onCreate.
     */
    JSONObject invite;
    /**
     * Set by the save button and not cleared anywhere in this class, so once a save happens the
     * written image is kept rather than deleted on result or destroy.
     */
    private boolean save = false;
    TextView invite_code_lab;
    /**
     * Picks the branch at the end of saveBitmap: true shows the saved message, false opens the
     * share chooser. It is set before each call, so a retry after the permission grant reuses the
     * last choice.
     */
    private boolean save_click;
    /**
     * Uri of the last written poster; on Android 11 and up a non-null value is reused instead of
     * inserting another gallery entry.
     */
    private Uri localUri;
    TextView invite_code_view;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite2);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.share_link).setOnClickListener(this);
        findViewById(R.id.share_pic).setOnClickListener(this);
        findViewById(R.id.save_pic).setOnClickListener(this);
        findViewById(R.id.copy_code_btn).setOnClickListener(this);
        findViewById(R.id.copy_appname_btn).setOnClickListener(this);
        invite_code_lab = findViewById(R.id.invite_code_lab);
        image_box = findViewById(R.id.image_box);






        SharedPreferences preferences = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
        String pics_data = preferences.getString("code_invite_pics","");
        // finish does not end onCreate. With an empty string the parse below throws, the list
        // stays null, and the null check returns.
        if(TextUtils.isEmpty(pics_data)){
            finish();
        }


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

        int p_w = invite.optInt("w");
        int p_h = invite.optInt("h");
        // Free height for the poster: screen height minus 112dp and 90dp of reserved space and the
        // status bar. For example, at density 3 with a 2000px screen and a 72px status bar, 2000 -
        // 336 - 270 - 72 = 1322.
        int box_h = MyApp.height- Utils.dp2px(112) - Utils.dp2px(90) - MyApp.statusBarHeight;
        // Scale from poster pixels to screen pixels, for example 1322 / 1334 ≈ 0.991 for a poster
        // 1334 high.
        double rate = box_h *1.0/ p_h;
        RelativeLayout.LayoutParams boxParams = (RelativeLayout.LayoutParams) image_box.getLayoutParams();
        // Keeps the poster's aspect ratio: a 750 × 1334 poster in a 1322px box becomes (int)(750 /
        // 1334 × 1322) = 743 wide.
        boxParams.width = (int) (p_w *1.0/p_h*box_h);
        boxParams.height = box_h;
        image_box.setLayoutParams(boxParams);

        image_view = findViewById(R.id.image_view);
        image_view.setImageUrl(invite.optString("pic"),MyApp.imageLoader());
        String code_url = preferences.getString("code_invite_url","");

        qr_code_view = findViewById(R.id.qr_code_view);
        RelativeLayout.LayoutParams qrParams = (RelativeLayout.LayoutParams) qr_code_view.getLayoutParams();
        // The QR side is scaled by the same rate, so qr_w 200 gives (int)(0.991 × 200) = 198px.
        int w = (int) (rate * invite.optInt("qr_w"));
        qrParams.height = w;
        qrParams.width = w;
        // Only the top margin is set, so the layout file alone sets the QR code's horizontal
        // position.
        qrParams.topMargin = (int) (rate *invite.optInt("qr_y"));
        qr_code_view.setLayoutParams(qrParams);
        // The QR bitmap is generated at the view's exact pixel size, so it is not rescaled when
        // drawn.
        Bitmap bitmap = NetUtils.generateQRBitmap(code_url, w, w);
        qr_code_view.setImageBitmap(bitmap);



        SharedPreferences preferences_config = MyApp.context().getSharedPreferences("config", MODE_PRIVATE);
        invite_code_view = findViewById(R.id.invite_code_view);
        invite_code_view.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams codeParams = (RelativeLayout.LayoutParams) invite_code_view.getLayoutParams();
        // The code label's vertical position and its pixel text size use the same rate, so they
        // stay aligned with the poster artwork at any screen size.
        codeParams.topMargin = (int) (rate * invite.optInt("code_y"));
        invite_code_view.setLayoutParams(codeParams);


        int codeSize = (int) (rate * invite.optInt("code_size"));
        invite_code_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,codeSize);

        // The same stored invite code is drawn on the poster with a prefix and shown bare in the
        // separate label.
        String invitecode = preferences.getString("invitecode","");
        invite_code_view.setText("邀请码："+invitecode);
        invite_code_lab.setText(invitecode);

    }

    @Override
    public void onClick(View view) {
        // Every clickable view registered in onCreate is handled here by its id.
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
                // The shared text is the stored title, a space, then the link; if both keys are
                // missing the text is a single space.
                SharedPreferences preferences = MyApp.context().getSharedPreferences("user", MODE_PRIVATE);
                String title = preferences.getString("code_invite_title", "");

                String invite_url = preferences.getString("code_invite_url", "");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + " " + invite_url);
                startActivity(sendIntent);
                break;
            case R.id.share_pic:
                // saveBitmap runs on the UI thread and returns before any chooser or permission
                // result arrives, so the button becomes clickable again right after it returns.
                view.setClickable(false);
                save_click = false;
                saveBitmap();
                view.setClickable(true);
                break;
            case R.id.save_pic:
                view.setClickable(false);
                save_click = true;
                // Marks the image as kept, which stops later cleanup from deleting it.
                save = true;
                saveBitmap();
                view.setClickable(true);
                break;
            case R.id.copy_code_btn:
                // copyText reports success as a boolean, and that result picks the toast shown.
                if(!copyText(MyApp.context().getSharedPreferences("user",MODE_PRIVATE).getString("invitecode",""))){
                    MyToast.Toast("复制失败");
                }else {
                    MyToast.Toast("复制成功");
                }
                break;
            case R.id.copy_appname_btn:
                if(!copyText("淘券日记")){
                    MyToast.Toast("复制失败");
                }else {
                    MyToast.Toast("复制成功");
                }
                break;

        }
    }

    /**
     * Renders image_box to a bitmap, stores it, then shares it or confirms the save depending on
     * save_click. Without storage permission it asks for it (request code 0xFF) and stops;
     * onPermissionsGranted calls this method again.
     */
    public void saveBitmap() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TbkEasyPermissions.requestPermissions(this, "保存图片需要访问您的存储卡", 0xFF, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // The snapshot covers image_box and the views drawn inside it, so the QR code and the code
        // text end up in the saved image.
        Bitmap loadBitmapFromView = NetUtils.loadBitmapFromView(image_box);

        // On Android 11 and up the image goes through Utils.saveImageToGallery instead of a direct
        // file path. An existing localUri skips the write, so a repeated tap shares the same
        // entry.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            if(localUri==null)
             localUri = Utils.saveImageToGallery(loadBitmapFromView, "INVITE");
            if(localUri==null){
                MyToast.Toast("海报保存失败");
                return;
            }

            // Sharing uses request code 20202020, so that onActivityResult can remove the
            // temporary image once the chooser returns.
            if(!save_click){
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(localUri);
                sendBroadcast(intent);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, localUri);
                sendIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(sendIntent, "选择分享方式"), 20202020);
            }else {
                qa2wx("邀请海报已保存");
            }
            return;
        }



        // Before Android 11 the poster always goes to this one file name; the old copy is deleted
        // first so the new bitmap replaces it.
        File file = new File(Utils.filePath(), "tbk_2invite.png");
        if (file.exists()) {
            file.delete();
        }
        if(BitmapUtils.toFile(loadBitmapFromView, file)){

            // Above API 24 (N) a FileProvider content Uri is used; N and lower get a plain file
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

                // The share intent gets its Uri from ResUtils.formatFileToUri rather than from
                // localUri, which only feeds the scan broadcast and later cleanup.
                Uri uri = ResUtils.formatFileToUri(file);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(sendIntent, "选择分享方式"), 20202020);
            }else {
                qa2wx("邀请海报已保存");
            }
        }else {
            MyToast.Toast("海报保存失败");
        }
    }


    /**
     * When the share chooser returns and nothing was saved, the shared image is deleted and
     * rescanned so the gallery drops it. Clearing localUri makes the next share write a fresh
     * image.
     */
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
     * Asks the media scanner to re-index the given Uri so the gallery reflects an added or deleted
     * image.
     */
    private void scanFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls back onPermissionsGranted or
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
        // Same cleanup as after the chooser, for when the screen closes before a share result
        // arrives.
        if(localUri!=null && !save){
            Utils.deleteUri(localUri);
            scanFile(localUri);
            localUri = null;
        }

        super.onDestroy();
    }
}
