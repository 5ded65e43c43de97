/*
 * Shows one product's detail screen and drives its server calls. onCreate picks the info, share
 * and related-list endpoints from isPdd, builds a header view that becomes the first row of a
 * RecyclerView, and starts infoApi. infoApi's success handler fills item, similarList and the
 * images, re-renders the header, then calls listApi to page related goods into list, the array the
 * GoodsAdapter reads. The share/order, shop-link and favorite actions first check for an access
 * token and open Reg2Activity with a request code when there is none. initHeaderView must run
 * before initView, because initView hands headerView to the adapter.
 */
package com.garleto.daka0401.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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

public class DetailNewActivity extends DetailBaseActivity {
	protected String invite_url;
	private ApiAsyncTask API_FAVORITE_TASK;
	private ApiAsyncTask api_info_task, api_share_task;
	protected View headerView;
	protected RecyclerView recyclerView;
	/**
	 * list is the same JSONArray instance passed to GoodsAdapter, so it must be appended to in
	 * place, never reassigned. Adapter positions are list indexes plus one because of the header
	 * row.
	 */
	protected JSONArray share_images, list = new JSONArray();
	protected String api, api_share, api_list, share_content, shibboleth, pdd_share_url, pdd_app_url, taobaoUrl, share_link, pdd_wx_url;
	protected int expect;
	/**
	 * Next page to request, starting at 1; -1 means the server returned an empty page, and listApi
	 * then stops requesting.
	 */
	private int page = 1;
	/**
	 * Ids sent as itemids for the isPdd 2 related list; infoApi replaces it only with a non-empty
	 * array.
	 */
	protected JSONArray similarList = new JSONArray();
	protected ApiAsyncTask API_LIST_TASK;
	private ApiAsyncTask API_SHOP_LINK_TASK;
	protected GoodsAdapter adapter;

	/**
	 * Set to 1 while a related-list request is in flight so repeated idle scroll events can't
	 * start duplicate requests; every exit path of listApi and its callback resets it to 0.
	 */
	private int lock = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_new);

		// isPdd 4 and 7 get an empty api_list, so listApi returns at once for them and no related
		// list is loaded; any value not listed falls to the last branch.
		if (isPdd == 4) {
			api = NetUtils.API_SN_INFO;
			api_share = NetUtils.API_SN_SHARE;
			api_list = "";
		} else if (isPdd == 3) {
			api = NetUtils.API_WPH_INFO;
			api_share = NetUtils.API_WPH_SHARE;
			api_list = NetUtils.API_WPH_SM_LIST;
		} else if (isPdd == 2) {
			api = NetUtils.API_JD_INFO;
			api_share = NetUtils.API_JD_SHARE;
			api_list = NetUtils.API_JD_SM_LIST;
		} else if (isPdd == 1) {
			api = NetUtils.API_PDD_INFO;
			api_share = NetUtils.API_PDD_SHARE;
			api_list = NetUtils.API_PDD_LIST;
		} else if (isPdd == 7) {
			api = NetUtils.API_DY_INFO;
			api_share = NetUtils.API_DY_SHARE;
			api_list = "";
		} else {
			api = NetUtils.API_GOODS_INFO;
			api_share = NetUtils.API_SHARE;
			api_list = NetUtils.API_LIST;
		}
		// configContent and showBanners render right away from whatever item and small_images
		// already hold; infoApi's success handler calls them again with server data.
		initHeaderView();
		initView();

		infoApi();
		configContent();
		showBanners();

		// Paging only starts once list holds at least 10 entries. onScrolled records the last
		// visible position and onScrollStateChanged reads it when scrolling stops.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int lastVisibleItem;
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (list == null || list.length() < 10) {
					return;
				}

				// adapter.getItemCount() includes the header, so this checks that the last row is
				// visible. For example, 20 goods plus the header give 21 items, and the last
				// visible position 20 plus 1 equals 21, which triggers the next page.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
					listApi();
				}
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (list == null || list.length() < 10) {
					return;
				}
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
				// The back-to-top button appears from position 11 on. While the list has fewer
				// than 10 entries the early return leaves its visibility unchanged.
				if (lastVisibleItem > 10) {
					to_top_btn.setVisibility(View.VISIBLE);
				} else {
					to_top_btn.setVisibility(View.GONE);
				}
			}
		});
	}

	protected void initHeaderView() {
		// Inflated with no parent, since the adapter attaches it later as its header row.
		headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.activity_detail_new_header, null);
		bannersViewPager = headerView.findViewById(R.id.banners);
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
		seller_icon = headerView.findViewById(R.id.seller_icon);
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
		quans_box.removeAllViews();

		RelativeLayout width_layout = headerView.findViewById(R.id.bannerBox);
		// The cast requires bannerBox's parent in the header layout to be a LinearLayout; a
		// different parent type would throw ClassCastException here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) width_layout.getLayoutParams();
		// Makes the banner area a square as wide as MyApp.width.
		params.width = MyApp.width;
		params.height = MyApp.width;
		width_layout.setLayoutParams(params);

		bannersAdapter = new BannersAdapter();
		bannersViewPager.setAdapter(bannersAdapter);

		// Removing first keeps onPageChangeListener from being registered twice if this method
		// runs again on the same pager.
		bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
		bannersViewPager.addOnPageChangeListener(onPageChangeListener);
	}

	@Override
	protected void initView() {
		super.initView();
		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new GoodsAdapter(list);
		adapter.setHasStableIds(true);
		adapter.setHeaderView(headerView);
		recyclerView.setAdapter(adapter);
		adapter.setItemClickListener(new OnRecycItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Position 0 is the header, so clicks on it are ignored and goods map to list
				// index position-1. The tapped entry's JSON opens a fresh detail screen as the
				// "data" extra.
				if (position > 0) {
					Intent intent = new Intent(DetailNewActivity.this, DetailNewActivity.class);
					intent.putExtra("data", DetailNewActivity.this.list.optJSONObject(position-1).toString());
					startActivityForResult(intent, CODE);
				}
			}
		});
	}

	/**
	 * The guards run in this order: no list endpoint, paging finished (page -1), then request
	 * already running. Only after them is the lock taken.
	 */
	protected void listApi() {
		if (TextUtils.isEmpty(api_list)) {
			return;
		}

		if (page == -1) {
			return;
		}

		if (lock == 1) {
			return;
		}
		lock = 1;

		ContentValues params = new ContentValues();
		// Request parameters depend on isPdd: 0 sends good_id, 1 sends a keyword plus tb_id, 3
		// sends goodsId, and 2 sends itemids. Any other value releases the lock and sends nothing.
		if (isPdd == 0) {
			params.put("good_id", tb_id);
		} else if (isPdd == 1) {
			params.put("keyword", "相关推荐");
			params.put("tb_id", tb_id);
		} else {
			if (isPdd == 2) {
				// For isPdd 2 the request only goes out when similarList has ids; otherwise the
				// lock is released and nothing is sent.
				if (similarList != null && similarList.length() > 0) {

				} else {
					lock = 0;
					return;
				}
			}

			if (isPdd == 3) {
				params.put("goodsId", tb_id);
			} else if (isPdd == 2) {
				// Joins the ids with commas and drops the trailing one. For example, [a, b, c]
				// builds "a,b,c," and is sent as "a,b,c".
				StringBuilder goodsids = new StringBuilder();
				for (int i=0; i<similarList.length(); i++) {
					goodsids.append(similarList.opt(i));
					goodsids.append(",");
				}
				if (goodsids.length() > 0) {
					goodsids.deleteCharAt(goodsids.length()-1);
				}
				params.put("itemids", goodsids.toString());
			} else {
				lock = 0;
				return;
			}
		}

		params.put("page", page);
		API_LIST_TASK = new ApiAsyncTask();
		API_LIST_TASK.execute(api_list, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject json) {
				if (code == 200) {
					// When "list" is absent, page stays the same and the lock is released, so the
					// next idle scroll at the bottom asks for the same page again.
					final JSONArray all_list = json.optJSONArray("list");
					if (all_list != null) {
						// The inserted count comes from how much list grew, not from all_list's
						// length, so it matches what appendJSONArray actually added.
						int start = list.length();
						Utils.appendJSONArray(all_list, list, "tb_id");
						// When the list was empty before this response, the whole adapter is
						// refreshed. Otherwise only the entries actually added are inserted, after
						// the header row. For example, 10 entries growing to 17 inserts 7 at 11.
						if (start == 0) {
							adapter.notifyDataSetChanged();
						} else {
							int count = list.length() - start;
							adapter.notifyItemRangeInserted(start + 1, count);
						}

						// An empty page marks the end of paging with -1; a non-empty one moves on
						// to the next page number.
						if (all_list.length() > 0) {
							page++;
						} else {
							page = -1;
						}
					}
				}

				// Released for every response code, including failures, so a failed page can be
				// retried by scrolling.
				lock = 0;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TbkLog.e("DetailPddActivity", "DetailPddActivity:onResume");
	}

	@Override
	protected void toTopAction() {
		recyclerView.scrollToPosition(0);
	}

	/**
	 * Sends tb_id with favorite=1 to the info endpoint for the current isPdd. On 200 it updates
	 * the favorite button, item, notice, similarList and paid-vip state, re-renders, then loads
	 * the first related page. Any other code shows msg as a toast.
	 */
	@Override
	protected void infoApi(final boolean paid_vip_click) {
		ContentValues params = new ContentValues();
		params.put("tb_id", tb_id);
		params.put("favorite", 1);
		api_info_task = new ApiAsyncTask();
		api_info_task.execute(api, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject json) {
				if (code == 200) {
					final int isfavorite = json.optInt("isfavorite");
					setFavorite2Btn(isfavorite);

					final JSONObject info = json.optJSONObject("info");
					// Fields missing from the response leave the current values in place rather
					// than clearing them.
					if (info != null) {
						item = info;
					}

					JSONObject notice = json.optJSONObject("notice");
					if (notice != null) {
						DetailNewActivity.this.notice = notice;
					}

					JSONArray similar = json.optJSONArray("similarList");
					if (similar != null && similar.length() > 0) {
						similarList = similar;
					}

					set_paid_vip(json);

					configContent();

					JSONArray images = json.optJSONArray("small_images");
					if (images != null && images.length() > 0) {
						// small_images is cleared and refilled in place, so the same array
						// instance is kept, and the banners are rebuilt only when the server sent
						// images.
						Utils.clearJSONArray(small_images);
						Utils.appendJSONArray(images, small_images);
						showBanners();
					}

					// Runs paid2Action only after item and the paid-vip state have been refreshed
					// from this response.
					if (paid_vip_click) {
						paid2Action();
					}

					// Requested only after similarList is updated, because the isPdd 2 list
					// request depends on it.
					listApi();
				} else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	@Override
	protected void shoplinkAction() {
		// Without an access token the user is sent to Reg2Activity with SHOP_CODE and no request
		// is made.
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			Intent intent = new Intent(this, Reg2Activity.class);
			startActivityForResult(intent, SHOP_CODE);
			return;
		}

		ContentValues params = new ContentValues();
		// item must be non-null here, because optString is called on it directly.
		params.put("shop_id", item.optString("shop_id"));
		API_SHOP_LINK_TASK = new ApiAsyncTask();
		API_SHOP_LINK_TASK.execute(NetUtils.API_SHOP_LINK, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject json) {
				// Results that arrive after the screen is finishing or destroyed are dropped so no
				// dialog or activity is started from it.
				if (isFinishing() || isDestroyed()) {
					return;
				}

				if (code == 200) {
					final String oauth = json.optString("oauth");
					final String oauth_Title = json.optString("oauth_Title");
					final String oauth_Message = json.optString("oauth_Message");
					final String oauth_Button = json.optString("oauth_Button");

					// A non-empty oauth_Button means the server wants authorisation first, so a
					// dialog is shown. Otherwise the returned link opens in WebActivity titled
					// with the seller name.
					if (!TextUtils.isEmpty(oauth_Button)) {
						CustomDialog.Builder alertdialogbuilder = new CustomDialog.Builder(
								DetailNewActivity.this);
						alertdialogbuilder.setTitle(oauth_Title);
						alertdialogbuilder.setMessage(oauth_Message);

						final String oauth_SubTitle = json.optString("oauth_SubTitle");
						final String oauth_Button2 = json.optString("oauth_Button2");
						final String oauth2 = json.optString("oauth2");
						final String oauth2_h5 = json.optString("oauth2_h5");
						final String oauth2_wx_id = json.optString("oauth2_wx_id");
						final String oauth2_wx_path = json.optString("oauth2_wx_path");

						if (!TextUtils.isEmpty(oauth_SubTitle)) {
							alertdialogbuilder.setSubTitle(oauth_SubTitle);
						}

						if (!TextUtils.isEmpty(oauth_Button2)) {
							alertdialogbuilder.setPositiveButton(oauth_Button2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (!isFinishing() && !isDestroyed()) {
										if (TextUtils.isEmpty(oauth2_h5)) {
											if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
												JumpUtils.jump2(DetailNewActivity.this, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
											} else {
												JumpUtils.jump2(DetailNewActivity.this, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
											}
										} else {
											JumpUtils.jump2(DetailNewActivity.this, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
										}
									}

									dialog.cancel();
								}
							});
						}

						alertdialogbuilder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!isFinishing() && !isDestroyed()) {
									Utils.openTaobaoAuth(DetailNewActivity.this, oauth);
								}

								dialog.cancel();
							}
						});

						// The neutral button has an empty label and only closes the dialog.
						alertdialogbuilder.setNeutralButton("", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

						alertdialogbuilder.create().show();
					} else {
						Intent shopIntent = new Intent(DetailNewActivity.this, WebActivity.class);
						shopIntent.putExtra("url", json.optString("link"));
						shopIntent.putExtra("title", item.optString("seller"));
						shopIntent.putExtra("taobao_open", false);
						startActivity(shopIntent);
					}
				} else if (code == 1004) {
					Intent intent = new Intent(DetailNewActivity.this, Reg2Activity.class);
					startActivityForResult(intent, CODE);
				} else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	// isClickXd 为 true 时去下单，否则去分享
	@Override
	protected void shareAction(boolean isClickXd) {
		// A null item clears coupon_id and aborts, so a selected coupon is not kept for a later
		// attempt.
		if (item == null) {
			coupon_id = null;
			return;
		}

		// Without an access token, coupon_id is dropped and Reg2Activity is opened with XD_CODE
		// for ordering or FX_CODE for sharing, so the result handler can tell which action to
		// resume.
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			coupon_id = null;
			Intent intent = new Intent(this, Reg2Activity.class);
			if (isClickXd) {
				startActivityForResult(intent, XD_CODE);
			} else {
				startActivityForResult(intent, FX_CODE);
			}
			return;
		}

		ContentValues params = new ContentValues();
		params.put("tb_id", tb_id);
		if (item != null) {
			params.put("title", item.optString("title"));
		}
		if (!isClickXd) {
			params.put("fx", 1);
		} else {
			params.put("xd", 1);
			// The coupon is sent once, then cleared, so a later order without a new selection
			// omits coupon_id.
			if (!TextUtils.isEmpty(coupon_id)) {
				params.put("coupon_id", coupon_id);
				coupon_id = null;
			}
		}

		api_share_task = new ApiAsyncTask();
		api_share_task.execute(api_share, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject json) {
				if (isFinishing() || isDestroyed()) {
					return;
				}

				if (json == null) {
					return;
				}

				if (code == 200) {
					// These fields are read later by openShareActivity, so sharing only has data
					// after a successful response here.
					shibboleth = json.optString("shibboleth_info");
					invite_url = json.optString("invite_url");
					share_content = json.optString("share_content");
					share_images = json.optJSONArray("list");

					final String oauth = json.optString("oauth");
					final String oauth_Button = json.optString("oauth_Button");
					final String oauth_h5 = json.optString("oauth_h5");
					final String oauth_wx_id = json.optString("oauth_wx_id");
					final String oauth_wx_path = json.optString("oauth_wx_path");

					final String link_wx_id = json.optString("link_wx_id");
					final String link_wx_path = json.optString("link_wx_path");
					if (!TextUtils.isEmpty(oauth_Button)) {
						final String taobao_oauth_Title = json.optString("oauth_Title");
						final String taobao_oauth_Message = json.optString("oauth_Message");
						CustomDialog.Builder alertdialogbuilder = new CustomDialog.Builder(
								DetailNewActivity.this);
						alertdialogbuilder.setTitle(taobao_oauth_Title);
						alertdialogbuilder.setMessage(taobao_oauth_Message);

						final String oauth_SubTitle = json.optString("oauth_SubTitle");
						final String oauth_Button2 = json.optString("oauth_Button2");
						final String oauth2 = json.optString("oauth2");
						final String oauth2_h5 = json.optString("oauth2_h5");
						final String oauth2_wx_id = json.optString("oauth2_wx_id");
						final String oauth2_wx_path = json.optString("oauth2_wx_path");

						if (!TextUtils.isEmpty(oauth_SubTitle)) {
							alertdialogbuilder.setSubTitle(oauth_SubTitle);
						}

						if (!TextUtils.isEmpty(oauth_Button2)) {
							alertdialogbuilder.setPositiveButton(oauth_Button2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (!isFinishing() && !isDestroyed()) {
										if (TextUtils.isEmpty(oauth2_h5)) {
											if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
												JumpUtils.jump2(DetailNewActivity.this, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
											} else {
												JumpUtils.jump2(DetailNewActivity.this, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
											}
										} else {
											JumpUtils.jump2(DetailNewActivity.this, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
										}
									}

									dialog.cancel();
								}
							});
						}

						alertdialogbuilder.setNegativeButton(oauth_Button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The authorisation target depends on isPdd: 0 uses
								// openTaobaoAuth, 2 uses jump2 with the "jd" tag, and the rest use
								// the same URL placement as the oauth2 button. An empty oauth just
								// closes the dialog.
								if (!TextUtils.isEmpty(oauth) && !isFinishing() && !isDestroyed()) {
									if (isPdd == 0) {
										Utils.openTaobaoAuth(DetailNewActivity.this, oauth);
									} else if (isPdd == 2) {
										JumpUtils.jump2(DetailNewActivity.this, oauth, "jd");
									} else {
										if (TextUtils.isEmpty(oauth_h5)) {
											if (oauth.startsWith("http://") || oauth.startsWith("https://")) {
												JumpUtils.jump2(DetailNewActivity.this, oauth, "", "", oauth_wx_id, oauth_wx_path);
											} else {
												JumpUtils.jump2(DetailNewActivity.this, "", "", oauth, oauth_wx_id, oauth_wx_path);
											}
										} else {
											JumpUtils.jump2(DetailNewActivity.this, oauth_h5, "", oauth, oauth_wx_id, oauth_wx_path);
										}
									}
								}

								dialog.cancel();
							}
						});

						alertdialogbuilder.setNeutralButton("", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

						alertdialogbuilder.create().show();
					} else {
						// No authorisation needed: the URLs for the platform are stored, then the
						// user either goes on to order or the share screen opens.
						if (isPdd == 2) {
							pdd_share_url = json.optString("url");
							pdd_app_url = json.optString("app_url");
							int is_jx = json.optInt("is_jx", 0);
							// 是京东
							if (isClickXd) {
								if (is_jx == 1) {
									// The is_jx flag from the response is passed on to openJd as a
									// boolean.
									Utils.openJd(DetailNewActivity.this, pdd_app_url, true);
								} else {
									Utils.openJd(DetailNewActivity.this, pdd_app_url, false);
								}
							} else {
								openShareActivity();
							}
						} else if (isPdd == 1) {
							pdd_share_url = json.optString("url");
							pdd_app_url = json.optString("app_url");
							pdd_wx_url = json.optString("wx_url");
							// 是拼多多
							if (isClickXd) {
								JumpUtils.jump2(DetailNewActivity.this, pdd_wx_url, "pdd", pdd_app_url, link_wx_id, link_wx_path);
							} else {
								openShareActivity();
							}
						} else if (isPdd == 3 ||  isPdd == 4 || isPdd == 7) {
							pdd_share_url = json.optString("url");
							pdd_app_url = json.optString("app_url");
							pdd_wx_url = json.optString("wx_url");
							if (isClickXd) {
								JumpUtils.jump2(DetailNewActivity.this, pdd_wx_url, "", pdd_app_url, link_wx_id, link_wx_path);
							} else {
								openShareActivity();
							}
						} else {
							// Covers isPdd 0 and any value not handled above. It stores expect and
							// share_link for openShareActivity.
							taobaoUrl = json.optString("url");
							expect = json.optInt("expect");
							share_link = json.optString("share_link");
							// 是淘宝
							if (isClickXd) {
								int is_tt = json.optInt("is_tt", 0);
								// Only is_tt equal to 1 selects the two-argument-plus-flag
								// openTaobao call.
								if (is_tt == 1) {
									Utils.openTaobao(DetailNewActivity.this, taobaoUrl, true);
								} else {
									Utils.openTaobao(DetailNewActivity.this, taobaoUrl);
								}
							} else {
								openShareActivity();
							}
						}
					}
				} else if (code == 1004) {
					Intent intent = new Intent(DetailNewActivity.this, Reg2Activity.class);
					startActivityForResult(intent, CODE);
				} else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	@Override
	protected void openShareActivity() {
		if (item == null) {
			return;
		}

		// Without storage permission it requests it with code 155 and returns without opening the
		// share screen.
		if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			TbkEasyPermissions.requestPermissions(
					this,
					"图片素材需要访问您的存储卡",
					155,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}

		Intent intent = new Intent(this, ShareActivity.class);
		if (!TextUtils.isEmpty(shibboleth)) {
			intent.putExtra("shibboleth", shibboleth);
		}
		// Any positive isPdd uses pdd_share_url, while isPdd 0 uses share_link; both stay null
		// until shareAction has succeeded.
		if (isPdd > 0) {
			intent.putExtra("share_link", pdd_share_url);
		} else {
			intent.putExtra("share_link", share_link);
		}
		intent.putExtra("invite_url", invite_url);
		intent.putExtra("share_content", share_content);
		intent.putExtra("isPdd", isPdd);
		// Server share images come first, then the product's small images, merged into one JSON
		// string. For example, 2 share images and 3 small images give 5 entries in that order.
		JSONArray share_images_big = new JSONArray();
		if (share_images != null) {
			for (int i=0; i<share_images.length(); i++) {
				share_images_big.put(share_images.optString(i));
			}
		}
		if (small_images != null) {
			for (int i=0; i<small_images.length(); i++) {
				share_images_big.put(small_images.optString(i));
			}
		}
		intent.putExtra("small_images", share_images_big.toString());

		// expect is written into item itself, so it stays in item for later screens too. It is 0
		// unless a share response set it, and any put failure is ignored.
		if (isPdd == 0 && expect >= 0) {
			try {
				item.put("expect", expect);
			} catch (Exception e) {}
		}

		intent.putExtra("item", item.toString());
		startActivity(intent);
	}

	@Override
	protected void favoriteApi(final int favorite) {
		// Without a token, the login request code records the intended action: favorite 1 uses
		// FAV_1_CODE, -1 uses FAV_CODE, and any other value uses CODE.
		if (TextUtils.isEmpty(NetUtils.accesstoken())) {
			Intent intent = new Intent(this, Reg2Activity.class);
			if (favorite == 1) {
				startActivityForResult(intent, FAV_1_CODE);
			} else if (favorite == -1) {
				startActivityForResult(intent, FAV_CODE);
			} else {
				startActivityForResult(intent, CODE);
			}
			return;
		}
		ContentValues params = new ContentValues();
		params.put("tb_id", tb_id);
		params.put("favorite", favorite);
		params.put("is_pdd", isPdd);
		API_FAVORITE_TASK = new ApiAsyncTask();
		API_FAVORITE_TASK.execute(NetUtils.API_FAVORITE, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject json) {
				// The button follows the server's returned "favorite" value, not the requested
				// one; non-200 responses leave it unchanged without a message.
				if (code == 200) {
					final int isfavorite = json.optInt("favorite");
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
