/*
 * Shows a paged list of recommended goods, loads the next page when scrolling stops at the last
 * row, and opens Detail2Activity for a tapped item. recommendListApi fetches one page at a time,
 * guarded by lock, and appends the reply into the list shared with the adapter, passing "tb_id" to
 * Utils.appendJSONArray. After each successful reply it shows the blank view only when the list is
 * empty. A title passed in the intent replaces the screen title.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendsActivity extends BaseActivity implements View.OnClickListener {
	protected RecyclerView recyclerView;
	protected View blankView;
	protected GoodsAdapter adapter;
	protected LinearLayoutManager mLayoutManager;
	protected JSONArray list = new JSONArray();
	private ApiAsyncTask task;
	/**
	 * Next page to request, or -1 after an empty page, which ends further loading.
	 */
	private int page = 1;
	/**
	 * Set to 1 while a request is in flight; other calls return at once until its reply arrives,
	 * whatever the reply code.
	 */
	private int lock = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommends);

		Intent intent = getIntent();
		if (null != intent) {
			String title = intent.getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				TextView titleTv = findViewById(R.id.titleTv);
				titleTv.setText(title);
			}
		}
		findViewById(R.id.back_btn).setOnClickListener(this);
		blankView = findViewById(R.id.blankView);
		recyclerView = findViewById(R.id.recyclerView);
		mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());        
		// The list field is passed to the adapter here and afterwards only appended to.
		adapter = new GoodsAdapter(list, 1);
		adapter.setItemClickListener(new OnRecycItemClickListener() {            
			@Override
			public void onItemClick(int position) {
				Intent intent = new Intent(RecommendsActivity.this, Detail2Activity.class);
				// The tapped item's JSON is handed over as a string in the "data" extra.
				intent.putExtra("data", list.optJSONObject(position).toString());
				startActivity(intent);
			}
		});
		recyclerView.setAdapter(adapter);        
		moreAction();
		recommendListApi();
	}
	private void moreAction() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int lastVisibleItem;
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Loads the next page once scrolling stops with the adapter's last item visible.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
					recommendListApi();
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
	private void recommendListApi() {
		String path = NetUtils.API_RECOMMEND_LIST;
		if(page==-1){
			return;
		}
		if (lock == 1) {
			return;
		}
		lock = 1;
		ContentValues params = new ContentValues();
		params.put("page", page);
		task = new ApiAsyncTask();
		task.execute(path, params, new ApiAsyncTask.OnApiListener() {
			@Override
			public void completionHandler(int code, String msg, JSONObject result) {
				lock = 0;
				if (code == 200) {
					JSONArray array = result.optJSONArray("list");
					// Paging advances only on a non-empty page. The inserted count is taken from
					// the list's growth, not from the reply's length.
					if(array.length()>0){
						int oldLength = list.length();
						page++;
						Utils.appendJSONArray(array, list, "tb_id");
						if (oldLength == 0) {
							adapter.notifyDataSetChanged();
						} else {
							int insertCount = list.length() - oldLength;
							adapter.notifyItemRangeInserted(oldLength, insertCount);
						}
					}else{
						page = -1;
					}
					// After each successful reply the blank view tracks whether any items are
					// held.
					if (list.length()==0) {
						blankView.setVisibility(View.VISIBLE);
					}else{
						blankView.setVisibility(View.GONE);						
					}
				} else {
					// On failure lock is already cleared and page is unchanged, so the next scroll
					// stop retries the same page.
					MyToast.Toast(msg);
				}
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
