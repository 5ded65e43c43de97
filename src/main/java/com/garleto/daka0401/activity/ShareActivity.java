/*
 * Runs a share screen for one product, which arrives in the intent as JSON along with optional
 * links, a token and extra pictures. The main picture and the extra pictures become one list for a
 * horizontal picker. Two texts are built: a share text, rebuilt by refreshInfo whenever a selector
 * is toggled, and a comment text. Either text can be copied. saveBitmap2 writes each selected
 * picture to storage and counts down total. The last picture to finish, or to fail to load, calls
 * shareAction, which either reports a save or opens the system chooser. Three URI lists record
 * what was produced and what was saved. onActivityResult and onDestroy use them to delete files
 * that were only shared and to keep saved ones.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.ShareImageAdaper;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.ResUtils;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ShareActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Product JSON from the intent. The activity finishes if it is missing or cannot be parsed.
     */
    protected JSONObject item;
    protected String tb_id;
    protected JSONArray small_images;
    protected ShareImageAdaper adapter;
    protected String desc; // 描述 guide_article / desc_txt
    protected TextView desc_selector;
    protected TextView tkl_selector, ua_selector; // 淘口令
    protected TextView zhuanTv;
    protected String expect;
    protected String share_content;
    protected String share_link;
    protected String invite_url;
    protected String shibboleth; // 淘口令
    protected int isPdd = 0; // 平台：1拼多多 2京东 3唯品会 4苏宁 7抖音
    protected RecyclerView recyclerView;
    protected EditText shareContent, commentView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Intent intent = getIntent();

        if (intent != null) {
            shibboleth = intent.getStringExtra("shibboleth");
            share_link = intent.getStringExtra("share_link");
            share_content = intent.getStringExtra("share_content");
            invite_url = intent.getStringExtra("invite_url");
            isPdd = intent.getIntExtra("isPdd", 0);
            String small_images_str = intent.getStringExtra("small_images");
            try {
                // A missing small_images string and a malformed one both end up as an empty array,
                // so the merge loop below can still run.
                if (TextUtils.isEmpty(small_images_str)) {
                    small_images = new JSONArray();
                } else {
                    small_images = new JSONArray(small_images_str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                small_images = new JSONArray();
            }
            String itemStr = intent.getStringExtra("item");
            if (!TextUtils.isEmpty(itemStr)) {
                try {
                    item = new JSONObject(itemStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // finish only schedules closing, so the return is needed to stop the rest of setup
                // from using a null item.
                finish();
                return;
            }
        }

        // Also covers an item string that failed to parse.
        if (item == null) {
            finish();
            return;
        }

        tb_id = item.optString("tb_id", "");

        // The main picture goes first, then each extra picture that differs from it. For example,
        // picture A with extras [A, B] gives [A, B].
        JSONArray images = new JSONArray();

        String picture = item.optString("picture");
        if (!TextUtils.isEmpty(picture)) {
            images.put(picture);
        }

        for (int i = 0; small_images != null && i < small_images.length(); i++) {
            String image = small_images.optString(i);
            if (TextUtils.isEmpty(picture) || !picture.equals(image)) {
                images.put(image);
            }
        }
        // When picture is present, the main picture sits at index 0. saveBitmap2 treats index 0
        // specially when share_link is set.
        small_images = images;

        // The share picture name is keyed on tb_id. Any bitmap cached under that key is dropped
        // from the image cache.
        SHARE_PIC_PATH = "SHARE_QR_" + tb_id + ".png";
        MyApp.imageLoader().imageCache().remove(SHARE_PIC_PATH);

        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.copy_tkl).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);
        ua_selector = findViewById(R.id.ua_selector);
        ua_selector.setOnClickListener(this);
        // The app-invite lines can only be chosen when an invite_url was passed in.
        if (TextUtils.isEmpty(invite_url)) {
            ua_selector.setVisibility(View.GONE);
        } else {
            ua_selector.setVisibility(View.VISIBLE);
        }
        tkl_selector = findViewById(R.id.tkl_selector);
        // Starts selected, so the token is in the composed text by default. The selector is hidden
        // when isPdd is nonzero or a ready share_content was passed in.
        tkl_selector.setSelected(true);
        tkl_selector.setOnClickListener(this);
        if (isPdd != 0 || !TextUtils.isEmpty(share_content)) {
            tkl_selector.setVisibility(View.GONE);
        } else {
            tkl_selector.setVisibility(View.VISIBLE);
        }

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ShareActivity.this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ShareImageAdaper(small_images, item, share_link);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(2);

        findViewById(R.id.share_pic).setOnClickListener(this);

        shareContent = findViewById(R.id.shareContent);
        zhuanTv = findViewById(R.id.zhuanTv);

        expect = Utils.convert2Point(item.optInt("expect"));
        // The ratio passed to convert3Point is expect * 10000.0 / endprice. For example, expect
        // 150 and endprice 3000 give 500.0.
        String percent = Utils.convert3Point(item.optInt("expect") * 10000.0 / item.optInt("endprice"));
        // When expect is not below endprice, both texts become a placeholder. This also covers
        // endprice 0 with a non-negative expect, where the division gives an infinite or NaN
        // value.
        if (item.optInt("expect") >= item.optInt("endprice")) {
            expect = "xx";
            percent = "xx";
        }
        zhuanTv.setText("该商品佣金比例为" + percent + "%（预估为" + expect + "元）");

        findViewById(R.id.zhuan_box).setOnClickListener(this);

        desc_selector = findViewById(R.id.desc_selector);
        desc_selector.setOnClickListener(this);
        // guide_article is preferred. The literal string "null", which org.json's optString
        // returns for a JSON null, counts as missing.
        desc = item.optString("guide_article");
        if (TextUtils.isEmpty(desc) || desc.equals("null")) {
            desc = item.optString("desc_txt");
        }
        refreshInfo();

        commentView = findViewById(R.id.comment);

        String comment = "";
        // The token takes priority. Otherwise the comment is the order link for the platform given
        // by isPdd. With neither, the comment stays empty.
        if (!TextUtils.isEmpty(shibboleth)) {
            comment += shibboleth;
        } else if (isPdd == 4 && !TextUtils.isEmpty(share_link)) {
            comment = "【苏宁】下单地址：" + share_link;
        } else if (isPdd == 3 && !TextUtils.isEmpty(share_link)) {
            comment = "【唯品会】下单地址：" + share_link;
        } else if (isPdd == 2 && !TextUtils.isEmpty(share_link)) {
            comment = "【京东】下单地址：" + share_link;
        } else if (isPdd == 1 && !TextUtils.isEmpty(share_link)) {
            comment = "【拼多多】下单地址：" + share_link;
        } else if (isPdd == 7 && !TextUtils.isEmpty(share_link)) {
            comment = "【抖音】下单地址：" + share_link;
        }
        commentView.setText(comment);

        findViewById(R.id.desc_cp).setOnClickListener(this);
        findViewById(R.id.comment_cp).setOnClickListener(this);
    }

    public void refreshInfo() {
        // With no ready share_content, the text is composed from the item fields. Otherwise the
        // given text is used and only the invite lines can be added to it.
        if (TextUtils.isEmpty(share_content)) {
            String price = Utils.convert2Point(item.optString("price"));
            String endprice = Utils.convert2Point(item.optString("endprice"));
            String shorttitle = item.optString("shorttitle");
            String title = item.optString("title");

            String content = "";
            String shownTitle = "";
            // shorttitle is preferred, and the full title is used when it is empty.
            if (TextUtils.isEmpty(shorttitle)) {
                shownTitle = title;
            } else {
                shownTitle = shorttitle;
            }

            content += shownTitle + "\n" +
                    "-----------------\n" +
                    "【原价】" + price + "元\n" +
                    "【券后】" + endprice + "元\n";
            // The invite lines are added only when an invite_url exists and its selector is on.
            if (!TextUtils.isEmpty(invite_url) && ua_selector.isSelected()) {
                content += "【APP下单再省】" + expect + "元\n" +
                        "【APP下载地址】" + invite_url + "\n";
            }

            // The description selector is shown only when there is a description. Its text goes in
            // only while the selector is selected, and it starts unselected.
            if (!TextUtils.isEmpty(desc) && !desc.equals("null")) {
                desc_selector.setVisibility(View.VISIBLE);
                if (desc_selector.isSelected()) {
                    content += "【推荐理由】" + desc + "\n";
                }
            } else {
                desc_selector.setVisibility(View.GONE);
            }

            // The platform link always ends the text. The token is added only when no platform
            // branch matches and the token selector is on.
            if (isPdd == 7 && !TextUtils.isEmpty(share_link)) {
                content += "-----------------\n" +
                        "【抖音】下单地址：" + share_link;
            } else if (isPdd == 4 && !TextUtils.isEmpty(share_link)) {
                content += "-----------------\n" +
                        "【苏宁】下单地址：" + share_link;
            } else if (isPdd == 3 && !TextUtils.isEmpty(share_link)) {
                content += "-----------------\n" +
                        "【唯品会】下单地址：" + share_link;
            } else if (isPdd == 2 && !TextUtils.isEmpty(share_link)) {
                content += "-----------------\n" +
                        "【京东】下单地址：" + share_link;
            } else if (isPdd == 1 && !TextUtils.isEmpty(share_link)) {
                content += "-----------------\n" +
                        "【拼多多】下单地址：" + share_link;
            } else if (tkl_selector.isSelected() && !TextUtils.isEmpty(shibboleth)) {
                content += "-----------------\n" + shibboleth;
            }

            // Trimming drops the trailing newline left by the last field line.
            shareContent.setText(content.trim());
        } else {
            // A ready share_content never gets the description, so that selector is hidden.
            desc_selector.setVisibility(View.GONE);
            String content = share_content.trim();

            if (!TextUtils.isEmpty(invite_url) && ua_selector.isSelected()) {
                content += "\n-----------------\n" +
                        "【APP下单再省】" + expect + "元\n" +
                        "【APP下载地址】" + invite_url;
            }

            shareContent.setText(content);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.desc_selector:
            case R.id.tkl_selector:
            case R.id.ua_selector:
                // All three selectors toggle their own state and then rebuild the share text from
                // the current selections.
                view.setSelected(!view.isSelected());
                refreshInfo();
                break;
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.help_btn:
                Intent intent = new Intent(ShareActivity.this, WebActivity.class);
                intent.putExtra("title", "帮助说明");
                intent.putExtra("url", Utils.HTML_URL_PRE + "share_desc.html");
                startActivity(intent);
                break;
            // Both buttons run the same save, and isDownload tells shareAction what to do
            // afterwards. copy_tkl only saves the pictures, while share_pic opens the chooser.
            case R.id.share_pic:
                view.setClickable(false);
                isDownload = false;
                saveBitmap2();
                view.setClickable(true);
                break;
            case R.id.copy_tkl:
                view.setClickable(false);
                isDownload = true;
                saveBitmap2();
                view.setClickable(true);
                break;
            case R.id.select_all:
                adapter.select_all();
                break;
            case R.id.zhuan_box:
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                customBuilder.setTitle("说明")
                        .setMessage("此处仅为预估，实际佣金以实际结算为准，可能会有变化，与实际付款金额有关");
                customBuilder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                customBuilder.create().show();
                break;
            case R.id.desc_cp:
                if (copyText("" + shareContent.getText().toString().trim())) {
                    qa2wx("分享文案已复制");
                } else {
                    MyToast.Toast("复制失败");
                }
                break;
            case R.id.comment_cp:
                // Only the trimmed comment text is copied, and the copy result decides which
                // message is shown.
                if (copyText("" + commentView.getText().toString().trim())) {
                    qa2wx("评论文案已复制");
                } else {
                    MyToast.Toast("复制失败");
                }
                break;
        }
    }

    boolean isDownload = false; // 是否是单纯保存
    /**
     * Count of selected pictures still pending in the current saveBitmap2 run.
     */
    public int total;
    /**
     * Files produced in the current run only. This list is rebuilt each time saveBitmap2 gets past
     * the permission check.
     */
    ArrayList<Uri> listLoadedShareUris = new ArrayList<>();
    /**
     * Files the user saved. They are kept when the other files are deleted.
     */
    ArrayList<Uri> downloadUris = new ArrayList<>();
    /**
     * Every file produced across all runs, without duplicates. This is the list cleaned up after
     * sharing and on destroy.
     */
    ArrayList<Uri> allShareUris = new ArrayList<>();

    /**
     * Static fields, so every instance of this activity uses the same values. onDestroy resets
     * both.
     */
    public static String SHARE_PIC_PATH;
    public static Uri SHARE_PIC_URI;

    public void saveBitmap2() { // 下载图片保存到本地
        // Without storage permission this only asks for it, using request code 155.
        // onPermissionsGranted then calls this method again, and isDownload keeps the value set by
        // the button.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TbkEasyPermissions.requestPermissions(ShareActivity.this, "保存图片需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            ArraySet<Integer> selected = adapter.getSelected();

            // A fresh list is made for each run, so shareAction only sees this run's files.
            listLoadedShareUris = new ArrayList<>();

            // total counts the selected images still pending. Each finished or failed image
            // decrements it, and the one that reaches 0 opens shareAction.
            total = selected.size();
            if (total == 0) { // 一张没选，直接调起分享界面
                shareAction();
            }

            for (int i = 0; i < small_images.length(); i++) {
                if (selected.contains(i)) {
                    // When share_link is set, index 0 uses the prepared share picture instead of
                    // downloading the image. From Android 11 that is SHARE_PIC_URI; before that it
                    // is the file named by SHARE_PIC_PATH.
                    if (i == 0 && !TextUtils.isEmpty(share_link)) {
                        Uri sharePicUri = null;

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
                            sharePicUri = SHARE_PIC_URI;
                        } else { // Android 11 之前 sdcard path
                            if (!TextUtils.isEmpty(SHARE_PIC_PATH)) {
                                File file = new File(Utils.filePath(), SHARE_PIC_PATH);
                                scanFile(file);
                                sharePicUri = ResUtils.formatFileToUri(file);
                            }
                        }

                        // A null URI or one already in the list is skipped, but the picture still
                        // counts as done.
                        if (sharePicUri != null && !listLoadedShareUris.contains(sharePicUri)) {
                            listLoadedShareUris.add(sharePicUri);
                        }
                        // This branch counts down right away. If it is the only selection,
                        // shareAction runs before the loop ends.
                        total--;
                        if (total == 0) {
                            shareAction();
                        }
                    } else {
                        String pic = small_images.optString(i);
                        MyApp.imageLoader().get(pic, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed download still counts down, so shareAction runs even
                                // when some pictures fail.
                                total--;
                                if (total == 0) {
                                    shareAction();
                                }
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                // Volley's ImageLoader may first call back with no bitmap when the
                                // image is not cached, then again once it is loaded. Only a
                                // callback with a usable bitmap counts down.
                                Bitmap bmp = container.getBitmap();
                                if (bmp != null && !bmp.isRecycled()) { // 如果已经加载到图片
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11
                                        Uri uri = Utils.saveImageToGallery(bmp);
                                        listLoadedShareUris.add(uri);
                                    } else { // Android 11 之前 sdcard path
                                        // The file name comes from the URL's hash, so the same
                                        // picture overwrites the same file each time.
                                        String name = "sharePic" + pic.hashCode() + ".png";
                                        File f = new File(Utils.filePath(), name);
                                        // If writing fails, no URI is added but the picture is
                                        // still counted as done.
                                        if (BitmapUtils.toFile(bmp, f)) {
                                            scanFile(f);
                                            Uri uri = ResUtils.formatFileToUri(f);
                                            if (!listLoadedShareUris.contains(uri)) {
                                                listLoadedShareUris.add(uri);
                                            }
                                        }
                                    }
                                    total--;
                                    if (total == 0) { // 调起分享界面
                                        shareAction();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public void shareAction() { // 调起分享
        // This run's files are added to the cumulative list so later cleanup can find them.
        for (int i = 0; i < listLoadedShareUris.size(); i++) {
            if (!allShareUris.contains(listLoadedShareUris.get(i))) {
                allShareUris.add(listLoadedShareUris.get(i));
            }
        }
        if (isDownload) {
            // When only saving, this run's files are marked as saved and are excluded from every
            // deletion.
            for (int i = 0; i < listLoadedShareUris.size(); i++) {
                if (!downloadUris.contains(listLoadedShareUris.get(i))) {
                    downloadUris.add(listLoadedShareUris.get(i));
                }
            }
        }

        // Nothing saved, e.g. every selected picture failed to load, is not reported as saved.
        if (isDownload && listLoadedShareUris.size() == 0) {
            MyToast.Toast("保存失败");
            return;
        }
        if (isDownload) {
            qa2wx("图片保存成功");
            return;
        }

        // When sharing with no files, for example when nothing was selected or every download
        // failed, the chooser is not opened.
        if (listLoadedShareUris.size() == 0) {
            MyToast.Toast("未选择分享图片");
            return;
        }

        Intent intent = new Intent();
        // One file goes out with ACTION_SEND and a single stream. Several files go out with
        // ACTION_SEND_MULTIPLE and a list of streams.
        if (listLoadedShareUris.size() == 1) {
            // 分享图片单张
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, listLoadedShareUris.get(0));
        } else {
            // 分享图片多张
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listLoadedShareUris);
        }
        Intent chooser = Intent.createChooser(intent, "选择分享方式");
        // This request code is what onActivityResult checks for before running the cleanup.
        startActivityForResult(chooser, 20202020);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20202020) {
            TbkLog.e("onActivityResult", "onActivityResult:" + resultCode);
            // After the chooser returns, files that were only shared are deleted. Saved files are
            // kept, and so is the share picture in both its URI and file forms, because onDestroy
            // handles it.
            Uri sharePicFileUri = TextUtils.isEmpty(SHARE_PIC_PATH) ? null : ResUtils.formatFileToUri(new File(Utils.filePath(), SHARE_PIC_PATH));
            for (int i = 0; i < allShareUris.size(); i++) {
                Uri uri = allShareUris.get(i);
                if (uri != null && !downloadUris.contains(uri) && !uri.equals(SHARE_PIC_URI) && !uri.equals(sharePicFileUri)) {
                    Utils.deleteUri(uri);
                    // A media scan follows each delete so that gallery listings drop the file.
                    scanFile(uri);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Retries the save with the same isDownload once permission is granted. The request code
        // is not checked.
        saveBitmap2();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected void onDestroy() {
        // On exit the share picture is deleted unless it was saved, in its Android 11 URI form and
        // in its file form. Then every other file that was not saved is deleted.
        if (SHARE_PIC_URI != null && !downloadUris.contains(SHARE_PIC_URI)) {
            Utils.deleteUri(SHARE_PIC_URI);
            scanFile(SHARE_PIC_URI);
        }
        SHARE_PIC_URI = null;

        if (!TextUtils.isEmpty(SHARE_PIC_PATH)) {
            File file = new File(Utils.filePath(), SHARE_PIC_PATH);
            if (file.exists()) {
                // The file form is checked through a file URI built from the path, and it is only
                // deleted if the file still exists.
                Uri sharePicUri = Uri.fromFile(file);
                if (!downloadUris.contains(sharePicUri)) {
                    Utils.deleteUri(sharePicUri);
                    scanFile(sharePicUri);
                }
            }
        }
        // Both static fields are cleared so that a later instance starts without an old share
        // picture.
        SHARE_PIC_PATH = null;

        for (int i = 0; i < allShareUris.size(); i++) {
            Uri uri = allShareUris.get(i);
            if (!downloadUris.contains(uri)) { // 除去所有单纯的保存
                Utils.deleteUri(uri);
                scanFile(uri);
            }
        }
        super.onDestroy();
    }

    /**
     * Above Android N the scan is given a FileProvider content URI, and a plain file URI
     * otherwise. The authority string must match the provider declared for this package.
     */
    public static void scanFile(File file) {
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(MyApp.context(), "com.garleto.daka0401.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        scanFile(uri);
    }

    /**
     * The media-scan broadcast lets gallery apps notice a file that was written or deleted.
     */
    private static void scanFile(Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        MyApp.context().sendBroadcast(mediaScanIntent);
    }
}
