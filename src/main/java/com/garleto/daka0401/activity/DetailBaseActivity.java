/*
 * Base screen for a product detail page. It reads product JSON and a tb_id from the launching
 * Intent, fills whichever of its protected views a subclass has bound, and sends clicks, activity
 * results and permission callbacks to abstract hooks that subclasses implement. onCreate parses
 * the Intent and starts a repeating 3.5-second timer. configContent and showBanners render from
 * item and small_images, and skip views left null. The image carousel is built from small_images;
 * a timer task posts next() to the main thread to advance the pager, and the indicator dots follow
 * page changes. Actions that need an access token check NetUtils.accesstoken() and do nothing when
 * it is empty.
 */
package com.garleto.daka0401.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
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

public abstract class DetailBaseActivity extends BaseActivity implements
		EasyPermissions.PermissionCallbacks,
		View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, each mapped back to an action in onActivityResult.
	 * Derived values: XD_CODE 27801, FX_CODE 27802, SHOP_CODE 27803, FAV_CODE 27804, FAV_1_CODE
	 * 27805, PAID_CODE 27806 and CPKL_CODE 37802.
	 */
	protected static final int CODE = 27800;
	protected static final int FX_CODE = CODE + 2;
	protected static final int XD_CODE = CODE + 1;
	protected static final int FAV_CODE = CODE + 4;
	protected static final int SHOP_CODE = CODE + 3;
	protected static final int FAV_1_CODE = CODE + 5;
	protected static final int PAID_CODE = 27800 + 6;
	protected static final int CPKL_CODE = 37800 + 2;


	/**
	 * Product data parsed from the "data" extra. It stays null if the extra is missing or is not
	 * valid JSON, and configContent then does nothing.
	 */
	protected JSONObject item;
	/**
	 * Platform flag, 0 by default. The values 1 and 2 change the seller-box tap and the sales
	 * label below.
	 */
	protected int isPdd;
	protected String tb_id;
	protected Handler handler;
	protected Timer timer;
	protected TimerTask task;

	protected ViewPager bannersViewPager;
	protected ArrayList<View> bannerViews = new ArrayList<View>();
	protected LinearLayout indicators;
	protected View[] indicatorViews;

	protected View videoBtn;
	protected TextView titleTv;
	protected TextView endpriceTv;
	protected TextView priceTv;
	protected TextView volumeTv;

	protected TextView buyBtn;
	protected TextView shareBtn;
	protected TextView zhuanTv;
	protected TextView sellerTv;
	protected TextView seller_icon;


	protected View to_shop;
	protected TextView to_shop_tv;
	protected TextView favorite2Btn;
	protected TextView couponTv;
	protected View couponView;
	LinearLayout quans_box;
	protected View desc_box;
	protected TextView desc_tv;
	protected View seller_box;
	protected View to_top_btn;
	/**
	 * Carousel image URLs taken out of item in onCreate. Never null after onCreate: an empty array
	 * when the item has none.
	 */
	protected JSONArray small_images = null;
	protected BannersAdapter bannersAdapter;
	protected View backBtn;
	/**
	 * Set by a coupon cell tap just before shareAction(true); nothing in this class clears it.
	 */
	protected String coupon_id;
	protected TextView yj_r_desc_btn;
	protected String yj_r_desc_url;
	protected TextView yj_l_desc_btn;
	protected String yj_l_desc_url;

	protected View paid_vip_btn;
	protected TextView paid_vip_title;
	protected TextView paid_vip_tips;
	protected View detail_arrow;
	protected String paid_vip_link;
	/**
	 * When non-null, its notice text replaces the commission line, and its window_title and
	 * window_content replace the explanation dialog text.
	 */
	protected JSONObject notice;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();


		// A JSONException is swallowed, which leaves item null.
		String data = intent.getStringExtra("data");
		if (null != data) {
			try {
				item = new JSONObject(data);
			} catch (JSONException e) {

			}
		}
		tb_id = intent.getStringExtra("tb_id");

		// isPdd is resolved in order: the Intent extra, then forced to 1 for DetailPddActivity,
		// then the item's is_pdd only if still 0. Example: with no extra and an item with is_pdd
		// 2, the result is 2.
		isPdd = intent.getIntExtra("isPdd", 0);
		if (this instanceof DetailPddActivity) {
			isPdd = 1;
		}
		// The tb_id from the extra wins; the item's value is used only when the extra is null or
		// empty.
		if (TextUtils.isEmpty(tb_id) && item != null) {
			tb_id = item.optString("tb_id");
		}

		if (item != null) {

			if (isPdd == 0) {
				isPdd = item.optInt("is_pdd", 0);
			}
			// The images are kept in this field and removed from item, so later code must read
			// small_images and not item.
			small_images = item.optJSONArray("small_images");
			item.remove("small_images");
		}


		if (null == small_images) {
			small_images = new JSONArray();
		}

		// The Handler is created in onCreate, so it posts to the main thread. TimerTask.run
		// executes on the Timer's own thread, while next() touches the ViewPager, which must
		// happen on the UI thread.
		handler = new Handler();
		task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						DetailBaseActivity.this.next();
					}
				});

			}
		};
		if (timer == null) {
			timer = new Timer();
			// First tick comes after 3500 ms, then every 3500 ms. next() does nothing until both
			// bannersViewPager and bannersAdapter are set.
			timer.schedule(task, 3500, 3500);
		}
	}

	// The carousel stops with its screen.
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every id here must exist in the subclass layout, since findViewById returns null for a
	 * missing id and the following setOnClickListener would then throw.
	 */
	protected void initView() {
		backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		yj_r_desc_btn = findViewById(R.id.yj_r_desc_btn);
		yj_r_desc_btn.setOnClickListener(this);

		yj_l_desc_btn = findViewById(R.id.yj_l_desc_btn);
		yj_l_desc_btn.setOnClickListener(this);


		favorite2Btn = findViewById(R.id.favorite2Btn);
		favorite2Btn.setOnClickListener(this);
		buyBtn = findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(this);

		shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);
		to_top_btn = findViewById(R.id.to_top_btn);
		to_top_btn.setOnClickListener(this);
	}

	/**
	 * Does nothing unless all four paid-VIP views were bound. An empty title hides the button.
	 * Empty tips hide the tips and the arrow and remove the click listener, so the button does
	 * nothing when tapped. Color.parseColor throws IllegalArgumentException for a colour string it
	 * can't parse.
	 */
	protected void set_paid_vip(JSONObject pi){

		if (paid_vip_btn != null && paid_vip_title != null && detail_arrow != null && paid_vip_tips != null) {
			paid_vip_link = pi.optString("paid_vip_link");
			String pv_title = pi.optString("paid_vip_title");
			if (TextUtils.isEmpty(pv_title)) {
				paid_vip_btn.setVisibility(View.GONE);
			} else {
				String pv_title_color = pi.optString("paid_vip_title_color");
				if (!TextUtils.isEmpty(pv_title_color)) {
					paid_vip_title.setTextColor(Color.parseColor(pv_title_color));
				}
				paid_vip_title.setText(pv_title);
				paid_vip_btn.setVisibility(View.VISIBLE);
			}

			String tips = pi.optString("paid_vip_tips");

			if (TextUtils.isEmpty(tips)) {
				paid_vip_tips.setVisibility(View.GONE);
				detail_arrow.setVisibility(View.GONE);
				paid_vip_btn.setOnClickListener(null);
			} else {
				paid_vip_tips.setText(tips);
				paid_vip_tips.setVisibility(View.VISIBLE);
				detail_arrow.setVisibility(View.VISIBLE);
				paid_vip_btn.setOnClickListener(this);
			}
		}

	}


	/**
	 * 0 未收藏
	 * -1 不支持
	 * 1 已收藏
	 *
	 * @param status
	 */
	protected void setFavorite2Btn(int status) {
		// The selected state doubles as the toggle flag: onClick sends favoriteApi(-1) when
		// selected and favoriteApi(1) otherwise. Status -1 disables the button; any value other
		// than -1 or 1 is shown as 0.
		switch (status) {
			case -1:
				favorite2Btn.setText("不支持");
				favorite2Btn.setEnabled(false);
				favorite2Btn.setSelected(false);
				break;
			case 1:
				favorite2Btn.setText("已收藏");
				favorite2Btn.setEnabled(true);
				favorite2Btn.setSelected(true);
				break;
			default:
				favorite2Btn.setText("收藏");
				favorite2Btn.setEnabled(true);
				favorite2Btn.setSelected(false);
				break;
		}


	}

	/**
	 * Invoked by the to_top_btn tap.
	 */
	abstract protected void toTopAction();

	/**
	 * flag 1 comes from an unselected favourite button and from fav_1_Action; -1 comes from a
	 * selected button and from fav2Action.
	 */
	abstract protected void favoriteApi(int flag);

	public void favoriteApi() {
		favoriteApi(1);
	}


	/**
	 * Called with true after a PAID_CODE result, and with false through infoApi() after a CODE
	 * result.
	 */
	abstract protected void infoApi(boolean check_favorite);

	protected void infoApi() {
		infoApi(false);
	}

	/**
	 * Setting the adapter again on each resume makes the pager recreate its pages from
	 * bannerViews.
	 */
	protected void onResume() {
		super.onResume();

		if (bannersViewPager != null && bannersAdapter != null) {
			bannersViewPager.setAdapter(bannersAdapter);
		}
	}

	/**
	 * Renders item into every bound view and skips any that is null. It can run again, because the
	 * coupon list is cleared before it is refilled.
	 */
	protected void configContent() {
		if (item == null) {
			return;
		}
		JSONArray coupon_list = item.optJSONArray("coupon_list");//优惠券

		if (quans_box != null) {
			quans_box.removeAllViews();
			if (coupon_list != null && coupon_list.length() > 0) {
				quans_box.setVisibility(View.VISIBLE);
				for (int i = 0; i < coupon_list.length(); i++) {
					JSONObject coupon = coupon_list.optJSONObject(i);
					View c = LayoutInflater.from(MyApp.context()).inflate(R.layout.cell_coupon, null);
					((TextView) c.findViewById(R.id.title_tv)).setText(coupon.optString("desc"));
					((TextView) c.findViewById(R.id.time_tv)).setText(coupon.optString("time"));
					((TextView) c.findViewById(R.id.action_tv)).setText(coupon.optString("go"));
					// The tag holds the coupon_id, which coupon_ocl reads back on a tap.
					c.setTag(coupon.optString("coupon_id"));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					quans_box.addView(c, lp);
					c.setOnClickListener(coupon_ocl);
				}
			} else {
				quans_box.setVisibility(View.GONE);
			}
		}

		if (titleTv != null) {
			String title = item.optString("ori_title");
			if (TextUtils.isEmpty(title)) {
				title = item.optString("title");
			}
			SpannableString spannableString = new SpannableString(" " + title);

			// The icon is picked from item's is_pdd, where 4, 3, 2, 1 and 7 each have their own
			// icon, then from is_tmall == 1, else the default. This reads item, not the isPdd
			// field. The span covers index 0 to 1, the leading space added above, and replaces it
			// with the icon.
			int pdd_icon_res = R.mipmap.taobao2;
			if (item.optInt("is_pdd") == 4) {
				pdd_icon_res = R.mipmap.sn2;
			} else if (item.optInt("is_pdd") == 3) {
				pdd_icon_res = R.mipmap.wph2;
			} else if (item.optInt("is_pdd") == 2) {
				pdd_icon_res = R.mipmap.jd2;
			} else if (item.optInt("is_pdd") == 1) {
				pdd_icon_res = R.mipmap.pdd2;
			} else if (item.optInt("is_pdd") == 7) {
				pdd_icon_res = R.mipmap.dy;
			} else if (item.optInt("is_tmall") == 1) {
				pdd_icon_res = R.mipmap.tmail2;
			}
			Drawable pdd_icon = MyApp.context().getResources().getDrawable(pdd_icon_res);
			pdd_icon.setBounds(0, 0, pdd_icon.getIntrinsicWidth(), pdd_icon.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(pdd_icon, ImageSpan.ALIGN_BASELINE);

			spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			titleTv.setText(spannableString);
		}

		// Prices are integers formatted by Utils.convertMax2Point; optInt gives 0 when the key is
		// missing.
		int endprice = item.optInt("endprice");

		if (endpriceTv != null) {
			endpriceTv.setText("¥" + Utils.convertMax2Point(endprice));
		}

		if (priceTv != null) {

			// The original price is shown struck through only when it differs from endprice.
			if (item.optInt("price") == endprice) {
				priceTv.setVisibility(View.GONE);
			} else {
				priceTv.setVisibility(View.VISIBLE);
				priceTv.setText("¥" + Utils.convertMax2Point(item.optInt("price")));
				priceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}

		}

		// The server texts show_fx and show_xd override the default share and buy labels; both
		// defaults show the expected amount.
		String show_fx = item.optString("show_fx");
		int expect = item.optInt("expect");
		if (shareBtn != null) {
			if (TextUtils.isEmpty(show_fx)) {
				shareBtn.setText("分享赚¥" + Utils.convert2Point(expect));
			} else {
				shareBtn.setText(show_fx);
			}
		}


		if (buyBtn != null) {
			String show_xd = item.optString("show_xd");
			if (TextUtils.isEmpty(show_xd)) {
				buyBtn.setText("下单返¥" + Utils.convert2Point(expect));
			} else {
				buyBtn.setText(show_xd);
			}
		}

		// commission amount and rate; hidden when not below the final price
		String fl = Utils.convert2Point(expect);
		// The rate is expect divided by endprice and scaled by 10000 before formatting, so expect
		// 150 and endprice 3000 give 500.0. When expect >= endprice both values become
		// placeholders. That case also covers endprice 0 with a non-negative expect, where the
		// division would give Infinity or NaN.
		String bl = Utils.convert3Point(expect * 10000.0 / endprice);
		if (expect >= endprice) {
			fl = "xx";
			bl = "xx";
		}

		if (zhuanTv != null) {
			if (notice != null) {
				zhuanTv.setText(notice.optString("notice"));
			} else {
				zhuanTv.setText("该商品佣金比例为" + bl + "%（预估为" + fl + "元）");
			}
		}

		// Label order: note in red, then show_volume, then a comment-count label when isPdd is 2,
		// else a monthly-sales label with volume.
		if (volumeTv != null) {
			if (!TextUtils.isEmpty(item.optString("note"))) {
				volumeTv.setTextColor(Color.parseColor("#FF2020"));
				volumeTv.setText(item.optString("note"));
			} else if (!TextUtils.isEmpty(item.optString("show_volume"))) {
				volumeTv.setText("" + item.optString("show_volume"));
			} else if (isPdd == 2) {
				volumeTv.setText("评论数 " + item.optString("volume"));
			} else {
				volumeTv.setText("月销量 " + item.optString("volume"));
			}
		}


		// The URL is stored as the view tag, and the video click case reads it back.
		if (videoBtn != null) {

			if (TextUtils.isEmpty(item.optString("video_url"))) {
				videoBtn.setVisibility(View.GONE);
			} else {
				videoBtn.setVisibility(View.VISIBLE);
				videoBtn.setTag(item.optString("video_url"));
			}
		}

		String coupon_desc = "";
		// coupon_desc wins. Otherwise a coupon_value above 0 is shown, and if neither applies the
		// coupon view is hidden.
		if (couponView != null && couponTv != null) {
			coupon_desc = "" + item.optString("coupon_desc");
			if (!TextUtils.isEmpty(coupon_desc)) {
				couponTv.setText(coupon_desc);
				couponView.setVisibility(View.VISIBLE);
			} else {
				int coupon = item.optInt("coupon_value");
				if (coupon > 0) {
					couponTv.setText(Utils.convertMax2Point(coupon) + "元");
					couponView.setVisibility(View.VISIBLE);
				} else {

					couponView.setVisibility(View.GONE);
				}
			}

		}
		String lizi = item.optString("guide_article");
		// On Android, optString returns the text "null" for a JSON null, so that literal counts as
		// empty and guide_article falls back to desc_txt. The box is only ever shown here, never
		// hidden.
		if (TextUtils.isEmpty(lizi) || lizi.equals("null")) {
			lizi = item.optString("desc_txt");
		}
		if (!TextUtils.isEmpty(lizi) && !lizi.equals("null") && desc_box != null && desc_tv != null) {
			desc_box.setVisibility(View.VISIBLE);
			desc_tv.setText(lizi);
		}
		if (seller_icon != null && !TextUtils.isEmpty(item.optString("shop_type"))) {
			seller_icon.setText(item.optString("shop_type"));
		}

		// The box hides when seller is empty. With a seller present, the shop link, its text and
		// the box's click handler depend on shop_id being present.
		if (seller_box != null && sellerTv != null) {
			TbkLog.e("to_shop", "seller_box != null && sellerTv != null");
			if (TextUtils.isEmpty(item.optString("seller"))) {
				seller_box.setVisibility(View.GONE);
			} else {
				sellerTv.setText(item.optString("seller"));
				seller_box.setVisibility(View.VISIBLE);
				if (to_shop != null && to_shop_tv != null) {
					TbkLog.e("to_shop", "to_shop != null && to_shop_tv != null");
					if (TextUtils.isEmpty(item.optString("shop_id"))) {
						to_shop.setVisibility(View.GONE);
						to_shop_tv.setVisibility(View.GONE);
						seller_box.setOnClickListener(null);
					} else {
						to_shop.setVisibility(View.VISIBLE);
						to_shop_tv.setVisibility(View.VISIBLE);
						seller_box.setOnClickListener(this);
					}
				}
			}


		}

		// Right-hand text wins over left. If both are empty, the buttons keep their current
		// visibility. The URLs are stored in every case, for the click handlers.
		if (yj_l_desc_btn != null && yj_r_desc_btn != null) {
			String yj_r_desc = item.optString("yj_r_desc");

			yj_r_desc_url = item.optString("yj_r_desc_url");
			String yj_l_desc = item.optString("yj_l_desc");

			yj_l_desc_url = item.optString("yj_l_desc_url");
			if (!TextUtils.isEmpty(yj_r_desc)) {
				yj_r_desc_btn.setText(yj_r_desc);
				yj_l_desc_btn.setVisibility(View.GONE);
				yj_r_desc_btn.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(yj_l_desc)) {
				yj_l_desc_btn.setText(yj_l_desc);
				yj_r_desc_btn.setVisibility(View.GONE);
				yj_l_desc_btn.setVisibility(View.VISIBLE);

			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CODE and PAID_CODE reload the details. The other codes retry the action that started the
		// request, and each retry checks the access token first.
		if (requestCode == CODE) {
			infoApi();
		} else if (requestCode == FX_CODE) {
			share2Action(false);
		} else if (requestCode == XD_CODE) {
			share2Action(true);
		} else if (requestCode == FAV_CODE) {
			fav2Action();
		} else if (requestCode == FAV_1_CODE) {
			fav_1_Action();
		} else if (requestCode == PAID_CODE) {
			infoApi(true);
		} else if (requestCode == SHOP_CODE) {
			shoplink2Action();
		}

	}

	/**
	 * Returns silently without a token, so the action is retried only when a token now exists.
	 */
	protected void share2Action(boolean add_coupon) {
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {

			return;
		}
		shareAction(add_coupon);
	}

	/**
	 * add_coupon is true from the buy button, coupon cells and XD_CODE, and false from the share
	 * button and FX_CODE.
	 */
	abstract protected void shareAction(boolean add_coupon);

	protected void fav_1_Action() {
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {

			return;
		}
		favoriteApi(1);
	}

	protected void fav2Action() {
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {

			return;
		}
		favoriteApi(-1);
	}

	protected void shoplink2Action() {
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			return;
		}
		shoplinkAction();
	}


	/**
	 * Called from the seller box when isPdd is 0 and after a SHOP_CODE result.
	 */
	abstract protected void shoplinkAction();

	/**
	 * Opens paid_vip_link in WebActivity. Returning through CODE reloads the details via
	 * infoApi().
	 */
	protected void paid2Action() {


		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			return;
		}
		if (!TextUtils.isEmpty(paid_vip_link)) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", paid_vip_link);
			startActivityForResult(intent, CODE);
		}

	}


	/**
	 * Builds pages only when at most one exists, so repeat calls keep a gallery already built; the
	 * list is cleared first to drop a single leftover page. bannersViewPager and indicators are
	 * used without null checks, so both must be bound.
	 */
	protected void showBanners() {
		if (bannerViews.size() <= 1) {
			bannerViews.clear();
			for (int s = 0; s < small_images.length(); s++) {
				NetworkImageView simg = new NetworkImageView(this);
				simg.setDefaultImageResId(R.mipmap.default_box);
				simg.setErrorImageResId(R.mipmap.default_box);
				// Each page is a Volley NetworkImageView for one URL, with default_box shown while
				// loading and on error.
				simg.setImageUrl(small_images.optString(s), MyApp
						.imageLoader());
				ViewPager.LayoutParams params = new ViewPager.LayoutParams();
				params.width = ViewPager.LayoutParams.MATCH_PARENT;
				params.height = ViewPager.LayoutParams.MATCH_PARENT;
				simg.setLayoutParams(params);
				simg.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
				bannerViews.add(simg);
			}

			bannersViewPager.setAdapter(bannersAdapter);
			tag_init();
		}

	}

	/**
	 * Adds one 20x20 px dot per image with the first one selected. The count equals
	 * small_images.length(), which matches the number of pages.
	 */
	protected void tag_init() {

		indicators.removeAllViews();

		indicatorViews = new View[small_images.length()];
		for (int i = 0; i < small_images.length(); i++) {
			indicatorViews[i] = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					20, 20);
			layoutParams.setMargins(15, 5, 15, 5);
			indicatorViews[i].setLayoutParams(layoutParams);
			indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
			if (i == 0) {
				indicatorViews[i].setSelected(true);
			} else {
				indicatorViews[i].setSelected(false);
			}
			indicators.addView(indicatorViews[i]);
		}

	}


	/**
	 * Keeps exactly one dot selected; a position beyond the dot array is ignored.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			if (indicatorViews != null && indicatorViews.length > position) {
				indicatorViews[position].setSelected(true);
				for (int i = 0; i < indicatorViews.length; i++) {

					if (i != position) {
						indicatorViews[i].setSelected(false);
					}

				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};


	/**
	 * Wraps to the first page: with 3 pages and current item 2, toPos 3 equals getCount() and
	 * becomes 0.
	 */
	protected void next() {
		if (bannersViewPager != null && bannersAdapter != null) {
			int toPos = bannersViewPager.getCurrentItem() + 1;

			if (toPos == bannersAdapter.getCount()) {
				toPos = 0;
			}
			bannersViewPager.setCurrentItem(toPos);
		}


	}

	/**
	 * A coupon cell tap stores the tag as coupon_id, then takes the same shareAction(true) path as
	 * the buy button.
	 */
	View.OnClickListener coupon_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (null != tag && tag instanceof String) {
				coupon_id = (String) tag;
				shareAction(true);
			}

		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.desc_cp:

				// Copies the trimmed description text; copyText and qa2wx belong to the base
				// class.
				if (copyText("" + desc_tv.getText().toString().trim())) {
					qa2wx("推荐理由已复制");
				} else {
					MyToast.Toast("复制失败");
				}
				break;

			case R.id.seller_box:
				// isPdd 1 or 2 opens the seller list, and its CODE result reloads the details.
				// isPdd 0 goes to shoplinkAction; other values do nothing.
				if (isPdd == 1 || isPdd == 2) {
					intent = new Intent(this, SellerListActivity.class);
					intent.putExtra("shop_id", item.optString("shop_id"));
					intent.putExtra("seller", item.optString("seller"));
					intent.putExtra("isPdd", isPdd);
					startActivityForResult(intent, CODE);
				} else if (isPdd == 0) {
					shoplinkAction();
				}
				break;


			case R.id.shareBtn:
				shareAction(false);
				break;

			case R.id.favorite2Btn:
				// Selected means already favourited, as set by setFavorite2Btn(1).
				if (v.isSelected()) {
					favoriteApi(-1);
				} else {
					favoriteApi(1);
				}

				break;
			case R.id.paid_vip_btn:
				// Without a token this opens Reg2Activity, and its PAID_CODE result calls
				// infoApi(true) instead of opening the link.
				if (TextUtils.isEmpty(NetUtils.accesstoken())) {
					startActivityForResult(new Intent(this, Reg2Activity.class), PAID_CODE);
				} else {

					paid2Action();
				}
				break;

			case R.id.buyBtn:
				shareAction(true);
				break;


			case R.id.to_top_btn:

				toTopAction();
				break;


			case R.id.video:
				if (v.getTag() != null) {
					intent = new Intent(this, VideoActivity.class);
					intent.putExtra("video", v.getTag().toString());
					startActivity(intent);
				}

				break;
			case R.id.yj_r_desc_btn:

				if (!TextUtils.isEmpty(yj_r_desc_url)) {
					JumpUtils.jump(this, yj_r_desc_url);
				}
				break;
			case R.id.yj_l_desc_btn:

				if (!TextUtils.isEmpty(yj_l_desc_url)) {
					JumpUtils.jump(this, yj_l_desc_url);
				}
				break;
			case R.id.zhuan_box:
				// When notice is set, its window fields replace the default text in full; missing
				// keys then give empty strings.
				String title = "说明";
				String message = "此处仅为预估，实际佣金以实际结算为准，与实际付款金额有关，不要使用推广红包付款";
				if (notice != null) {
					title = notice.optString("window_title");
					message = notice.optString("window_content");
				}
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle(title)
						.setMessage(message);
				builder.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
				builder.create().show();


				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied on
		// this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	abstract protected void openShareActivity();

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Request code 155 continues to openShareActivity and 10555 to save_imagefile_task; other
		// codes are ignored.
		if (requestCode == 155) {

			openShareActivity();
		} else if (requestCode == 10555) {

			save_imagefile_task();
		}

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

		// A denial only shows a toast about storage access; nothing is retried.
		if (requestCode == 155) {


			MyToast.customToast("图片素材需要访问您的存储卡");
		} else if (requestCode == 10555) {


			MyToast.customToast("图片保存需要访问您的存储卡");
		}

	}

	/**
	 * Serves the prebuilt bannerViews directly, so getCount follows the list size and each page
	 * object is the view itself.
	 */
	protected class BannersAdapter extends PagerAdapter {
		@Override
		public int getCount() {

			return bannerViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Guarded because showBanners may have cleared the list since the page was created.
			if (bannerViews.size() > position) {
				container.removeView(bannerViews.get(position));
			}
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
			// A View can have only one parent, and addView throws IllegalStateException otherwise.
			// Detaching first lets a page be added again after the adapter is reset, as in
			// onResume.
			if (view.getParent() != null) {


				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

	}
}
