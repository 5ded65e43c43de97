/*
 * Lists records page by page from API_TIXIAN_LIST. It loads page 1 when the screen opens and the
 * next page whenever scrolling stops on the last row. page and lock are shared between the scroll
 * listener and listApi: lock stops overlapping requests, and page becomes -1 once the server
 * returns an empty page, after which no more requests are sent. The adapter reads list directly,
 * so each reply appends to it and notifies only the new range.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.TixianAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TixianJiluActivity extends BaseActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    TixianAdapter adapter;
    JSONArray list = new JSONArray();
    int page = 1;
    /**
     * 1 while a page request is in flight; a stop at the bottom then sends nothing.
     */
    private int lock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        ((TextView)findViewById(R.id.titleTv)).setText("提现记录");
        findViewById(R.id.back_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TixianAdapter(list);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // listApi here fetches page 1; later pages come only from the scroll listener set up just
        // above.
        moreAction();
        listApi();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItem + 1) == adapter.getItemCount()) {
                    // Runs when scrolling stops with the last row visible. listApi itself drops
                    // the call while a request is out or after the last page has been reached.
                    listApi();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                // Saved on each scroll, so the idle check sees the last row that was shown when
                // movement ended.
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    protected void listApi() {
        if (page == -1) {
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;
        ContentValues map = new ContentValues();
        map.put("page", page);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_TIXIAN_LIST, map, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject obj) {
                // The lock is released first, for success and error alike. On an error page stays
                // unchanged, so the next stop at the bottom retries the same page.
                lock = 0;
                if (code == 200) {
                    JSONArray ja = obj.optJSONArray("list");
                    // page advances only on a non-empty reply. An empty reply sets page to -1 and
                    // ends paging for this screen.
                    if (ja.length() > 0) {
                        int old_len = list.length();
                        page++;
                        Utils.appendJSONArray(ja, list);
                        if (old_len == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // E.g. 15 records plus 15 more gives old_len 15 and add_len 15, so
                            // positions 15..29 are notified as inserted.
                            int add_len = list.length() - old_len;
                            adapter.notifyItemRangeInserted(old_len, add_len);
                        }
                    } else {
                        page = -1;
                    }
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }
}
