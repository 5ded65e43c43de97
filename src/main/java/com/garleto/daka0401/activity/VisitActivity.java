/*
 * Shows a paged list of previously visited goods and lets the user clear it. onCreate wires the
 * RecyclerView to an adapter over the JSONArray list, installs a scroll listener and requests the
 * first page; each later page is requested when scrolling stops at the last row. visitListApi
 * guards itself with page (-1 means no more pages) and lock (1 while a request is running), and
 * its callback appends to list and notifies the adapter. The clear button calls a separate
 * endpoint and empties the same list on success.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

public class VisitActivity extends BaseActivity implements View.OnClickListener {

    protected View blankView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected GoodsAdapter adapter;
    /**
     * list is handed to GoodsAdapter once and is afterwards only cleared or appended in place; the
     * notify calls below assume the adapter sees those in-place changes.
     */
    protected JSONArray list = new JSONArray();

    private ApiAsyncTask task;
    /**
     * page is the next page number to request, starting at 1; it becomes -1 once a request returns
     * an empty list, which stops further loading.
     */
    private int page = 1;
    /**
     * lock is 1 while a list request is running and 0 otherwise, so scroll events that fire during
     * a load do not start a second request.
     */
    private int lock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.clearall_btn).setOnClickListener(this);

        blankView = findViewById(R.id.blankView);

        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // optJSONObject gives null for an out-of-range position or a non-object entry, so
                // such a click is ignored.
                JSONObject item = list.optJSONObject(position);
                if (null == item) {
                    return;
                }
                // Items with is_pdd missing or 0 open DetailTbActivity and any other value opens
                // DetailNewActivity; both receive the whole item serialized under the data extra.
                if (item.optInt("is_pdd", 0) == 0) {
                    Intent intent = new Intent(VisitActivity.this, DetailTbActivity.class);
                    intent.putExtra("data", item.toString());
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(VisitActivity.this, DetailNewActivity.class);
                    intent.putExtra("data", item.toString());
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        moreAction();

        visitListApi();
    }

    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll step so the idle check below sees the last position reached.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling settles with the final row visible: with 20 rows,
                // index 19 visible gives 19 + 1 == 20. visitListApi's own guards drop the call
                // when all pages are loaded or a load is running.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    visitListApi();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        });
    }

    private void visitListApi() {
        if (page == -1) {
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;
        // The empty-state view is hidden while loading and shown again only by the callback when
        // the first page comes back empty.
        blankView.setVisibility(View.GONE);
        ContentValues params = new ContentValues();
        params.put("page", page);

        task = new ApiAsyncTask();
        task.execute(NetUtils.API_VISIT_LIST, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject data) {
                // Released before the result is checked, so a failed request can be retried; on a
                // non-200 code page is left unchanged and the next load asks for the same page
                // again.
                lock = 0;
                if (code == 200) {
                    // Page 1 replaces the contents, so existing rows are dropped before appending.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                    }
                    JSONArray array = data.optJSONArray("list");
                    if (array.length() > 0) {
                        int fromPos = list.length();
                        page = page + 1;
                        Utils.appendJSONArray(array, list, "tb_id");
                        // Counts what appendJSONArray actually added to list rather than
                        // array.length().
                        int size = list.length() - fromPos;
                        // fromPos is 0 after a first-page clear, when the whole data set changed;
                        // otherwise only the new tail is announced, e.g. 20 rows before and 35
                        // after gives notifyItemRangeInserted(20, 15).
                        if (fromPos == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRangeInserted(fromPos, size);
                        }
                    } else {
                        if (page == 1) {
                            blankView.setVisibility(View.VISIBLE);
                        }
                        // An empty page marks the end of the list; -1 makes later visitListApi
                        // calls return at once.
                        page = -1;
                        adapter.notifyDataSetChanged();
                    }
                } else {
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
            case R.id.clearall_btn:
                // The clear request sends no parameters.
                ContentValues params = new ContentValues();
                task = new ApiAsyncTask();
                task.execute(NetUtils.API_VISIT_LIST_CLEAR, params, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, String msg, JSONObject data) {
                        if (code == 200) {
                            // The local list is emptied and the empty-state view shown only after
                            // the server reports success; page and lock are not touched here.
                            Utils.clearJSONArray(list);
                            adapter.notifyDataSetChanged();
                            blankView.setVisibility(View.VISIBLE);
                        } else {
                            MyToast.Toast(msg);
                        }
                    }
                });
                break;
        }
    }
}
