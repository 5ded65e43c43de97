/*
 * Shows a paged list of fans in a RecyclerView backed by one JSONArray that the adapter reads
 * directly. listApi requests one page at a time with sons set to 1, appends each response's list
 * to that array and notifies the adapter. The scroll listener calls it again when scrolling stops
 * with the final row visible. page and lock together gate requests: page is -1 once an empty page
 * arrives, and lock blocks overlapping calls.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.FansAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansActivity extends BaseActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    FansAdapter adapter;
    /**
     * The same instance is handed to FansAdapter, so rows change by mutating it in place; it is
     * never reassigned.
     */
    JSONArray list = new JSONArray();
    /**
     * Next page to request, starting at 1; it is set to -1 after an empty page to end loading.
     */
    int page = 1;
    /**
     * 1 while a page request is in flight; a stop at the bottom then sends nothing.
     */
    private int lock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FansAdapter(list);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        moreAction();
        listApi();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.help_btn) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("title", "规则说明");
            intent.putExtra("url", Utils.HTML_URL_PRE + "fans_desc.html");
            startActivity(intent);
        }
    }

    private void moreAction() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Updated on every scroll delta and read when the scroll settles. For example, with 20
            // rows a value of 19 means the last row is on screen and triggers the next load.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int itemCount = adapter.getItemCount();
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + 1) == itemCount) {
                    listApi();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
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
        ContentValues params = new ContentValues();
        params.put("page", page);
        params.put("sons", 1);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_FANS_LIST, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String msg, JSONObject json) {
                // The lock is released before the state check, so a failed request still lets the
                // next stop at the bottom retry the same page.
                lock = 0;
                if (state == 200) {
                    // page is 1 only on the first request, so clearing here makes the first page
                    // replace whatever the array held.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                    }
                    int itemCount = list.length();
                    JSONArray tmpArr = json.optJSONArray("list");
                    Utils.appendJSONArray(tmpArr, list);
                    // The first fill refreshes everything. Later pages report the appended range as
                    // inserted; for example, 20 rows plus 10 new gives (20, 10).
                    if (itemCount == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        int insertCount = list.length() - itemCount;
                        adapter.notifyItemRangeInserted(itemCount, insertCount);
                    }
                    // page advances only when rows arrived. An empty list marks the end, so later
                    // scrolls return early from listApi.
                    if (tmpArr.length() > 0) {
                        page++;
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
