/*
 * Shows one goods item's detail screen: a header view with banners, prices and seller info sits at
 * adapter position 0 of a RecyclerView, and the rows after it are a paged list of related goods.
 * onCreate builds the header before the list so the adapter can take it, then requests the item
 * info, renders content and loads page 1; scrolling to the end loads more pages through listApi.
 * The share, copy, shop-link and favorite actions each check for an access token first and
 * otherwise send the user to Reg2Activity with a request code. With a token they call the server
 * and either show an authorization dialog, when the reply carries oauth_Button, or carry out the
 * action. Share replies fill fields that openShareActivity later packs into the ShareActivity
 * intent.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides the fields declared here, it reads and writes inherited state such as tb_id, item,
 * notice, small_images and coupon_id.
 */
public class DetailTbActivity extends DetailBaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {
    protected TextView cptkl2Btn;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected View headerView;

    /**
     * Holds the most recent list request; each listApi call replaces it.
     */
    protected ApiAsyncTask API_LIST_TASK;

    /**
     * Backing data for the goods rows. The same instance is handed to GoodsAdapter, so new rows
     * appear by appending to it in place and then notifying the adapter.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Next page number to request, starting at 1. -1 marks that a page came back empty and stops
     * listApi from asking for more.
     */
    private int page = 1;
    /**
     * 1 while a list request is in flight and 0 otherwise. This stops scroll events that fire
     * during a load from starting a second request for the same page.
     */
    private int lock = 0;

    // 自定义分享。淘口令分享
    protected String taobaoUrl; //商品链接
    protected String shibboleth; //淘口令/淘宝密令
    protected String share_content; //分享引言
    protected String invite_url; //邀请链接
    protected JSONArray share_images; //推广图
    /**
     * Filled from the share reply; openShareActivity copies it into item only when it is zero or
     * more.
     */
    protected int expect;
    /**
     * Filled from the share reply's share_link and passed on to ShareActivity.
     */
    protected String share_link;

    /**
     * Each field holds the last request started by its action; a new call replaces the reference.
     */
    private ApiAsyncTask API_SHOP_LINK_TASK;
    private ApiAsyncTask API_SHARE_TASK;
    private ApiAsyncTask API_GOODS_INFO_TASK;
    private ApiAsyncTask API_FAVORITE_TASK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_tb);

        // The header must exist before initView runs, because initView hands headerView to the
        // adapter.
        initHeaderView();
        initView();

        // cptkl2
        cptkl2Btn= findViewById(R.id.cptkl2Btn);
        // infoApi enables this button once the item info request succeeds. The click goes straight
        // to cptklAction, which itself checks for a loaded item and a token.
        cptkl2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cptklAction();
            }
        });

        // infoApi(boolean) below calls configContent and showBanners again when its reply arrives,
        // so the next two calls render whatever data is available right now.
        infoApi();
        configContent();
        showBanners();

        // Loads page 1; later pages are loaded by the scroll listener.
        listApi();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll, so onScrollStateChanged knows which position was last
            // visible when scrolling stopped.
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling has stopped and the last adapter
                // position is visible. With the header at 0 and 20 goods, that is position 20 of a
                // count of 21. listApi ignores the call while a page is loading or after the last
                // page.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE) && ((lastVisibleItem + 1) == adapter.getItemCount())) {
                    DetailTbActivity.this.listApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // The back-to-top button shows once the last visible position is past 10, and
                // hides again below that.
                if (lastVisibleItem > 10) {
                    DetailTbActivity.this.to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    DetailTbActivity.this.to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TbkLog.e("DetailPddActivity", "DetailPddActivity:onResume");
    }

    //================================ list ================================================

    protected void listApi() {
        // A page of -1 means an earlier reply had no rows, so nothing more is requested.
        if (page == -1) return;
        if (lock == 1) return;
        // Set before the request and cleared in the reply handler whatever the code. A failed
        // request therefore still lets the next scroll retry the same page.
        lock = 1;

        ContentValues paramsMap = new ContentValues();
        paramsMap.put("good_id", tb_id);
        paramsMap.put("page", page);
        API_LIST_TASK = new ApiAsyncTask();
        // The reply arrives in completionHandler; code 200 is the only case acted on.
        API_LIST_TASK.execute(NetUtils.API_LIST, paramsMap, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String data, JSONObject json) {
                if (code == 200) {
                    // A missing list field skips both the append and the page change, so the same
                    // page is asked for again next time.
                    JSONArray array = json.optJSONArray("list");
                    if (array != null) {
                        // start is the row count before appending. The first page refreshes
                        // everything; later pages insert only the new rows, after the header row.
                        // For example, 20 rows plus 10 new inserts adapter positions 21 to 30.
                        int start = list.length();
                        // count below is measured from how much list grew, not from
                        // array.length(), so it matches the rows actually added.
                        Utils.appendJSONArray(array, list, "tb_id");
                        if (start == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            int count = list.length() - start;
                            adapter.notifyItemRangeInserted(start + 1, count);
                        }
                        // An empty page ends paging for this screen.
                        if (array.length() > 0) {
                            page++;
                        } else {
                            page = -1;
                        }
                    }
                }
                lock = 0;
            }
        });
    }

    //================================ view ================================================

    @Override
    protected void initView() {
        super.initView();

        recyclerView = findViewById(R.id.recyclerView);
        // The scroll listener casts the layout manager to LinearLayoutManager, so it must stay
        // one.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter keeps a reference to list, which listApi appends to in place.
        adapter = new GoodsAdapter(list);
        adapter.setHasStableIds(true);
        adapter.setHeaderView(headerView);//第一个参数：headview布局
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position 0 is the header, so it is ignored, and goods row N maps to list index N
                // - 1. For example, tapping position 3 opens the item at index 2 in a new instance
                // of this activity.
                if (position > 0) {
                    Intent intent = new Intent(DetailTbActivity.this, DetailTbActivity.class);
                    intent.putExtra("data", list.optJSONObject(position -1).toString());
                    startActivityForResult(intent, CODE);
                }
            }
        });
    }

    //================================ super ================================================

    @Override
    protected void infoApi(final boolean paid_vip_click) {
        // Requests the item info with favorite=1. paid_vip_click says whether paid2Action should
        // run once the reply has been applied.
        ContentValues paramsMap = new ContentValues();
        paramsMap.put("tb_id", tb_id);
        paramsMap.put("favorite", 1);
        API_GOODS_INFO_TASK = new ApiAsyncTask();
        API_GOODS_INFO_TASK.execute(NetUtils.API_GOODS_INFO, paramsMap, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject json) {
                if (code == 200) {
                    int isfavorite = json.optInt("isfavorite");
                    // The reply's isfavorite sets the favorite button, and any successful reply
                    // enables the copy button.
                    setFavorite2Btn(isfavorite);
                    cptkl2Btn.setEnabled(true);

                    JSONObject jsonObject = json.optJSONObject("info");
                    // item and notice are replaced only when the reply carries them, so a reply
                    // without them keeps the previous objects.
                    if (jsonObject != null) {
                        DetailTbActivity.this.item = jsonObject;
                    }

                    JSONObject jo = json.optJSONObject("notice");
                    if (jo != null) {
                        DetailTbActivity.this.notice = jo;
                    }

                    // Paid membership data goes to the base class before configContent renders the
                    // refreshed item.
                    DetailTbActivity.super.set_paid_vip(json);

                    configContent();

                    JSONArray array = json.optJSONArray("small_images");
                    // Banner images are swapped only when the reply has at least one. small_images
                    // is cleared and refilled rather than reassigned, then showBanners redraws it.
                    if (array != null && array.length() > 0) {
                        Utils.clearJSONArray(small_images);
                        Utils.appendJSONArray(array, small_images);
                        showBanners();
                    }

                    // Runs only after item and the paid membership data have been updated from
                    // this reply.
                    if (paid_vip_click) {
                        paid2Action();
                    }
                } else {
                    // Any non-200 code shows the server message and leaves the screen as it was.
                    MyToast.customToast(message);
                }
            }
        });
    }

    protected void initHeaderView() {
        // Inflated with no parent, since GoodsAdapter places it as the first row.
        headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.activity_detail_tb_header, null);

        bannersViewPager = headerView.findViewById(R.id.banners);
        // Keeps two banner pages on each side of the current one alive.
        bannersViewPager.setOffscreenPageLimit(2);

        paid_vip_btn = headerView.findViewById(R.id.paid_vip_btn);
        detail_arrow = headerView.findViewById(R.id.detail_arrow);
        paid_vip_title = headerView.findViewById(R.id.paid_vip_title);
        paid_vip_tips = headerView.findViewById(R.id.paid_vip_tips);

        zhuanTv = headerView.findViewById(R.id.zhuanTv);
        headerView.findViewById(R.id.zhuan_box).setOnClickListener(this);

        indicators = headerView.findViewById(R.id.indicators);
        videoBtn = headerView.findViewById(R.id.video);
        videoBtn.setOnClickListener(this);
        couponView = headerView.findViewById(R.id.couponView);
        titleTv = headerView.findViewById(R.id.title);
        sellerTv = headerView.findViewById(R.id.seller);

        seller_box = headerView.findViewById(R.id.seller_box);
        to_shop = headerView.findViewById(R.id.to_shop);
        to_shop_tv = headerView.findViewById(R.id.to_shop_tv);

        endpriceTv = headerView.findViewById(R.id.endprice);
        priceTv = headerView.findViewById(R.id.price);
        volumeTv = headerView.findViewById(R.id.volume);
        couponTv = headerView.findViewById(R.id.coupon);

        desc_box = headerView.findViewById(R.id.desc_box);
        desc_tv = headerView.findViewById(R.id.desc_tv);
        headerView.findViewById(R.id.desc_cp).setOnClickListener(this);

        quans_box = headerView.findViewById(R.id.quans_box);
        // The coupon container starts empty.
        quans_box.removeAllViews();

        //width height
        RelativeLayout bannerBox = headerView.findViewById(R.id.bannerBox);
        // The cast requires bannerBox's parent in the header layout to be a LinearLayout. The box
        // is made square at MyApp.width on both sides, for example 1080 by 1080.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) bannerBox.getLayoutParams();
        linearParams.width = MyApp.width;
        linearParams.height= MyApp.width;
        bannerBox.setLayoutParams(linearParams);

        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Removing the listener before adding it keeps a single registration if this method runs
        // more than once.
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    protected void toTopAction() {
        // Position 0 is the header, so this returns to the top of the whole page.
        recyclerView.scrollToPosition(0);
    }

    @Override
    protected void shoplinkAction() {
        // Without an access token the user is sent to log in with SHOP_CODE, and no link is
        // requested.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            startActivityForResult(intent, SHOP_CODE);
        } else {
            ContentValues paramsMap = new ContentValues();
            // shop_id is read from the current item object.
            paramsMap.put("shop_id", item.optString("shop_id"));
            API_SHOP_LINK_TASK = new ApiAsyncTask();
            API_SHOP_LINK_TASK.execute(NetUtils.API_SHOP_LINK, paramsMap, new ApiAsyncTask.OnApiListener() {
                @Override
                public void completionHandler(int code, String message, JSONObject json) {
                    // The reply can arrive after the screen is closed; in that case nothing is
                    // shown.
                    if (isFinishing() || isDestroyed()) { return; }
                    if (code == 200) {
                        final String oauth = json.optString("oauth");
                        String oauth_Title = json.optString("oauth_Title");
                        String oauth_Message = json.optString("oauth_Message");
                        String oauth_Button = json.optString("oauth_Button");
                        // A non-empty oauth_Button means the reply asks for an authorization step,
                        // shown as a dialog in place of the shop page.
                        if(!TextUtils.isEmpty(oauth_Button)) {
                            CustomDialog.Builder builder = new CustomDialog.Builder(DetailTbActivity.this);
                            builder.setTitle(oauth_Title)
                                    .setMessage(oauth_Message);
                            String oauth_SubTitle = json.optString("oauth_SubTitle");
                            String oauth_Button2 = json.optString("oauth_Button2");
                            final String oauth2 = json.optString("oauth2");
                            final String oauth2_h5 = json.optString("oauth2_h5");
                            final String oauth2_wx_id = json.optString("oauth2_wx_id");
                            final String oauth2_wx_path = json.optString("oauth2_wx_path");
                            if (!TextUtils.isEmpty(oauth_SubTitle)) {
                                builder.setSubTitle(oauth_SubTitle);
                            }
                            // The second button exists only when oauth_Button2 is given.
                            if (!TextUtils.isEmpty(oauth_Button2)) {
                                builder.setPositiveButton(oauth_Button2,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!isFinishing() && !isDestroyed()) {
                                                    if (TextUtils.isEmpty(oauth2_h5)) {
                                                        if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
                                                            JumpUtils.jump2(DetailTbActivity.this, oauth2,
                                                                    "", "", oauth2_wx_id, oauth2_wx_path);
                                                        } else {
                                                            JumpUtils.jump2(DetailTbActivity.this, "",
                                                                    "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                        }
                                                    } else {
                                                        JumpUtils.jump2(DetailTbActivity.this, oauth2_h5,
                                                                "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                    }
                                                }
                                                // The dialog is cancelled whether or not the
                                                // activity could still act.
                                                dialog.cancel();
                                            }
                                        });
                            }

                            // The main button opens the authorization flow with this reply's oauth
                            // value.
                            builder.setNegativeButton(oauth_Button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!isFinishing() && !isDestroyed()) {
                                                Utils.openTaobaoAuth(DetailTbActivity.this, oauth);
                                            }
                                            dialog.cancel();
                                        }
                                    });

                            // A neutral button with an empty label that only closes the dialog.
                            builder.setNeutralButton("",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            //商家详情
                            Intent intent = new Intent(DetailTbActivity.this, WebActivity.class);
                            // With no authorization needed, the shop link opens in WebActivity,
                            // titled with the seller name and with taobao_open set to false.
                            intent.putExtra("url", json.optString("link"));
                            intent.putExtra("title", item.optString("seller"));
                            intent.putExtra("taobao_open", false);
                            startActivity(intent);
                        }
                    } else if (code == 1004) {
                        // Code 1004 sends the user to log in again, using the generic CODE request
                        // code.
                        Intent intent = new Intent(DetailTbActivity.this, Reg2Activity.class);
                        startActivityForResult(intent, CODE);
                    } else {
                        MyToast.customToast(message);
                    }
                }
            });
        }
    }

    @Override
    protected void shareAction(final boolean isClickXd) {
        // Nothing can be shared before item exists, and any pending coupon_id is cleared.
        if (item == null) {
            coupon_id = null;
            return;
        }
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            coupon_id = null;
            Intent intent = new Intent(this, Reg2Activity.class);
            // The request code records how the login began: XD_CODE when isClickXd, FX_CODE
            // otherwise.
            if (isClickXd) {
                startActivityForResult(intent, XD_CODE);
            } else {
                startActivityForResult(intent, FX_CODE);
            }
            return;
        }

        ContentValues paramsMap = new ContentValues();
        paramsMap.put("tb_id", tb_id);
        paramsMap.put("title", item.optString("title"));
        // With isClickXd the request sends xd=1 and, if set, coupon_id, which is used once and
        // then cleared. Otherwise it sends fx=1.
        if (isClickXd) {
            paramsMap.put("xd", 1);
            if (!TextUtils.isEmpty(coupon_id)) {
                paramsMap.put("coupon_id", coupon_id);
                coupon_id = null;
            }
        } else {
            paramsMap.put("fx", 1);
        }
        API_SHARE_TASK = new ApiAsyncTask();
        API_SHARE_TASK.execute(NetUtils.API_SHARE, paramsMap, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject json) {
                if (isFinishing() || isDestroyed()) { return; }
                if (code == 200) {
                    // These three fields are stored before the authorization check, so they are
                    // updated even when the dialog is shown instead.
                    invite_url = json.optString("invite_url");
                    share_content = json.optString("share_content");
                    share_images = json.optJSONArray("list");

                    final String oauth = json.optString("oauth");
                    String oauth_Button = json.optString("oauth_Button");
                    if(!TextUtils.isEmpty(oauth_Button)) {
                        String oauth_Title = json.optString("oauth_Title");
                        String oauth_Message = json.optString("oauth_Message");
                        final CustomDialog.Builder builder = new CustomDialog.Builder(DetailTbActivity.this);
                        builder.setTitle(oauth_Title)
                                .setMessage(oauth_Message);

                        String oauth_SubTitle = json.optString("oauth_SubTitle");
                        String oauth_Button2 = json.optString("oauth_Button2");
                        final String oauth2 = json.optString("oauth2");
                        final String oauth2_h5 = json.optString("oauth2_h5");
                        final String oauth2_wx_id = json.optString("oauth2_wx_id");
                        final String oauth2_wx_path = json.optString("oauth2_wx_path");
                        if (!TextUtils.isEmpty(oauth_SubTitle)) {
                            builder.setSubTitle(oauth_SubTitle);
                        }
                        if (!TextUtils.isEmpty(oauth_Button2)) {
                            builder.setPositiveButton(oauth_Button2,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (!isFinishing() && !isDestroyed()) {
                                                if (TextUtils.isEmpty(oauth2_h5)) {
                                                    if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
                                                        JumpUtils.jump2(DetailTbActivity.this, oauth2,
                                                                "", "", oauth2_wx_id, oauth2_wx_path);
                                                    } else {
                                                        JumpUtils.jump2(DetailTbActivity.this, "",
                                                                "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                    }
                                                } else {
                                                    JumpUtils.jump2(DetailTbActivity.this, oauth2_h5,
                                                            "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                }
                                            }
                                            dialog.cancel();
                                        }
                                    });
                        }

                        builder.setNegativeButton(oauth_Button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlike the shop-link dialog, an empty oauth here makes
                                        // this button only close the dialog.
                                        if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
                                            Utils.openTaobaoAuth(DetailTbActivity.this, oauth);
                                        }
                                        dialog.cancel();
                                    }
                                });

                        builder.setNeutralButton("",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        builder.create().show();
                    } else {
                        // Without a dialog, taobaoUrl is opened at once when isClickXd; the other
                        // stored values feed openShareActivity.
                        taobaoUrl = json.optString("url");
                        expect = json.optInt("expect");
                        shibboleth = json.optString("shibboleth_info");
                        share_link = json.optString("share_link");

                        if (isClickXd) {
                            // An is_tt of 1 selects the openTaobao overload with an extra true
                            // argument; a missing is_tt counts as 0.
                            if (json.optInt("is_tt", 0) == 1) {
                                Utils.openTaobao(DetailTbActivity.this, taobaoUrl, true);
                            } else {
                                Utils.openTaobao(DetailTbActivity.this, taobaoUrl);
                            }
                        } else {
                            openShareActivity();
                        }
                    }
                } else if (code == 1004) {
                    Intent intent = new Intent(DetailTbActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                } else {
                    MyToast.customToast(message);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the copy flow's login result is handled here, after the base class has seen it.
        if (requestCode == CPKL_CODE) {
            cptkl2Action();
        }
    }

    protected void cptkl2Action() {
        // Retries the copy only if the login produced a token. Calling cptklAction without a token
        // would open the login screen again.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            return;
        }
        cptklAction();
    }

    protected void cptklAction() {
        // Returns quietly until item has been set.
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            // CPKL_CODE routes the login result back through onActivityResult to cptkl2Action.
            startActivityForResult(intent, CPKL_CODE);
            return;
        }
        ContentValues paramsMap = new ContentValues();
        paramsMap.put("tb_id", tb_id);
        paramsMap.put("title", item.optString("title"));
        // Uses the same share endpoint as shareAction with fx=1, but the non-dialog reply only has
        // its code text copied.
        paramsMap.put("fx", 1);
        API_SHARE_TASK = new ApiAsyncTask();
        API_SHARE_TASK.execute(NetUtils.API_SHARE, paramsMap, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject json) {
                if (isFinishing() || isDestroyed()) { return; }
                if (code == 200) {
                    final String oauth = json.optString("oauth");
                    String oauth_Button = json.optString("oauth_Button");
                    if(!TextUtils.isEmpty(oauth_Button))  {
                        String oauth_Title = json.optString("oauth_Title");
                        String oauth_Message = json.optString("oauth_Message");
                        final CustomDialog.Builder builder = new CustomDialog.Builder(DetailTbActivity.this);
                        builder.setTitle(oauth_Title)
                                .setMessage(oauth_Message);

                        String oauth_SubTitle = json.optString("oauth_SubTitle");
                        String oauth_Button2 = json.optString("oauth_Button2");
                        final String oauth2 = json.optString("oauth2");
                        final String oauth2_h5 = json.optString("oauth2_h5");
                        final String oauth2_wx_id = json.optString("oauth2_wx_id");
                        final String oauth2_wx_path = json.optString("oauth2_wx_path");
                        if (!TextUtils.isEmpty(oauth_SubTitle)) {
                            builder.setSubTitle(oauth_SubTitle);
                        }
                        if (!TextUtils.isEmpty(oauth_Button2)) {
                            builder.setPositiveButton(oauth_Button2,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (!isFinishing() && !isDestroyed()) {
                                                if (TextUtils.isEmpty(oauth2_h5)) {
                                                    if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
                                                        JumpUtils.jump2(DetailTbActivity.this, oauth2,
                                                                "", "", oauth2_wx_id, oauth2_wx_path);
                                                    } else {
                                                        JumpUtils.jump2(DetailTbActivity.this, "",
                                                                "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                    }
                                                } else {
                                                    JumpUtils.jump2(DetailTbActivity.this, oauth2_h5,
                                                            "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                }
                                            }
                                            dialog.cancel();
                                        }
                                    });
                        }

                        builder.setNegativeButton(oauth_Button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
                                            Utils.openTaobaoAuth(DetailTbActivity.this, oauth);
                                        }
                                        dialog.cancel();
                                    }
                                });

                        builder.setNeutralButton("",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        builder.create().show();
                    } else {
                        //复制淘口令
                        shibboleth = json.optString("shibboleth_info");
                        if (copyText(shibboleth+"")) {
                            // copyText returning true shows a confirmation through qa2wx; false
                            // shows a failure toast.
                            qa2wx("淘口令已复制");
                        } else {
                            MyToast.customToast("复制失败");
                        }
                    }
                } else if (code == 1004) {
                    Intent intent = new Intent(DetailTbActivity.this, Reg2Activity.class);
                    startActivityForResult(intent, CODE);
                } else {
                    MyToast.customToast(message);
                }
            }
        });
    }

    @Override
    protected void openShareActivity() {
        // Without storage write permission, the permission request is made with code 155 and the
        // share screen is not opened on this call.
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            TbkEasyPermissions.requestPermissions(this,
                    "图片素材需要访问您的存储卡", 155, perms);
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("shibboleth", shibboleth);
            intent.putExtra("share_link", share_link);
            intent.putExtra("invite_url", invite_url);
            intent.putExtra("share_content", share_content);
            intent.putExtra("isPdd", 0);
            // Images travel as one JSON array string, share images first and then the item's small
            // images. For example, 2 and 3 entries give the receiver 5, in that order.
            JSONArray array = new JSONArray();
            if (share_images != null) {
                for (int i = 0; i < share_images.length(); i++) {
                    array.put(share_images.optString(i));
                }
            }
            if (small_images != null) {
                for (int i = 0; i < small_images.length(); i++) {
                    array.put(small_images.optString(i));
                }
            }
            intent.putExtra("small_images", array.toString());
            // expect is written into item only when it is zero or more. The put changes the item
            // object itself, and any exception from it is ignored.
            if (expect >= 0) {
                try {
                    item.put("expect", expect);
                } catch (Exception ignored) {}
            }
            // The whole item, including any expect just added, is passed as a JSON string.
            intent.putExtra("item", item.toString());
            startActivity(intent);
        }
    }

    @Override
    protected void favoriteApi(int favorite) {
        // Without a token, the login request code depends on favorite: 1 uses FAV_1_CODE, -1 uses
        // FAV_CODE and any other value uses CODE.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            Intent intent = new Intent(this, Reg2Activity.class);
            if (favorite == 1){
                startActivityForResult(intent, FAV_1_CODE);
            } else if (favorite == -1){
                startActivityForResult(intent, FAV_CODE);
            } else {
                startActivityForResult(intent, CODE);
            }
            return;
        }
        ContentValues paramsMap = new ContentValues();
        paramsMap.put("tb_id", tb_id);
        paramsMap.put("favorite", favorite);
        paramsMap.put("is_pdd", 0);
        API_FAVORITE_TASK = new ApiAsyncTask();
        API_FAVORITE_TASK.execute(NetUtils.API_FAVORITE, paramsMap, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String message, JSONObject json) {
                if (code == 200) {
                    // The button follows the favorite value in the reply, not the one requested.
                    // Only 1 counts as saved and any other value shows it as not saved; a non-200
                    // code leaves the button unchanged.
                    int isfavorite = json.optInt("favorite");
                    if (isfavorite == 1) {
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
