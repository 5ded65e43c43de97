/*
 * Lists the user's favorite goods in pages from API_FAVORITE_LIST, appending each page to one
 * JSONArray shared with GoodsAdapter. Loading starts in onCreate and continues when a scroll comes
 * to rest on the last row. page and lock stop further or overlapping requests. Tapping a row opens
 * one of two detail screens with the row's JSON as a string, and tapping a video opens
 * VideoActivity with the view's tag.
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
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected GoodsAdapter adapter;
    protected JSONArray list = new JSONArray();
    /**
     * Holds the current request; each call to favoriteListApi replaces it.
     */
    private ApiAsyncTask task;

    /**
     * Next page number, and -1 once a page comes back empty. lock is 1 while a request is running.
     */
    private int page = 1;
    private int lock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        findViewById(R.id.back_btn).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // optJSONObject returns null for a position with no object, so such a tap opens
                // nothing.
                JSONObject json = list.optJSONObject(position);
                if (json != null) {
                    // A missing is_pdd reads as 0, so such rows go to DetailTbActivity; any
                    // non-zero value selects DetailNewActivity.
                    int isPdd = json.optInt("is_pdd", 0);
                    if (isPdd == 0) {
                        Intent intent = new Intent(FavoriteActivity.this, DetailTbActivity.class);
                        intent.putExtra("data", json.toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(FavoriteActivity.this, DetailNewActivity.class);
                        intent.putExtra("data", json.toString());
                        startActivity(intent);
                    }
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteActivity.this, VideoActivity.class);
                // The tag is turned into a string by concatenation, so the extra is always a
                // String.
                intent.putExtra("video", "" + v.getTag());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        moreAction();
        favoriteListApi();
    }

    private void moreAction() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int itemCount = adapter.getItemCount();
                // Fires once per scroll that settles with the last row visible. For example, with
                // 10 rows, lastVisibleItem 9 gives 9 + 1 == 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + 1) == itemCount) {
                    favoriteListApi();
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

    private void favoriteListApi() {
        if (page == -1) {
            return;
        }
        if (lock == 1) {
            return;
        }
        lock = 1;
        ContentValues params = new ContentValues();
        params.put("page", page);
        this.task = new ApiAsyncTask();
        this.task.execute(NetUtils.API_FAVORITE_LIST, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int state, String msg, JSONObject json) {
                // Released before the state check, so an error still allows a later retry of the
                // same page.
                lock = 0;
                if (state == 200) {
                    JSONArray resultArr = json.optJSONArray("list");
                    if (resultArr.length() > 0) {
                        int itemCount = list.length();
                        page++;
                        // The extra "tb_id" argument is passed to Utils.appendJSONArray.
                        // insertCount is then taken from the actual growth of the list, not from
                        // resultArr.length(), so the notified range matches what was appended.
                        Utils.appendJSONArray(resultArr, list, "tb_id");
                        if (itemCount == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            int insertCount = list.length() - itemCount;
                            adapter.notifyItemRangeInserted(itemCount, insertCount);
                        }
                    } else {
                        // An empty page ends paging and refreshes the whole list. Non-empty pages
                        // after the first only report an inserted range.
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
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }
}
