/*
 * Shows a paged, pull-to-refresh list of goods, filtered by a classify or activity from the
 * launching intent and ordered by a sort code picked in four tabs. Each trigger ends in listApi:
 * first opening, pulling down, tapping a tab or a classify chip, or scrolling to the last row.
 * listApi posts page, filters and sort to the list API and merges the reply into the shared list
 * array that the adapter reads. The fields page, lock and requestSerial together stop overlapping
 * load-more calls and drop replies that a newer request has overtaken. Tapping a row opens a
 * detail screen chosen by the row's is_pdd flag.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * page is the next page to request: it is reset to 1 by a pull and set to -1 once a reply
     * brings an empty list. sort is the code sent as "sort", switched by the tabs.
     */
    protected int page, sort = 0;
    /**
     * Both come from the launching intent, and classify is later replaced by the text of a tapped
     * classify chip; each is sent to the API only when non-empty.
     */
    protected String classify, activity;
    protected TextView titleTv;
    protected View tab_0, tab_1, tab_2, tab_3, help_btn, classify_scrollView, classify_line, sort_box_view, sort_box_line, to_top_btn;
    protected LinearLayout classify_view;
    /**
     * list is the same instance handed to the adapter, so it is cleared and appended in place,
     * never reassigned. classifies stays empty until the first reply that carries some.
     */
    protected JSONArray classifies = new JSONArray(), list = new JSONArray();
    protected ApiAsyncTask apiAsyncTask;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    /**
     * Filled from the "help" field of a page-1 reply and opened by help_btn.
     */
    protected String help_link = "";
    /**
     * lock is 1 while a request is outstanding and blocks load-more calls. requestSerial numbers
     * every request so that only the newest reply is applied.
     */
    private int lock = 0, requestSerial = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        classify_scrollView = findViewById(R.id.classify_scrollView);
        classify_line = findViewById(R.id.classify_line);
        sort_box_view = findViewById(R.id.sort_box_view);
        sort_box_line = findViewById(R.id.sort_box_line);

        Intent intent = getIntent();
        if (intent != null) {
            classify = intent.getStringExtra("classify");
            activity = intent.getStringExtra("activity");
            String show_classify = intent.getStringExtra("show_classify"),
                    show_sort = intent.getStringExtra("show_sort");
            // A value of "-1" hides that bar together with its divider; any other value, or no
            // extra at all, leaves it shown.
            if ("-1".equals(show_classify)) {
                classify_scrollView.setVisibility(View.GONE);
                classify_line.setVisibility(View.GONE);
            }
            if ("-1".equals(show_sort)) {
                sort_box_view.setVisibility(View.GONE);
                sort_box_line.setVisibility(View.GONE);
            }
            // With both bars hidden, the sort divider is shown again so one line still separates
            // the header from the list.
            if ("-1".equals(show_classify) && "-1".equals(show_sort)) {
                sort_box_line.setVisibility(View.VISIBLE);
            }
        }
        TextView title = findViewById(R.id.titleTv);
        classify_view = findViewById(R.id.classify_view);
        help_btn = findViewById(R.id.help_btn);
        // The title prefers classify over activity; with neither set, the layout's own text stays.
        if (!TextUtils.isEmpty(classify)) {
            title.setText(classify);
        } else if (!TextUtils.isEmpty(activity)) {
            title.setText(activity);
        }

        tab_0 = findViewById(R.id.tab_0);
        // tab_0 starts selected to match the initial sort of 0.
        tab_0.setSelected(true);
        tab_1 = findViewById(R.id.tab_1);
        tab_2 = findViewById(R.id.tab_2);
        tab_3 = findViewById(R.id.tab_3);
        tab_0.setOnClickListener(this);
        tab_1.setOnClickListener(this);
        tab_2.setOnClickListener(this);
        tab_3.setOnClickListener(this);

        to_top_btn = findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        adapter.setSearch(true);
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes list directly, and optJSONObject returns null when it is out of
                // range, so a click on a row that is no longer there does nothing.
                JSONObject item = list.optJSONObject(position);
                if (item == null) return;
                // An is_pdd of 0, or a missing flag, opens DetailTbActivity; any other value opens
                // DetailNewActivity, which also gets the flag as isPdd. The row goes along as its
                // JSON text.
                int is_pdd = item.optInt("is_pdd", 0);
                if (is_pdd == 0) {
                    Intent intent = new Intent(ListActivity.this, DetailTbActivity.class);
                    intent.putExtra("data", item.toString());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ListActivity.this, DetailNewActivity.class);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isPdd", is_pdd);
                    startActivity(intent);
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListActivity.this, VideoActivity.class);
                // The video address is read from the clicked view's tag; appending "" turns a null
                // tag into the text "null".
                intent.putExtra("video", v.getTag() + "");
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        initPullRefresh();

        // The first load always starts at page 1.
        listApi(true);
    }

    /**
     * pull=true restarts from page 1. pull=false requests the current page and does nothing once
     * page is -1 or while a request is in flight. page only advances in the response handler, and
     * only the reply to the latest request is taken.
     */
    protected void listApi(final boolean pull) {
        // A pull resets page before the -1 check, so a refresh still works after the list has
        // reached its end.
        if (pull) {
            this.page = 1;
        }
        if (this.page == -1) {
            return;
        }
        // A pull skips this check and starts over even with a request outstanding; the older reply
        // is then dropped by the serial check in the handler.
        if (lock == 1 && !pull) {
            return;
        }
        lock = 1;
        // Each request keeps its own number. For example, if a tab tap follows a page-3 request
        // numbered 5, requestSerial becomes 6, and the page-3 reply no longer matches.
        final int serial = ++requestSerial;
        ContentValues values = new ContentValues();
        values.put("page", this.page);
        if (!TextUtils.isEmpty(classify)) {
            values.put("classify", classify);
        }
        if (!TextUtils.isEmpty(activity)) {
            values.put("activity", activity);
        }
        values.put("sort", sort);
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_LIST, values, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject object) {
                // A reply overtaken by a refresh, tab or classify change is dropped; the newer
                // request holds the lock.
                if (serial != requestSerial) {
                    return;
                }
                // Only the newest reply releases the lock. On a non-200 code page is left
                // unchanged, so the next stop at the bottom asks for the same page again.
                lock = 0;
                swipeRefreshLayout.setRefreshing(false);
                if (code == 200) {
                    JSONArray classifies = object.optJSONArray("classifies");
                    // The classify bar is built only from the first non-empty classifies; later
                    // replies do not rebuild it. This also shows the bar even when the intent hid
                    // it.
                    if (ListActivity.this.classifies.length() == 0 && classifies != null && classifies.length() > 0) {
                        classify_scrollView.setVisibility(View.VISIBLE);
                        classify_line.setVisibility(View.VISIBLE);
                        ListActivity.this.classifies = classifies;
                        classifiesViewSet();
                    }
                    // page still holds the number just requested, so 1 means a fresh list: old
                    // rows are cleared and the help link is taken from this reply.
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                        help_link = object.optString("help");
                        if (!TextUtils.isEmpty(help_link)) {
                            help_btn.setVisibility(View.VISIBLE);
                            help_btn.setOnClickListener(ListActivity.this);
                        }
                    }
                    // length is the row count before merging, so the notify calls below can tell a
                    // fresh list from an appended page.
                    int length = list.length();
                    JSONArray array = object.optJSONArray("list");
                    Utils.appendJSONArray(array, list, "tb_id");
                    // After a clear, length is 0 and a full refresh also drops the old rows.
                    // Otherwise only the growth is announced: for example, 20 rows growing to 40
                    // gives notifyItemRangeInserted(20, 20).
                    if (length == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        int cnt = list.length() - length;
                        adapter.notifyItemRangeInserted(length, cnt);
                    }
                    // page advances only when the reply had items. An empty list sets -1, so
                    // listApi(false) returns at once until the next pull.
                    if (array.length() > 0) {
                        page++;
                    } else {
                        page = -1;
                    }
                } else {
                    // On any other code the server message is shown and the list is kept as it
                    // was.
                    MyToast.Toast(msg);
                }
            }
        });
    }

    /**
     * Adds one selectable TextView per classify to the classify bar.
     */
    protected void classifiesViewSet() {
        // One params object is shared by every chip: each is as wide as its text and fills the
        // bar's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < classifies.length(); i++) {
            TextView item = new TextView(this);
            item.setText(classifies.optString(i));
            // A color state list lets the selected chip show a different text color than the
            // others.
            item.setTextColor(getResources().getColorStateList(R.color.tab_btn));
            item.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // setPadding takes raw pixels, so this gap scales with screen density.
            item.setPadding(25, 0, 25, 0);
            item.setGravity(Gravity.CENTER);
            item.setLayoutParams(params);
            item.setOnClickListener(listener);
            classify_view.addView(item);
            // The first chip is only marked selected; classify keeps the intent value until a chip
            // is tapped.
            if (i == 0) {
                item.setSelected(true);
            }
        }
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                // All chips are deselected first, so exactly the tapped one ends up selected. Its
                // text becomes classify, and the list reloads from page 1 with the current sort.
                int cnt = classify_view.getChildCount();
                View item;
                for (int i = 0; i < cnt; i++) {
                    item = classify_view.getChildAt(i);
                    item.setSelected(false);
                }
                final TextView tv = ((TextView) v);
                tv.setSelected(true);
                classify = tv.getText().toString();
                listApi(true);
            }
        }
    };

    /**
     * Sets up pull-to-refresh and loading the next page on scroll.
     */
    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated in onScrolled and read when scrolling stops, so the bottom check uses the
            // last scroll position.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load more once scrolling stops on the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisibleItem + 1 == adapter.getItemCount()) {
                    // With pages exhausted or a request outstanding, listApi(false) sends nothing,
                    // so stopping at the bottom again has no effect.
                    listApi(false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Show the back-to-top button past the tenth item
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each tab selects only itself, sets its sort code (0, 1, 6 and 5 for tab_0 to tab_3) and
        // reloads from page 1.
        switch (v.getId()) {
            case R.id.tab_0:
                tab_0.setSelected(true);
                tab_1.setSelected(false);
                tab_2.setSelected(false);
                tab_3.setSelected(false);
                sort = 0;
                listApi(true);
                break;
            case R.id.tab_1:
                tab_0.setSelected(false);
                tab_1.setSelected(true);
                tab_2.setSelected(false);
                tab_3.setSelected(false);
                sort = 1;
                listApi(true);
                break;
            case R.id.tab_2:
                tab_0.setSelected(false);
                tab_1.setSelected(false);
                tab_2.setSelected(true);
                tab_3.setSelected(false);
                sort = 6;
                listApi(true);
                break;
            case R.id.tab_3:
                tab_0.setSelected(false);
                tab_1.setSelected(false);
                tab_2.setSelected(false);
                tab_3.setSelected(true);
                sort = 5;
                listApi(true);
                break;
            case R.id.to_top_btn:
                // Jumps straight to the first row without a smooth scroll.
                recyclerView.scrollToPosition(0);
                break;
            case R.id.help_btn: {
                // The help page gets a fixed title and the link from the latest page-1 reply that
                // had one.
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "规则说明");
                intent.putExtra("url", help_link);
                startActivity(intent);
            }
            break;
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
