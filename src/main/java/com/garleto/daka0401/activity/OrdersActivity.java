/*
 * Shows the user's orders as a paged list. The list reloads from page 1 whenever a status tab, the
 * filter dialog or a deletion changes what should be shown, and it fetches the next page when
 * scrolling stops at the last row. Every load goes through listApi, which sends the current type,
 * page and filter fields and appends the reply into the list the adapter was built on. Tapping a
 * row opens a dialog that can open the product through one of five share endpoints chosen by
 * is_pdd, or delete the order after a second confirmation. onCreate sets up the adapter and scroll
 * listener before the initial tab click, since that click triggers the first load.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.OrdersAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.Custom2Dialog;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.CustomOrdersFilterDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends BaseActivity implements View.OnClickListener {
	RecyclerView recyclerView;
	OrdersAdapter adapter;
	/**
	 * The same array is handed to the adapter in onCreate and afterwards only cleared and appended
	 * to, never reassigned, so row positions index straight into it.
	 */
	JSONArray list = new JSONArray();
	/**
	 * Next page to request. It is set to 1 for each reload and to -1 once a page comes back empty,
	 * which stops further scroll loads until the next reload.
	 */
	int page = 1;
	/**
	 * 1 while a list request is in flight. requestSerial numbers the requests, so only the reply to
	 * the latest one is taken.
	 */
	private int lock = 0;
	private int requestSerial = 0;
	View all_btn, pay_btn, confirm_btn, invalid_btn, will_btn, filter_btn;
	/**
	 * Status sent as type, as set in onClick: 0 for all_btn, 1 for pay_btn, 2 for confirm_btn, -1
	 * for invalid_btn and -2 for will_btn.
	 */
	int type = 0;
	/**
	 * Values chosen in the filter dialog; listApi sends each one only when it is non-empty.
	 */
	private String platform, owner, input;
	protected Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setContentView(R.layout.activity_orders);
		findViewById(R.id.back_btn).setOnClickListener(this);

		all_btn = findViewById(R.id.all_btn);
		pay_btn = findViewById(R.id.pay_btn);
		confirm_btn = findViewById(R.id.confirm_btn);
		invalid_btn = findViewById(R.id.invalid_btn);
		will_btn = findViewById(R.id.will_btn);
		filter_btn = findViewById(R.id.filter_btn);
		all_btn.setOnClickListener(this);
		pay_btn.setOnClickListener(this);
		confirm_btn.setOnClickListener(this);
		invalid_btn.setOnClickListener(this);
		will_btn.setOnClickListener(this);
		filter_btn.setOnClickListener(this);

		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		String uid = sharedPreferences.getString("uid", "");
		// uid comes from the "user" preferences and is "" when none is stored.
		adapter = new OrdersAdapter(list, uid);
		adapter.setHasStableIds(true);
		adapter.setItemClickListener(new OnRecycItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// Reads the tapped row's fields from the shared list; a position with no object
				// there is ignored.
				if (list.optJSONObject(position) != null) {
					final String id = list.optJSONObject(position).optString("id");
					final String tb_id = list.optJSONObject(position).optString("tb_id");
					final String title = list.optJSONObject(position).optString("title");
					final int is_pdd = list.optJSONObject(position).optInt("is_pdd", 0);
					orderClick(id, tb_id, title, is_pdd);
				}
			}

		});
		RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
		// Keeps up to 10 spare views of view type 0 for reuse.
		pool.setMaxRecycledViews(0, 10);
		recyclerView.setRecycledViewPool(pool);
		recyclerView.setAdapter(adapter);
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		String order_faq = pref.getString("order_faq", "");
		// The notice bar appears only when config holds a non-empty order_faq; its click opens the
		// FAQ page through onClick.
		if (!TextUtils.isEmpty(order_faq)) {
			View notice_box = findViewById(R.id.notice_box);
			TextView notice_tv = findViewById(R.id.notice_tv);
			notice_tv.setText(order_faq);
			notice_box.setVisibility(View.VISIBLE);
			notice_box.setOnClickListener(this);
		}
		// The scroll listener is attached before the initial tab click below triggers the first
		// load.
		moreAction();
		Intent intent = getIntent();
		// Extra type 2 opens on confirm_btn and -2 on will_btn; anything else, or no intent, opens
		// on all_btn. performClick runs onClick, so the highlight, type and first listApi call are
		// set in one place.
		if (null != intent && intent.getIntExtra("type", 0) == 2) {
			confirm_btn.performClick();
		} else if (null != intent && intent.getIntExtra("type", 0) == -2) {
			will_btn.performClick();
		} else {
			all_btn.performClick();
		}
	}

	private void orderClick(String id, String tb_id, final String title, final int is_pdd) {
		Custom2Dialog.Builder builder = new Custom2Dialog.Builder(this);
		builder.setTitle(title);
		boolean show = false;
		// The view-goods button needs is_pdd at most 4 and a tb_id longer than three characters;
		// for example, is_pdd 2 with tb_id "12345" shows it.
		if (is_pdd <= 4 && !TextUtils.isEmpty(tb_id) && tb_id.length() > 3) {
			show = true;
			builder.setPositiveButton("查看商品", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openTaobao(tb_id, title, is_pdd);
					dialog.cancel();
				}
			});
		}
		// Delete is offered only for a non-empty id other than "0".
		if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
			show = true;
			builder.setNegativeButton("删除订单", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					hideConfirm(id, title);
				}
			});
		}
		// With neither button added no dialog appears. Otherwise a dialog still showing from an
		// earlier tap is dismissed before the new one replaces it in the dialog field.
		if (show) {
			if (null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Second confirmation before deleting: the negative button calls hideOrder, and the positive
	 * one only closes the dialog.
	 */
	protected void hideConfirm(final String id, String title) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("确定删除订单吗？").setMessage(title);
		builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideOrder(id);
				dialog.cancel();
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setNeutralButtonGone(true);
		CustomDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.show();
	}

	/**
	 * Asks the server to hide the order. On code 200 the list reloads from page 1, which
	 * supersedes any page request still in flight; otherwise the server message is toasted.
	 */
	protected void hideOrder(String id) {
		ContentValues params = new ContentValues();
		params.put("id", id);
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute(NetUtils.API_HIDEORDER, params, new ApiAsyncTask.OnApiListener() {

			@Override
			public void completionHandler(int code, String msg, JSONObject result) {
				if (code == 200) {
					page = 1;
					listApi();
				} else {
					MyToast.customToast(msg);
				}
			}
		});
	}

	private void openTaobao(final String tb_id, final String title, final int is_pdd) {
		// Without an access token Reg2Activity opens instead and nothing is requested.
		String token = NetUtils.accesstoken();
		if (TextUtils.isEmpty(token)) {// 异常，去登录
			Intent intent = new Intent(this, Reg2Activity.class);
			startActivity(intent);
			return;
		}
		ContentValues params = new ContentValues();
		params.put("tb_id", tb_id);
		params.put("title", title);
		String path = "";
		// is_pdd picks the share endpoint from 0 through 4; any other value returns without a
		// request.
		if (is_pdd == 0) {
			path = NetUtils.API_SHARE;
		} else if (is_pdd == 1) {
			path = NetUtils.API_PDD_SHARE;
		} else if (is_pdd == 2) {
			path = NetUtils.API_JD_SHARE;
		} else if (is_pdd == 3) {
			path = NetUtils.API_WPH_SHARE;
		} else if (is_pdd == 4) {
			path = NetUtils.API_SN_SHARE;
		} else {
			return;
		}
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute(path, params, new ApiAsyncTask.OnApiListener() {

			@Override
			public void completionHandler(int code, String msg, JSONObject result) {
				if (code == 200) {
					// Endpoints 1 to 4 reply with app_url and wx_url. Value 1 jumps with the "pdd"
					// tag, 2 opens app_url through Utils.openJd, and 3 and 4 jump with an empty
					// tag. Endpoint 0 replies with a single url, and an empty one is reported as
					// an unknown error.
					if (is_pdd > 0) {
						String url = result.optString("app_url");
						String wxurl = result.optString("wx_url");
						if (is_pdd == 1) {
							JumpUtils.jump2(OrdersActivity.this, wxurl, "pdd", url);
						} else if (is_pdd == 2) {
							Utils.openJd(OrdersActivity.this, url);
						} else {
							JumpUtils.jump2(OrdersActivity.this, wxurl, "", url);
						}

					} else {
						String url = result.optString("url");
						if (TextUtils.isEmpty(url)) {
							MyToast.Toast("未知错误");
						} else {
							Utils.openTaobao(OrdersActivity.this, url);
						}
					}
				} else if (code == 1004) {
					Intent intent = new Intent(OrdersActivity.this, Reg2Activity.class);
					startActivity(intent);
				} else {
					MyToast.Toast(msg);
				}
			}
		});
	}

	/**
	 * Attaches the scroll listener that drives the loading of later pages.
	 */
	private void moreAction() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int lastVisibleItem;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Loads more once scrolling settles with the adapter's last item visible; with 30
				// items, lastVisibleItem 29 gives 29 + 1 == 30. lastVisibleItem is refreshed on
				// every scroll, so this check uses the latest position.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
					listApi();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
				lastVisibleItem = manager.findLastVisibleItemPosition();
			}

		});
	}

	/**
	 * Sends one page request built from the current page, type and filter fields; its reply is
	 * applied only while its serial is still the latest.
	 */
	protected void listApi() {
		String path = NetUtils.API_ORDERLIST;
		// A page of -1 means the last load returned nothing, so scroll loads stop until a reload
		// sets page back to 1.
		if (page == -1) {
			return;
		}
		// A later page waits for the request in flight; a reload from page 1 (tab, filter, delete)
		// always goes out and supersedes it.
		if (lock == 1 && page != 1) {
			return;
		}
		lock = 1;
		final int serial = ++requestSerial;
		ContentValues params = new ContentValues();
		params.put("page", page);
		params.put("type", type);
		if (!TextUtils.isEmpty(platform)) {
			params.put("is_pdd", platform);
		}
		if (!TextUtils.isEmpty(owner)) {
			params.put("owner", owner);
		}
		if (!TextUtils.isEmpty(input)) {
			params.put("input", input);
		}
		apiAsyncTask = new ApiAsyncTask();
		apiAsyncTask.execute(path, params, new ApiAsyncTask.OnApiListener() {

			@Override
			public void completionHandler(int code, String msg, JSONObject result) {
				// A reply to an older request is dropped; the latest request still holds the lock.
				if (serial != requestSerial) {
					return;
				}
				lock = 0;
				if (code == 200) {
					// On page 1 the old rows are cleared before the reply is appended, so a tab or
					// filter switch replaces the list instead of extending it.
					if (page == 1) {
						Utils.clearJSONArray(list);
					}
					int oldLength = list.length();
					JSONArray array = result.optJSONArray("list");
					Utils.appendJSONArray(array, list);
					// Starting from empty, the whole adapter is refreshed. Otherwise only the
					// appended range is notified as inserted: 20 items plus 10 new gives start 20,
					// count 10.
					if (oldLength == 0) {
						adapter.notifyDataSetChanged();
					} else {
						int insertCount = list.length() - oldLength;
						adapter.notifyItemRangeInserted(oldLength, insertCount);
					}
					// An empty page ends paging; if it is page 1, a toast also says there are no
					// orders.
					if (array.length() > 0) {
						page++;
					} else {
						if (page == 1) {
							MyToast.Toast("没有订单");
						}
						page = -1;
					}
				} else {
					// A failed reload from page 1 clears rows left from the previous tab or
					// filter. A failed later page keeps both rows and page, so the next scroll
					// stop retries it.
					if (page == 1) {
						if (list.length() > 0) {
							Utils.clearJSONArray(list);
							adapter.notifyDataSetChanged();
						}
					}
					MyToast.Toast(msg);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.notice_box: {
			SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
			String url = pref.getString("order_faq_url", "");
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("title", "常见问题");
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		}
		case R.id.filter_btn:
			CustomOrdersFilterDialog.Builder builder = new CustomOrdersFilterDialog.Builder(this);
			builder.setNegativeButtonListener(new CustomOrdersFilterDialog.OnFilterClickListener() {

				@Override
				public void onClick(View clicked, String platform, String owner, String input) {
					OrdersActivity.this.platform = platform;
					OrdersActivity.this.owner = owner;
					OrdersActivity.this.input = input;
					// the filter button shows whether any filter is active
					if ("-1".equals(OrdersActivity.this.platform) && "-1".equals(OrdersActivity.this.owner) && TextUtils.isEmpty(OrdersActivity.this.input)) {
						view.setSelected(false);
					} else {
						view.setSelected(true);
					}
					// Any filter change reloads from page 1 with the new values.
					page = 1;
					listApi();
				}
			});
			// The dialog opens prefilled with the current filter values.
			builder.create(platform, owner, input).show();
			break;
		case R.id.back_btn:
			finish();
			break;
		// Each tab button highlights itself, clears the other four, sets its type and reloads from
		// page 1.
		case R.id.all_btn:
			all_btn.setSelected(true);
			pay_btn.setSelected(false);
			confirm_btn.setSelected(false);
			invalid_btn.setSelected(false);
			will_btn.setSelected(false);
			type = 0;
			page = 1;
			listApi();
			break;
		case R.id.pay_btn:
			all_btn.setSelected(false);
			pay_btn.setSelected(true);
			confirm_btn.setSelected(false);
			invalid_btn.setSelected(false);
			will_btn.setSelected(false);
			type = 1;
			page = 1;
			listApi();
			break;
		case R.id.confirm_btn:
			all_btn.setSelected(false);
			pay_btn.setSelected(false);
			confirm_btn.setSelected(true);
			invalid_btn.setSelected(false);
			will_btn.setSelected(false);
			type = 2;
			page = 1;
			listApi();
			break;
		case R.id.invalid_btn:
			all_btn.setSelected(false);
			pay_btn.setSelected(false);
			confirm_btn.setSelected(false);
			invalid_btn.setSelected(true);
			will_btn.setSelected(false);
			type = -1;
			page = 1;
			listApi();
			break;
		case R.id.will_btn:
			all_btn.setSelected(false);
			pay_btn.setSelected(false);
			confirm_btn.setSelected(false);
			invalid_btn.setSelected(false);
			will_btn.setSelected(true);
			type = -2;
			page = 1;
			listApi();
			break;
		default:
			break;
		}
	}
}
