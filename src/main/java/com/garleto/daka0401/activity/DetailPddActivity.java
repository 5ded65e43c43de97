/*
 * Shows one product's detail page: a header with banners, price, coupon and description sits above
 * an endlessly paged list of related goods in a RecyclerView. onCreate builds the header, attaches
 * it to the adapter, renders the data already held, then requests fresh details and the first list
 * page. Each later page is requested when scrolling stops at the last row. The detail response
 * replaces the shared item, notice and small_images state and re-renders the header. Share, order
 * and favorite actions send the user to registration when there is no access token, and otherwise
 * call the server and act on its reply.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkEasyPermissions;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class DetailPddActivity extends DetailBaseActivity {

    /**
     * Request for the related-goods list, recreated on every listApi call that passes its guards.
     */
    protected ApiAsyncTask API_PDD_LIST_TASK;
    private ApiAsyncTask API_PDD_INFO_TASK;
    private ApiAsyncTask API_FAVORITE_TASK;
    private ApiAsyncTask API_PDD_SHARE_TASK;

    /**
     * Backing rows for the related list, handed to GoodsAdapter in initView and grown in place by
     * listApi, so the adapter's notify calls describe changes to this array.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Next page to request, starting at 1; set to -1 once a page comes back empty, which stops all
     * further list loads.
     */
    private int page = 1;
    /**
     * 1 while a list request is in flight, so repeated idle scroll events cannot start overlapping
     * loads; cleared when any response arrives.
     */
    private int lock = 0;
    protected RecyclerView recyclerView;
    /**
     * Inflated by initHeaderView and placed at adapter position 0, which is why list indexes are
     * adapter positions minus one.
     */
    protected View headerView;
    protected GoodsAdapter adapter;
    protected int expect;
    /**
     * Filled from the share response; used by openShareActivity for sharing and by the order
     * branch of shareAction.
     */
    protected String pdd_share_url;
    protected String pdd_app_url;
    protected String pdd_wx_url;
    /**
     * Share extras, also filled from the share response and forwarded to ShareActivity.
     */
    protected String invite_url;
    protected JSONArray share_images;
    protected String share_content;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_pdd);
        // initHeaderView must run before initView, because initView hands headerView to the
        // adapter.
        initHeaderView();
        initView();
        infoApi();
        configContent();
        showBanners();

        listApi();

        // Loads the next page when scrolling stops with the last row visible; e.g. header plus 20
        // goods gives 21 items, and a last visible index of 20 satisfies 20 + 1 == 21.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll and read when the scroll goes idle.
            int lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The back-to-top button appears only once a row past index 10 is the last visible
                // one.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * These lifecycle overrides, down to onConfigurationChanged, only log the event after calling
     * the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onResume");
    }


    @Override
    protected void toTopAction() {
        // Jumps to the header without a smooth scroll.
        recyclerView.scrollToPosition(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onStart");
    }

    @Override
    public void onPause() {
        super.onPause();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onPause");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onRestoreInstanceState");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onConfigurationChanged");
    }

    /**
     * Requests one page of related goods for the current tb_id, using a fixed keyword, unless the
     * list is exhausted (page == -1) or a request is already running.
     */
    protected void listApi() {
        if (page == -1) {
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;
        ContentValues values = new ContentValues();
        values.put("keyword", "相关推荐");
        values.put("tb_id", tb_id);
        values.put("page", page);
        API_PDD_LIST_TASK = new ApiAsyncTask();
        API_PDD_LIST_TASK.execute(NetUtils.API_PDD_LIST, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int returncode, String msg, JSONObject json) {
                if (returncode == 200) {
                    JSONArray array = json.optJSONArray("list");
                    if (array != null) {
                        // Row count before the append; 0 means this is the first page that has
                        // been shown.
                        int count = list.length();

                        Utils.appendJSONArray(array, list, "tb_id");

                        // The first page refreshes the whole adapter. Later pages insert only the
                        // appended range, after the header row. For example, 20 items before and
                        // 40 after gives notifyItemRangeInserted(21, 20).
                        if (count == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // Measured from the array's length rather than from the response size,
                            // so it counts only the rows the append actually added.
                            int change_count = list.length() - count;
                            adapter.notifyItemRangeInserted(count + 1, change_count);
                        }
                        // The page advances only when the server returned rows; an empty page ends
                        // paging. A non-200 reply or a missing list leaves page unchanged, so the
                        // next idle scroll retries the same page.
                        if (array.length() > 0) {
                            page++;
                        } else {
                            page = -1;
                        }
                    }
                }
                // Released on every reply, success or failure, so later loads are not blocked.
                lock = 0;
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new GoodsAdapter(list);
        // Stable ids must be set before the adapter is attached; RecyclerView rejects the change
        // once the adapter has observers.
        adapter.setHasStableIds(true);
        adapter.setHeaderView(headerView);
        recyclerView.setAdapter(adapter);

        // Opens another detail screen for the tapped goods, passing that row's JSON as the data
        // extra under request code CODE.
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position 0 is the header view
                if (position > 0) {
                    Intent intent = new Intent(DetailPddActivity.this, DetailPddActivity.class);
                    JSONObject json = list.optJSONObject(position - 1);
                    intent.putExtra("data", json.toString());
                    startActivityForResult(intent, CODE);
                }
            }
        });

    }

    @Override
    protected void infoApi(boolean paid_vip_click) {
        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        values.put("favorite", 1);
        API_PDD_INFO_TASK = new ApiAsyncTask();
        API_PDD_INFO_TASK.execute(NetUtils.API_PDD_INFO, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int returncode, String msg, JSONObject json) {
                if (returncode == 200) {
                    int favorite = json.optInt("isfavorite");
                    setFavorite2Btn(favorite);

                    JSONObject info = json.optJSONObject("info");
                    if (info != null) {
                        // The server's info replaces item, so a search_id carried by the old item
                        // is copied onto it first; shareAction later sends search_id when it is
                        // non-empty.
                        if (item != null) {
                            String search_id = item.optString("search_id");
                            if (!TextUtils.isEmpty(search_id)) {
                                try {
                                    info.putOpt("search_id", search_id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        item = info;
                    }
                    JSONObject notice = json.optJSONObject("notice");
                    // The notice is replaced only when the reply includes one; otherwise the
                    // previous notice stays.
                    if (notice != null) {
                        DetailPddActivity.this.notice = notice;
                    }

                    set_paid_vip(json);

                    configContent();

                    JSONArray jArr = json.optJSONArray("small_images");
                    // Banner images are cleared and refilled only for a non-empty array, so a
                    // reply without images keeps the banners already shown.
                    if (jArr != null && jArr.length() > 0) {
                        Utils.clearJSONArray(small_images);
                        Utils.appendJSONArray(jArr, small_images);

                        showBanners();
                    }
                    if (paid_vip_click) {
                        paid2Action();
                    }

                } else {
                    // Any non-200 reply shows the server message and leaves the current state as
                    // it was.
                    MyToast.Toast(msg);
                }
            }
        });
    }

    /**
     * Inflates the header layout without a parent and binds its views to the inherited fields.
     * This activity handles the clicks on the video, zhuan_box and desc_cp views.
     */
    protected void initHeaderView() {
        headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.activity_detail_pdd_header, null);
        bannersViewPager = headerView.findViewById(R.id.banners);
        // Keeps two banner pages on each side of the current one alive.
        bannersViewPager.setOffscreenPageLimit(2);
        paid_vip_btn = headerView.findViewById(R.id.paid_vip_btn);
        detail_arrow = headerView.findViewById(R.id.detail_arrow);
        paid_vip_title = headerView.findViewById(R.id.paid_vip_title);
        paid_vip_tips = headerView.findViewById(R.id.paid_vip_tips);

        //zhuan box
        zhuanTv = headerView.findViewById(R.id.zhuanTv);
        headerView.findViewById(R.id.zhuan_box).setOnClickListener(this);

        indicators = headerView.findViewById(R.id.indicators);
        //video
        videoBtn = headerView.findViewById(R.id.video);
        videoBtn.setOnClickListener(this);

        //coupon
        couponView = headerView.findViewById(R.id.couponView);
        titleTv = headerView.findViewById(R.id.title);
        sellerTv = headerView.findViewById(R.id.seller);
        seller_box = headerView.findViewById(R.id.seller_box);
        seller_icon = headerView.findViewById(R.id.seller_icon);
        to_shop = headerView.findViewById(R.id.to_shop);
        to_shop_tv = headerView.findViewById(R.id.to_shop_tv);
        endpriceTv = headerView.findViewById(R.id.endprice);
        priceTv = headerView.findViewById(R.id.price);
        volumeTv = headerView.findViewById(R.id.volume);
        couponTv = headerView.findViewById(R.id.coupon);

        //desc
        desc_box = headerView.findViewById(R.id.desc_box);
        desc_tv = headerView.findViewById(R.id.desc_tv);
        headerView.findViewById(R.id.desc_cp).setOnClickListener(this);


        quans_box = headerView.findViewById(R.id.quans_box);
        // Starts the coupon container empty, so later rendering is the only thing that fills it.
        quans_box.removeAllViews();

        // square banner area, as wide as the screen
        RelativeLayout bannerBox = headerView.findViewById(R.id.bannerBox);
        // The cast requires bannerBox's parent in the header layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerBox.getLayoutParams();
        layoutParams.width = MyApp.width;
        layoutParams.height = MyApp.width;
        bannerBox.setLayoutParams(layoutParams);

        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing before adding keeps the page listener from being registered twice if the header
        // is built again.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }


    @Override
    protected void shareAction(boolean xdflag) {
        if (item == null) {
            coupon_id = null;
            return;
        }
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            coupon_id = null;
            Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
            // Separate request codes for order and share let the registration result tell which
            // action was pending.
            if (xdflag) {
                startActivityForResult(intent, XD_CODE);
            } else {
                startActivityForResult(intent, FX_CODE);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        values.put("title", item.optString("title"));
        String search_id = item.optString("search_id");
        if (!TextUtils.isEmpty(search_id)) {
            values.put("search_id", search_id);
        }
        if (!xdflag) {
            values.put("fx", 1);
        } else {
            values.put("xd", 1);
            // coupon_id is sent once and then cleared, so a later order does not reuse it.
            if (!TextUtils.isEmpty(coupon_id)) {
                values.put("coupon_id", coupon_id);
                coupon_id = null;
            }
        }
        API_PDD_SHARE_TASK = new ApiAsyncTask();
        API_PDD_SHARE_TASK.execute(NetUtils.API_PDD_SHARE, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int returncode, String msg, JSONObject json) {
                // Replies that arrive after the screen is closing are ignored, so no dialog or
                // navigation starts on a dead activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (returncode == 200) {
                    invite_url = json.optString("invite_url");
                    share_content = json.optString("share_content");
                    share_images = json.optJSONArray("list");

                    String oauth = json.optString("oauth");
                    String oauth_h5 = json.optString("oauth_h5");
                    String oauth_Button = json.optString("oauth_Button");
                    String oauth_wx_id = json.optString("oauth_wx_id");
                    String oauth_wx_path = json.optString("oauth_wx_path");

                    String link_wx_id = json.optString("link_wx_id");
                    String link_wx_path = json.optString("link_wx_path");

                    // authorization required before sharing
                    if (!TextUtils.isEmpty(oauth_Button)) {
                        String oauth_Title = json.optString("oauth_Title");
                        String oauth_Message = json.optString("oauth_Message");

                        CustomDialog.Builder builder = new CustomDialog.Builder(DetailPddActivity.this);
                        builder.setTitle(oauth_Title).setMessage(oauth_Message);
                        String oauth_SubTitle = json.optString("oauth_SubTitle");
                        String oauth_Button2 = json.optString("oauth_Button2");
                        String oauth2 = json.optString("oauth2");
                        String oauth2_h5 = json.optString("oauth2_h5");
                        String oauth2_wx_id = json.optString("oauth2_wx_id");
                        String oauth2_wx_path = json.optString("oauth2_wx_path");
                        if (!TextUtils.isEmpty(oauth_SubTitle)) {
                            builder.setSubTitle(oauth_SubTitle);
                        }
                        if (!TextUtils.isEmpty(oauth_Button2)) {
                            builder.setPositiveButton(oauth_Button2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isFinishing() && !isDestroyed()) {
                                        // Without an h5 link, an http(s) value is passed in the
                                        // first link slot of jump2 and any other value in the
                                        // fourth; with an h5 link, the h5 link goes first and the
                                        // value goes fourth.
                                        if (TextUtils.isEmpty(oauth2_h5)) {
                                            if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
                                                JumpUtils.jump2(DetailPddActivity.this, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
                                            } else {
                                                JumpUtils.jump2(DetailPddActivity.this, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                            }
                                        } else {
                                            JumpUtils.jump2(DetailPddActivity.this, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                        }
                                    }
                                    dialog.cancel();
                                }
                            });
                        }
                        builder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isFinishing() && !isDestroyed()) {
                                    // Same routing as the second button: oauth goes in the first
                                    // slot when it is an http(s) link and in the fourth otherwise,
                                    // unless oauth_h5 is present and takes the first slot.
                                    if (TextUtils.isEmpty(oauth_h5)) {
                                        if (oauth.startsWith("http://") || oauth.startsWith("https://")) {
                                            JumpUtils.jump2(DetailPddActivity.this, oauth, "", "", oauth_wx_id, oauth_wx_path);
                                        } else {
                                            JumpUtils.jump2(DetailPddActivity.this, "", "", oauth, oauth_wx_id, oauth_wx_path);
                                        }
                                    } else {
                                        JumpUtils.jump2(DetailPddActivity.this, oauth_h5, "", oauth, oauth_wx_id, oauth_wx_path);
                                    }
                                }
                                dialog.cancel();
                            }
                        });
                        builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();
                    } else {
                        // No authorization is needed: the links are stored, and an order jumps
                        // straight to wx_url with app_url and the link_wx values, while a share
                        // opens the share screen.
                        pdd_share_url = json.optString("url");
                        pdd_app_url = json.optString("app_url");
                        pdd_wx_url = json.optString("wx_url");
                        if (xdflag) {
                            JumpUtils.jump2(DetailPddActivity.this, pdd_wx_url, "pdd", pdd_app_url, link_wx_id, link_wx_path);
                        } else {
                            openShareActivity();
                        }
                    }
                } else if (returncode == 1004) {
                    Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                } else {
                    MyToast.Toast(msg);
                }
            }

        });
    }


    @Override
    protected void openShareActivity() {
        // Without storage permission it only requests it, under request code 155, and returns; the
        // share screen is not opened on this call.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TbkEasyPermissions.requestPermissions(DetailPddActivity.this, "图片素材需要访问您的存储卡", 155, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(DetailPddActivity.this, ShareActivity.class);
            intent.putExtra("share_link", pdd_share_url);
            intent.putExtra("invite_url", invite_url);
            intent.putExtra("share_content", share_content);
            intent.putExtra("isPdd", 1);

            // Images sent to the share screen are the server's share images first, then the
            // product's banner images, all as strings.
            JSONArray jArr = new JSONArray();
            if (share_images != null) {
                for (int i = 0; i < share_images.length(); i++) {
                    jArr.put(share_images.optString(i));
                }
            }
            if (small_images != null) {
                for (int i = 0; i < small_images.length(); i++) {
                    jArr.put(small_images.optString(i));
                }
            }

            intent.putExtra("small_images", jArr.toString());
            // item is non-null here when reached from shareAction, which returns early for a null
            // item.
            intent.putExtra("item", item.toString());

            startActivity(intent);
        }
    }

    @Override
    protected void shoplinkAction() {

    }

    @Override
    protected void favoriteApi(int favorite) {
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(DetailPddActivity.this, Reg2Activity.class);
            if (favorite == 1) {
                startActivityForResult(intent, FAV_1_CODE);
            } else if (favorite == -1) {
                startActivityForResult(intent, FAV_CODE);
            } else {
                startActivityForResult(intent, CODE);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put("tb_id", tb_id);
        values.put("favorite", favorite);
        values.put("is_pdd", 1);
        API_FAVORITE_TASK = new ApiAsyncTask();
        API_FAVORITE_TASK.execute(NetUtils.API_FAVORITE, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int returncode, String msg, JSONObject json) {
                if (returncode == 200) {
                    // The button follows the favorite value the server returns, not the value that
                    // was requested; non-200 replies leave it unchanged.
                    if (json.optInt("favorite") == 1) {
                        favorite2Btn.setSelected(true);
                        favorite2Btn.setText("已收藏");
                    } else {
                        favorite2Btn.setSelected(false);
                        favorite2Btn.setText("收藏");
                    }
                }
            }
        });

    }

}
