/*
 * Shows one product's detail page from a JSON item passed in the launching intent, then refreshes
 * it from the goods-info API. Images in small_images fill a square ViewPager carousel, with one
 * indicator dot per image, and a Timer advances it every 3.5 seconds. The buy and share buttons
 * call the share API for the same tb_id. When no access token exists, they first open Reg2Activity
 * for a result and retry from onActivityResult. A share then asks for storage permission through
 * EasyPermissions before ShareActivity opens, and the permission callbacks resume the step that
 * was waiting.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class Detail2Activity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks{

    protected ScrollView scrollView;
    protected View backBtn;
    protected TextView buyBtn,shareBtn;
    protected TextView titleTv,priceTv,endpriceTv,couponTv,volumeTv,zhuanTv,expectTxt;
    protected View couponView,desc_box;
    protected TextView desc_tv;
    protected ViewPager bannersViewPager;

    /**
     * Request codes for the login screen. onActivityResult uses them to know whether buy (XD) or
     * share (FX) was waiting on the login.
     */
    private static final int XD_CODE = 27801, FX_CODE = 27802;
    protected String api, api_share;
    protected String tb_id;
    /**
     * These are filled only by a successful share API reply and are read by openShareActivity
     * afterwards.
     */
    protected String taobaoUrl, shibboleth, share_link, share_content;
    protected JSONObject item;
    /**
     * Never null after onCreate, so showBanners and tag_init can loop on its length even when
     * there are no images.
     */
    protected JSONArray small_images;
    protected LinearLayout indicators;
    protected View[] indicatorViews;
    protected BannersAdapter bannersAdapter;
    protected ArrayList<View> bannerViews = new ArrayList<>();
    /**
     * The share reply stores expect here; measuredHeight is only set to -1 in onCreate.
     */
    protected int measuredHeight,expect;
    protected Handler mHandler;//在onCreate中定义
    protected View videoBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        measuredHeight = -1;
        setContentView(R.layout.activity_detail2);
        Intent intent = getIntent();
        String dataStr = intent.getStringExtra("data");
        api = NetUtils.API_GOODS_INFO;
        api_share = NetUtils.API_TLJSHARE;
        // If the extra is missing or is not valid JSON, item stays null and the screen waits for
        // the info API reply to fill it.
        if (dataStr != null) {
            try {
                item = new JSONObject(dataStr);
            } catch (JSONException e) {
            }
        }
        // An explicit tb_id extra wins; the item's own tb_id is only the fallback.
        tb_id = intent.getStringExtra("tb_id");
        if (TextUtils.isEmpty(tb_id)) {
            if (item != null) {
                tb_id = item.optString("tb_id");
            }
        }
        if (item != null) {
            small_images = item.optJSONArray("small_images");
            // The images are moved out of item, so the item later sent to ShareActivity does not
            // carry them; they travel in their own extra instead.
            item.remove("small_images");
        }
        if (small_images == null) small_images = new JSONArray();
        // Views must be found before infoApi, because its reply callback writes to them.
        // configContent then fills them at once from the intent data.
        initView();
        infoApi();
        configContent();
        handler = new Handler();
        // The TimerTask runs on the Timer's background thread. It posts next() to the handler
        // created on the line above, so the ViewPager is only changed on the main thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                });
            }
        };
        if (this.timer == null) {
            // 3 * 1000 + 500 = 3500 ms, used both as the first delay and as the repeat period.
            int interval = 1000 * 3 + 500;
            timer = new Timer();
            timer.schedule(timerTask,interval,interval);
        }
        showBanners();
    }

    // The carousel stops with its screen.
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TbkLog.e("DetailPddActivity","DetailPddActivity:onResume");
        // Setting the adapter again on each resume rebuilds the carousel pages from bannerViews.
        bannersViewPager.setAdapter(bannersAdapter);
    }

    protected void initView() {
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        buyBtn = findViewById(R.id.buyBtn);
        buyBtn.setOnClickListener(this);
        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        bannersViewPager = findViewById(R.id.banners);
        bannersViewPager.setOffscreenPageLimit(2);
        zhuanTv = findViewById(R.id.zhuanTv);
        findViewById(R.id.zhuan_box).setOnClickListener(this);
        indicators = findViewById(R.id.indicators);
        videoBtn = findViewById(R.id.video);
        videoBtn.setOnClickListener(this);
        couponView = findViewById(R.id.couponView);
        titleTv = findViewById(R.id.title);
        endpriceTv = findViewById(R.id.endprice);
        priceTv = findViewById(R.id.price);
        volumeTv = findViewById(R.id.volume);
        couponTv = findViewById(R.id.coupon);
        desc_box = findViewById(R.id.desc_box);
        desc_tv = findViewById(R.id.desc_tv);
        expectTxt = findViewById(R.id.expect);
        findViewById(R.id.desc_cp).setOnClickListener(this);
        scrollView = findViewById(R.id.scrollView);
        // The banner box is made square: both sides equal MyApp.width, so a width of 1080 gives a
        // 1080 by 1080 box.
        RelativeLayout bannerView = findViewById(R.id.bannerBox);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (bannerView.getLayoutParams());
        params.width = MyApp.width;
        params.height = params.width;
        bannerView.setLayoutParams(params);
        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing the listener before adding it keeps one registration even if initView runs more
        // than once.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    protected void infoApi() {
        ContentValues params = new ContentValues();
        params.put("tb_id", tb_id);
        params.put("is_recommend", 1);

        apiAsyncTask = new ApiAsyncTask();
        // On code 200, the "info" object replaces item and the texts are filled again. A non-empty
        // "small_images" array is handed with the current array to the Utils helpers, then the
        // carousel is rebuilt. An empty or absent array keeps the current images. Any other code
        // only shows msg as a toast.
        apiAsyncTask.execute(api, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject json) {
                JSONObject jsonObject;
                if (code == 200) {
                    jsonObject = json.optJSONObject("info");
                    if (jsonObject != null) {
                        item = jsonObject;
                        configContent();
                    }
                    JSONArray smallImages = json.optJSONArray("small_images");
                    if (smallImages != null && smallImages.length() > 0) {
                        Utils.clearJSONArray(small_images);
                        Utils.appendJSONArray(smallImages, small_images);
                        showBanners();
                    }
                } else {
                    MyToast.customToast(msg);
                }
            }
        });
    }

    protected void configContent() {
        if (item == null) return;
        // ori_title is preferred; an empty ori_title falls back to title.
        String title = item.optString("ori_title");
        if (TextUtils.isEmpty(title)) {
            title = item.optString("title");
        }
        // The leading space is a slot for the shop icon. The span covers only index 0 to 1, so the
        // icon replaces that space and the title text follows it.
        SpannableString spannableString = new SpannableString(" " + title);
        // is_tmall equal to 1 picks the tmail2 icon; a missing or other value picks taobao2.
        int icon = item.optInt("is_tmall", 0) == 1 ? R.mipmap.tmail2 : R.mipmap.taobao2;
        Drawable drawable = MyApp.context().getResources().getDrawable(icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(spannableString);
        volumeTv.setText("月销量 " + item.optString("volume"));
        priceTv.setText("淘宝价 ¥" + Utils.convertMax2Point(item.optInt("price")));
        endpriceTv.setText("¥" + Utils.convertMax2Point(item.optInt("endprice")));

        // A coupon of 0 or less, or a missing coupon_value, hides the whole coupon view.
        int coupon = item.optInt("coupon_value");
        if (coupon > 0) {
            couponTv.setText(Utils.convertMax2Point(coupon) + "元");
            couponView.setVisibility(View.VISIBLE);
        } else {
            couponView.setVisibility(View.GONE);
        }
        expectTxt.setText("补贴：¥" + Utils.convert2Point(item.optInt("tlj")));
        //videoBtn
        if (TextUtils.isEmpty(item.optString("video_url"))) {
            videoBtn.setVisibility(View.GONE);
        } else {
            videoBtn.setVisibility(View.VISIBLE);
            // The URL is kept as the view's tag, and onClick reads it back when starting
            // VideoActivity.
            videoBtn.setTag(item.optString("video_url"));
        }
        // The server may override the button labels; an empty show_fx or show_xd keeps the
        // built-in text.
        String showFx = item.optString("show_fx");
        if (TextUtils.isEmpty(showFx)) {
            shareBtn.setText("分享收徒");
        } else {
            shareBtn.setText(showFx);
        }
        String showXd = item.optString("show_xd");
        if (TextUtils.isEmpty(showXd)) {
            buyBtn.setText("下单立减");
        } else {
            buyBtn.setText(showXd);
        }

        zhuanTv.setText( "特价商品无佣金返现，此单不在订单页显示");

        // optString returns the text "null" for a JSON null, so that value counts as empty here,
        // just like "". guide_article is used first and desc_txt is the fallback. The box is only
        // ever made visible here, never hidden again.
        String desc = item.optString("guide_article");
        if (TextUtils.isEmpty(desc) || desc.equals("null")) {
            desc = item.optString("desc_txt");
        }
        if (!TextUtils.isEmpty(desc) && !desc.equals("null")) {
            if (desc_box != null && desc_tv != null) {
                desc_box.setVisibility(View.VISIBLE);
                desc_tv.setText(desc);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Both buttons go through shareAction; true means buy, which opens Taobao, and false
            // means share.
            case R.id.shareBtn:
                shareAction(false);
                break;
            case R.id.buyBtn:
                shareAction(true);

                break;
            case R.id.zhuan_box:
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle("说明").setMessage("该商品为特惠商品，每个淘宝账号购买次数有数量限制，每次分享的口令使用次数有限").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
                break;
            case R.id.video: {
                Intent intent = new Intent(this, VideoActivity.class);
                // The tag was set in configContent; the button is only visible when video_url is
                // not empty.
                intent.putExtra("video", v.getTag().toString());
                startActivity(intent);
            }
                break;
            case R.id.desc_cp:
                // The copy result decides whether the copied message or "复制失败" is shown.
                if(copyText("" + desc_tv.getText().toString().trim())) {
                    qa2wx("推荐理由已复制");
                }else{
                    MyToast.customToast("复制失败");
                }
                break;
            case R.id.to_top_btn:
                scrollView.smoothScrollTo(0, 0);
                break;
        }
    }

    /**
     * Two paths: with no token, Reg2Activity opens for a result under XD_CODE or FX_CODE, and
     * onActivityResult retries. With a token, the share API is called with tb_id and either xd=1
     * or fx=1.
     */
    private void shareAction(boolean isClickXd) {
        String accesstoken = NetUtils.accesstoken();
        if (TextUtils.isEmpty(accesstoken)) {
            Intent intent = new Intent(this, Reg2Activity.class);
            if(isClickXd) {
                startActivityForResult(intent, XD_CODE);
            }else{
                startActivityForResult(intent, FX_CODE);
            }
        } else {

            ContentValues params = new ContentValues();
            params.put("tb_id", tb_id);
            if(isClickXd) {
                params.put("xd", 1);
            }else{
                params.put("fx", 1);
            }
            apiAsyncTask = new ApiAsyncTask();
            apiAsyncTask.execute(api_share, params, new ApiAsyncTask.OnApiListener() {

                @Override
                public void completionHandler(int code, String desc, JSONObject json) {
                    // The reply can arrive after the user has left the screen, so a finishing or
                    // destroyed activity ignores it.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (code == 200) {
                        // All share fields are stored before branching, because openShareActivity
                        // may run again later from onPermissionsGranted and needs them then.
                        taobaoUrl = json.optString("url");
                        expect = json.optInt("expect");
                        shibboleth = json.optString("shibboleth_info");
                        share_link = json.optString("share_link");//外部链接
                        share_content = json.optString("share_content");//分享文案
                        if(isClickXd) {
                            Utils.openTaobao(Detail2Activity.this, taobaoUrl);
                        }else{
                            openShareActivity();
                        }
                    } else if (1004 == code) {
                        Intent intent = new Intent(Detail2Activity.this, Reg2Activity.class);
                        startActivity(intent);
                    } else {
                        MyToast.Toast(desc);
                    }
                }
            });
        }
    }


    private void openShareActivity() {
        // Request code 155 connects to onPermissionsGranted, which calls this method again once
        // the storage permission is granted.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TbkEasyPermissions.requestPermissions(this, "图片素材需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("shibboleth", shibboleth);
            intent.putExtra("share_link", share_link);//外部链接
            intent.putExtra("share_content", share_content);//分享文案
            intent.putExtra("isPdd", 0);
            intent.putExtra("small_images", small_images.toString());
            // Before the info reply an item may be missing; ShareActivity closes without one.
            intent.putExtra("item", item != null ? item.toString() : null);
            startActivity(intent);
        }
    }

    private void showBanners() {
        // The old views are dropped first, so a second call after the info reply replaces the
        // carousel rather than adding to it.
        bannerViews.clear();
        for (int index = 0; index < small_images.length(); index++) {
            NetworkImageView imageView = new NetworkImageView(this);
            imageView.setDefaultImageResId(R.mipmap.default_box);
            imageView.setErrorImageResId(R.mipmap.default_box);
            imageView.setImageUrl(small_images.optString(index), MyApp.imageLoader());
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bannerViews.add(imageView);
        }
        // Setting the adapter again makes the ViewPager pick up the new list size and pages.
        bannersViewPager.setAdapter(bannersAdapter);

        //指示图标
        tag_init();
    }

    private void tag_init() {
        // One dot is made for each image and the first starts selected. With no images, the row
        // stays empty and indicatorViews has length 0.
        indicators.removeAllViews();
        indicatorViews = new View[small_images.length()];
        for (int index = 0; index < small_images.length(); index++) {
            indicatorViews[index] = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.setMargins(15, 5, 15, 5);
            indicatorViews[index].setLayoutParams(layoutParams);
            indicatorViews[index].setBackgroundResource(R.drawable.radio_selector);
            if (index == 0) {
                indicatorViews[index].setSelected(true);
            } else {
                indicatorViews[index].setSelected(false);
            }
            indicators.addView(indicatorViews[index]);
        }
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The length check skips positions that have no dot, for example while the dots are
            // being rebuilt. Otherwise the chosen dot is selected and every other dot is cleared.
            if (indicatorViews != null && indicatorViews.length > position) {
                indicatorViews[position].setSelected(true);
                int index = 0;
                while (index < indicatorViews.length) {
                    if (index != position) indicatorViews[index].setSelected(false);
                    index++;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    protected Timer timer;
    protected Handler handler;

    /**
     * Advances one page and wraps to the first at the end: with 4 images, page 3 plus 1 gives 4,
     * which equals getCount(), so it goes to 0.
     */
    private void next() {
        int position = bannersViewPager.getCurrentItem();
        position = position + 1;
        if (position == bannersAdapter.getCount()) {
            position = 0;
        }
        bannersViewPager.setCurrentItem(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 155 resumes the pending share. Code 10555 continues with save_imagefile_task.
        if (requestCode == 155) {//请求权限
            openShareActivity();
        }else if (requestCode == 10555) {//保存权限
            save_imagefile_task();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each denied request code gets its own toast, and nothing else happens.
        if (requestCode == 155) {
            MyToast.customToast("图片素材需要访问您的存储卡");
        }else if (requestCode == 10555) {//保存权限
            MyToast.customToast("图片保存需要访问您的存储卡");
        }
    }

    /**
     * Serves bannerViews directly as pages, so changes to that list take effect once the adapter
     * is set again.
     */
    private class BannersAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The size check covers pages that ViewPager destroys after showBanners has shrunk or
            // cleared the list.
            if (bannerViews.size() > position)
                container.removeView(bannerViews.get(position));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = bannerViews.get(position);
            // Banner views are reused across adapter resets. A view that still has a parent must
            // be detached first, because adding a view that has a parent throws an
            // IllegalStateException.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The retry runs for any result code; share2Action only goes on if a login actually
        // produced a token.
        if (requestCode == XD_CODE) {
            share2Action(true);
        }else if(requestCode == FX_CODE) {
            share2Action(false);
        }
    }

    private void share2Action(boolean isClickXd) {
        // No token means the user left the login screen without logging in, so nothing is retried.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) return;
        shareAction(isClickXd);
    }
}
