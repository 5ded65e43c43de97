/*
 * Shows the income records list in pages fetched from API_INCOME_LIST, each appended to a
 * JSONArray that IncomeAdapter reads directly. The first page loads in onCreate after the scroll
 * listener is attached, and later pages load when scrolling stops with the last row visible. A
 * page counter and a lock flag stop requests after the end and while one is pending. A first page
 * with no rows shows a no-records toast.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.IncomeAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

// 收益明细
public class IncomeActivity extends BaseActivity implements View.OnClickListener{
    RecyclerView recyclerView;
    IncomeAdapter adapter;
    JSONArray list = new JSONArray();
    /**
     * Next page to fetch. It advances only after a non-empty page, and -1 marks the end.
     */
    int page = 1;
    /**
     * 1 while a page request is in flight; a stop at the bottom then sends nothing.
     */
    private int lock = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);

        findViewById(R.id.back_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter= new IncomeAdapter( list);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        moreAction();

        listApi();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_btn){
            finish();
        }
    }

    private void moreAction() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Position of the last visible row, refreshed on each scroll. With 15 rows, a value of
            // 14 triggers listApi when the scroll goes idle.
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
        if(page == -1){
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;
        ContentValues params = new ContentValues();
        params.put("page", page);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_INCOME_LIST, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String msg, JSONObject json) {
                // Cleared before checking the state, so an error response still lets the next
                // scroll to the bottom retry.
                lock = 0;
                if (state == 200) {
                    JSONArray tmpArr = json.optJSONArray("list");
                    // An empty list ends paging, and if it is the very first page the user also
                    // gets the no-records toast.
                    if (tmpArr.length() > 0) {
                        int itemCount = list.length();
                        page++;
                        Utils.appendJSONArray(tmpArr, list);
                        if(itemCount == 0){
                            adapter.notifyDataSetChanged();
                        }else{
                            int insertCount = list.length() - itemCount;
                            // Only the newly appended range is notified as inserted; for example, 15
                            // rows plus 15 new gives (15, 15). The first fill refreshes everything.
                            adapter.notifyItemRangeInserted(itemCount, insertCount);
                        }
                    } else {
                        // page is still 1 here only when the first request returned nothing, since
                        // it is raised only after rows arrive.
                        if(page == 1){
                            MyToast.Toast("还没有记录");
                        }
                        page = -1;
                    }
                } else {
                    // Non-200 states show the server's message and leave page unchanged, so the
                    // same page is requested next time.
                    MyToast.Toast(msg);
                }
            }
        });
    }
}
