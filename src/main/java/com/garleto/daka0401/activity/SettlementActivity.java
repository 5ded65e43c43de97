/*
 * Shows settlement records as titled groups in an expandable list, loading one page at a time from
 * the settlement API. listApi asks for the current page and appends the returned groups to the
 * JSON array the adapter reads. If the first new group has the same title as the last shown group,
 * the two are merged into one. The scroll listener calls listApi again when scrolling stops at the
 * bottom. An empty page sets page to -1, which ends paging.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.SettlementAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementActivity extends BaseActivity implements View.OnClickListener {

    ExpandableListView listView;
    SettlementAdapter adapter;
    /**
     * The adapter reads this same array. Groups are appended to it in place, so
     * notifyDataSetChanged is enough to show them.
     */
    JSONArray list = new JSONArray();
    /**
     * Next page to request, starting at 1. It becomes -1 once the server returns an empty page.
     */
    int page = 1;
    /**
     * 1 while a page request is in flight; a stop at the bottom then sends nothing.
     */
    private int lock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settlement);

        findViewById(R.id.back_btn).setOnClickListener(this);

        listView = findViewById(R.id.listView);
        adapter = new SettlementAdapter(this, list);
        listView.setAdapter(adapter);
        // Every group click is consumed, so groups cannot be collapsed by tapping. All groups are
        // expanded after each load.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return true;
            }
        });

        // The scroll listener is attached before the first request so that later pages can load.
        moreAction();
        listApi();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) { // 返回
            this.finish();
        }
    }

    private void moreAction() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by onScroll and read when scrolling stops. It is true while the last item is
            // visible.
            boolean isEnd = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isEnd) {
                    SettlementActivity.this.listApi();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, 10 items above the view plus 5 visible out of 15 means the bottom
                // is showing.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    isEnd = true;
                } else {
                    isEnd = false;
                }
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

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_SETTLEMENT_LIST, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String info, JSONObject json) {
                // The lock is cleared before the code is checked, so a failed request can be
                // retried at the next stop at the bottom.
                lock = 0;
                if (code == 200) {
                    JSONArray data = json.optJSONArray("data");
                    if (data.length() > 0) {
                        page++;

                        int listLen = list.length();
                        // Paging can split one title across pages. For example, an old last group
                        // "X" with 3 items and a new first group "X" with 2 items end up as one
                        // "X" group of 5.
                        if (listLen - 1 >= 0) { // 如果已经有列表，特殊判断一下第一部分的title，需要合并
                            JSONObject lastListItem = list.optJSONObject(listLen - 1);
                            String lastListItemTitle = lastListItem.optString("title");
                            JSONArray lastListItemList = lastListItem.optJSONArray("list");

                            JSONObject listItem = data.optJSONObject(0);
                            String listItemTitle = listItem.optString("title");
                            JSONArray listItemList = listItem.optJSONArray("list");

                            if (lastListItemTitle.equals(listItemTitle)) { // 如果新追加的第一个title和之前旧列表的最后一个相同,则合并
                                Utils.appendJSONArray(listItemList, lastListItemList);
                                data.remove(0);
                            }
                        }

                        Utils.appendJSONArray(data, list);

                        adapter.notifyDataSetChanged();
                        // Every group is expanded again after each load, including groups from
                        // earlier pages.
                        for (int i = 0; i < list.length(); i++) {
                            listView.expandGroup(i);
                        }
                    } else {
                        // Once page is -1, every later call returns without sending a request.
                        page = -1;
                    }
                } else {
                    // On failure page is not advanced, so the same page is requested next time.
                    MyToast.Toast(info);
                }
            }
        });
    }
}
