/*
 * Shows a paged, sortable list of goods rows held in one JSONArray, and opens a detail or video
 * screen when a row is tapped. The isPdd argument picks both the list endpoint in listApi and the
 * detail activity in the item click handler. listApi is the only loading path: the first load,
 * pull-to-refresh, reaching the list bottom and the sort tabs all call it. Its reply either
 * replaces the rows (page 1) or appends them, then advances page or sets it to -1. The inflated
 * view is kept and reused, while onActivityCreated builds a new adapter and scroll listener each
 * time it runs.
 */
package com.garleto.daka0401.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailPddActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.VideoActivity;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four sort tabs and the back-to-top button, which it tells
 * apart by view id.
 */
public class ListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the inflated layout and the tab and button references
     * found in it are reused when the fragment's view is created again.
     */
    protected View view;

    /**
     * The single backing array for the adapter. It is never reassigned, so every load changes this
     * same object, and the adapter built on it in onActivityCreated sees those rows.
     */
    protected JSONArray list = new JSONArray();
    // 排序
    protected int sort = 0;

    // 平台类型，决定请求的列表接口和详情页
    protected int isPdd;
    /**
     * Sent as opt_id only when isPdd is above 0; classify, shop_id and keyword below are sent only
     * when non-empty.
     */
    protected int opt_id;
    protected String classify;
    protected String shop_id = "";
    protected String keyword;

    // 排序标签
    protected View tab_0;
    protected View tab_1;
    protected View tab_2;
    protected View tab_3;
    protected TextView tab_tv_1;

    /**
     * Next page to request: 1 after a refresh, incremented after a reply that has rows, and -1
     * once a reply comes back empty, which stops load-more until the next refresh.
     */
    protected int page;
    // Counts list requests, so that only the reply to the latest one is taken.
    private int requestSerial = 0;
    protected GoodsAdapter adapter;

    // 下拉刷新
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;

    // 返回顶
    protected View to_top_btn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are read on every call, before the cached-view check, so a reused view still
        // picks up the current bundle. A missing "isPdd" reads as 0, and a missing "shop_id"
        // becomes null, which TextUtils.isEmpty treats as empty.
        Bundle bundle = getArguments();
        isPdd = bundle.getInt("isPdd");
        opt_id = bundle.getInt("opt_id", 0);
        classify = bundle.getString("classify", null);
        shop_id = bundle.getString("shop_id", null);
        keyword = bundle.getString("keyword", null);

        // Only the first call inflates and wires the layout; later calls go straight to detaching
        // the kept view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, null);
            tab_tv_1 = view.findViewById(R.id.tab_tv_1);

            // Only isPdd 3 and 4 relabel the second tab; every other value keeps the layout's own
            // text.
            if (isPdd == 3) {
                tab_tv_1.setText("折扣");
            } else if (isPdd == 4) {
                tab_tv_1.setText("佣金");
            }

            tab_0 = view.findViewById(R.id.tab_0);
            // tab_0 starts selected to match the default sort of 0.
            tab_0.setSelected(true);

            tab_1 = view.findViewById(R.id.tab_1);
            tab_2 = view.findViewById(R.id.tab_2);
            tab_3 = view.findViewById(R.id.tab_3);

            tab_0.setOnClickListener(this);
            tab_1.setOnClickListener(this);
            tab_2.setOnClickListener(this);
            tab_3.setOnClickListener(this);

            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            recyclerView = view.findViewById(R.id.recyclerView);

            to_top_btn = view.findViewById(R.id.to_top_btn);
            to_top_btn.setOnClickListener(this);
        }
        // A View can have only one parent. The kept view is therefore removed from the container
        // it was last attached to before it is returned, because adding it again while it still
        // has a parent would throw.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a host activity nothing is set up and no first load is sent.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter wraps list itself, so the positions passed to the notify calls in listApi
        // are positions in this same array.
        adapter = new GoodsAdapter(list);
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Activity host = getActivity();
                if (host != null) {
                    // isPdd 0 and 1 each have their own detail screen; any other value goes to
                    // DetailNewActivity, which also receives isPdd. The tapped row travels as its
                    // JSON text in the "data" extra.
                    if (isPdd == 0) {
                        Intent intent = new Intent(host, DetailTbActivity.class);
                        intent.putExtra("data", list.optJSONObject(position).toString());
                        startActivity(intent);
                    } else if (isPdd == 1) {
                        Intent intent = new Intent(host, DetailPddActivity.class);
                        intent.putExtra("data", list.optJSONObject(position).toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(host, DetailNewActivity.class);
                        intent.putExtra("data", list.optJSONObject(position).toString());
                        intent.putExtra("isPdd", isPdd);
                        startActivity(intent);
                    }
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity host = getActivity();
                if (host == null) {
                    return;
                }

                Intent intent = new Intent(host, VideoActivity.class);
                // The clicked view's tag is turned into text by string concatenation, so a null
                // tag is sent as the string "null".
                intent.putExtra("video", ""+v.getTag());
                startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);

        // 下拉刷新与上拉加载
        initPullRefresh();
        // Loads page 1 only after the adapter and listeners are in place, so the reply has an
        // adapter to notify.
        listApi(true);
    }

    private void initPullRefresh() {
        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });

        // 上拉加载. The view is reused when the page comes back, so its old listener goes first.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only when scrolling stops with the last row in view. For
                // example, with 20 rows and row 19 the last one visible, 19 + 1 == 20, so the
                // current page is requested. listApi returns early if page is -1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == adapter.getItemCount()) {
                    listApi(false);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Stored for onScrollStateChanged, which receives no position of its own.
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();


                // The back-to-top button shows once a row past index 10 is the last visible one,
                // for example row 11, and hides again when the list is scrolled back above that.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * refresh = true restarts from page 1. page == -1 means the last page was already reached, so
     * no request is sent.
     */
    protected void listApi(boolean refresh) {
        // page is reset before the -1 check, so pull-to-refresh and tab clicks always send a
        // request, even after the last page was reached.
        if (refresh) { page = 1; }
        if (page == -1) { return; }

        ContentValues params = new ContentValues();
        params.put("page", page);
        if (!TextUtils.isEmpty(classify)) {
            params.put("classify", classify);
        }
        if (!TextUtils.isEmpty(shop_id)) {
            params.put("shop_id", shop_id);
        }
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        if (isPdd > 0) {
            params.put("opt_id", opt_id);
        }
        params.put("sort", sort);
        // isPdd 1, 2, 3, 4 and 7 each have their own endpoint; 0 and any other value use
        // API_LIST2.
        String api = NetUtils.API_LIST2;
        if (isPdd == 1) {
            api = NetUtils.API_PDD_LIST;
        } else if (isPdd == 2) {
            api = NetUtils.API_JD_LIST;
        } else if (isPdd == 3) {
            api = NetUtils.API_WPH_LIST;
        } else if (isPdd == 4) {
            api = NetUtils.API_SN_LIST;
        } else if (isPdd == 7) {
            api = NetUtils.API_DY_LIST;
        }

        // page advances only inside the reply, so two load-more triggers before a reply both ask
        // for the same page. With serials 3 and 4, only the reply tagged 4 appends its rows, so
        // that page is not added twice.
        final int serial = ++requestSerial;
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(api, params, new ApiAsyncTask.OnApiListener() {

            @Override
            public void completionHandler(int code, String msg, JSONObject json) {
                // A reply to an older request (a refresh, tab click or second load-more came
                // after it) is dropped; the latest request's reply follows.
                if (serial != requestSerial) { return; }
                // Runs for the current reply whether it succeeded or not, so a failed refresh also
                // stops the spinner.
                swipeRefreshLayout.setRefreshing(false);

                if (code == 200) {
                    // The list is cleared only when page 1's response arrives, so old rows stay
                    // visible during a refresh. Only the latest request's reply gets here, so page
                    // is still the page that request asked for.
                    if (page == 1) { Utils.clearJSONArray(list); }
                    int start = list.length();

                    JSONArray array = json.optJSONArray("list");
                    Utils.appendJSONArray(array, list, "tb_id");

                    // The list is empty before the append on the first load and after page 1
                    // clears it, and in both cases it gets a full redraw instead of a range
                    // insert.
                    if (start == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // start is taken before the append, so the inserted range starts at the
                        // first new row. For example, 20 rows plus 20 appended gives start = 20 and
                        // count = 20, inserting rows 20 to 39.
                        int count = list.length() - start;
                        adapter.notifyItemRangeInserted(start, count);
                    }

                    // A reply with rows moves on to the next page; an empty one marks the end. For
                    // example, page 3 returning no rows leaves page at -1 until a refresh.
                    if (array.length() > 0) {
                        page++;
                    } else {
                        page = -1;
                    }
                } else {
                    // On any other code the message is shown and page and rows stay unchanged, so
                    // the next load-more asks for the same page again.
                    MyToast.Toast(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the fragment has no host activity.
        if (getActivity() == null) {
            return;
        }

        if (v.getId() == R.id.to_top_btn) {
            // Jumps straight to the first row without a smooth scroll.
            recyclerView.scrollToPosition(0);
        } else if (v.getId() == R.id.tab_0) {
            // Each tab selects itself, clears the other three and reloads from page 1 with its own
            // sort value: tab_0 sends 0, tab_1 sends 1, tab_2 sends 6 and tab_3 sends 5.
            tab_0.setSelected(true);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(false);

            sort = 0;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_1) {
            tab_0.setSelected(false);
            tab_1.setSelected(true);
            tab_2.setSelected(false);
            tab_3.setSelected(false);

            sort = 1;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_2) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(true);
            tab_3.setSelected(false);

            sort = 6;
            page = 1;
            listApi(true);
        } else if (v.getId() == R.id.tab_3) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(true);

            sort = 5;
            page = 1;
            listApi(true);
        }
    }
}
