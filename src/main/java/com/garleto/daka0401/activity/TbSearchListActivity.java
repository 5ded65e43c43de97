/*
 * Searches goods by keyword one channel at a time and shows the results as a paged list, with sort
 * tabs and an optional coupon filter. onCreate stores the keyword in the search history, builds
 * channel radio buttons from saved settings and selects one. That selection fires the channel
 * listener, which makes the first request. listApi is the one path to the server: refresh, tab
 * clicks, channel changes and coupon changes call it with refresh true, while the scroll listener
 * asks for the next page. The shared fields page, lockApi and requestSerial decide whether a
 * request goes out and whether its reply is applied to list, which the adapter reads directly.
 */
package com.garleto.daka0401.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TbSearchListActivity extends BaseActivity implements View.OnClickListener {

    protected ApiAsyncTask apiAsyncTask;
    protected String keyword;
    protected JSONArray list = new JSONArray();
    /**
     * Holds the next page to request. It is 1 after a refresh and -1 once a page has come back
     * empty; -1 stops next-page requests until a refresh resets it.
     */
    protected int page;
	protected TextView titleTv;

    protected View sort_box_view;
    /**
     * Four sort tabs, kept with exactly one selected. The label of the selected tab, held in
     * sort_tvs at the same index, is what listApi sends as the sort.
     */
    protected View[] sort_tabs;
    protected TextView[] sort_tvs;

    protected View to_top_btn;
    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    protected Switch coupon_selector;

    protected SwipeRefreshLayout swipeRefreshLayout;

    protected RadioGroup rgChannel = null;
    /**
     * Channel names in the order their radio buttons were added. Each button's id is its index
     * here, so a checked id maps straight back to a name.
     */
    ArrayList<String> appList = new ArrayList<>();
    /**
     * Holds the raw channel objects, added together with appList so the two stay parallel. They
     * are used only to find the channel that matches the requested isPdd.
     */
    ArrayList<JSONObject> appObjList = new ArrayList<>();

    /**
     * True while a request is in flight. Scroll triggers that arrive meanwhile are dropped, not
     * queued; a refresh, tab, coupon or channel change sends its request anyway, and requestSerial
     * marks the latest request so an overtaken reply is ignored.
     */
    protected boolean lockApi = false;
    private int requestSerial = 0;

    protected int isPdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_search_list);

        Intent intent = getIntent();
        if (intent != null) {
            keyword = intent.getStringExtra("keyword");
            isPdd = intent.getIntExtra("isPdd", 0);
        }
        // Moves the keyword to the end of the saved history: earlier copies are skipped and the
        // keyword is appended once, so ["a","b","c"] searched with "b" becomes ["a","c","b"]. If
        // the stored text fails to parse, the history restarts with just the keyword.
        if(!TextUtils.isEmpty(keyword)) {
            SharedPreferences sp = getSharedPreferences("history", MODE_PRIVATE);
            SharedPreferences.Editor se = sp.edit();
            JSONArray arr = new JSONArray();
            try {
                String json_words = sp.getString("json_words", "[]");
                JSONArray oldarr = new JSONArray(json_words);
                for (int i = 0; i < oldarr.length(); i++) {
                    String v = oldarr.optString(i);
                    if(!keyword.equals(v)) {
                        arr.put(v);
                    }
                }
            } catch (JSONException e) {
            }
            arr.put(keyword);
            se.putString("json_words", arr.toString()).apply();
        }
        titleTv = findViewById(R.id.titleTv);
        titleTv.setText(keyword);
        sort_box_view = findViewById(R.id.sort_box_view);
        // Stays hidden until a reply carries at least four sort labels.
        sort_box_view.setVisibility(View.GONE);
        sort_tabs = new View[4];
        sort_tabs[0] = findViewById(R.id.tab_0);
        // Tab 0 starts selected, so the very first request already sends a sort value.
        sort_tabs[0].setSelected(true);

        sort_tabs[1] = findViewById(R.id.tab_1);
        sort_tabs[2] = findViewById(R.id.tab_2);
        sort_tabs[3] = findViewById(R.id.tab_3);
        for(int i =0 ; i < 4; i++) {
            sort_tabs[i].setOnClickListener(this);
        }
        sort_tvs = new TextView[4];
        sort_tvs[0] = findViewById(R.id.tab_tv_0);
        sort_tvs[1] = findViewById(R.id.tab_tv_1);
        sort_tvs[2] = findViewById(R.id.tab_tv_2);
        sort_tvs[3] = findViewById(R.id.tab_tv_3);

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
            public void onItemClick(int pos) {
                JSONObject obj = list.optJSONObject(pos);
                if (obj != null) {
                    // Routing uses the item's own is_pdd flag, not the flag this screen was opened
                    // with. A value of 0 opens DetailTbActivity; any other value opens
                    // DetailNewActivity and passes the flag on as "isPdd".
                    int isPdd = obj.optInt("is_pdd", 0);
                    if (isPdd == 0) {
                        // 淘宝
                        Intent intent = new Intent(TbSearchListActivity.this, DetailTbActivity.class);
                        intent.putExtra("data", obj.toString());
                        startActivity(intent);
                    } else {
                        // 拼多多
                        Intent intent = new Intent(TbSearchListActivity.this, DetailNewActivity.class);
                        intent.putExtra("data", obj.toString());
                        intent.putExtra("isPdd", isPdd);
                        startActivity(intent);
                    }
                }


            }
        });
        recyclerView.setAdapter(adapter);

        coupon_selector = findViewById(R.id.coupon_selector);
        // Any toggle restarts the search from page 1. The flag only reaches the request for the
        // one channel that listApi checks by name.
        coupon_selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listApi(true);
            }
        });

        rgChannel = findViewById(R.id.rgChannel);
        rgChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TbkLog.e("shopapp", "shopapp:onCheckedChanged:" + checkedId);
                // A channel switch resets sorting to tab 0 and empties the list at once, so rows
                // from the previous channel disappear before the new reply arrives. The sort box
                // stays hidden until that reply brings labels.
                sort_tabs[0].setSelected(true);
                sort_tabs[1].setSelected(false);
                sort_tabs[2].setSelected(false);
                sort_tabs[3].setSelected(false);
                Utils.clearJSONArray(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if(sort_box_view != null ){
                    sort_box_view.setVisibility(View.GONE);
                }
                listApi(true);
            }
        });

        // Channels come from JSON saved under "onlinesellers". Entries that are not objects are
        // skipped, and a parse error leaves both lists empty.
        String onlinesellers = MyApp.context().getSharedPreferences("common", MODE_PRIVATE).getString("onlinesellers", "");
        if (!TextUtils.isEmpty(onlinesellers)) {
            try {
                JSONArray arr = new JSONArray(onlinesellers);
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            appObjList.add(obj);
                            appList.add(obj.optString("n"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < appList.size(); i++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.tab_rb, null);
            // The id is the loop index, which is what lets listApi use getCheckedRadioButtonId as
            // an index into appList.
            rb.setId(i);
            rb.setText(appList.get(i));
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rgChannel.addView(rb, layoutParams);
        }

        // pre-select the channel matching the requested isPdd
        int check = 0;
        // The last matching entry wins, and indexOf returns the first button with that name. With
        // no match, check stays 0 and the first channel is selected.
        for (int i = 0; i < appObjList.size(); i++) {
            JSONObject obj = appObjList.get(i);
            if (obj != null) {
                String name = obj.optString("n");
                int isPdd = obj.optInt("is_pdd",0);
                if(!TextUtils.isEmpty(name) && (isPdd == this.isPdd)){
                    check = appList.indexOf(name);
                }
            }
        }
        if(check >= 0 && check < appList.size()){
            // Checking a button fires the channel listener above, which makes the first request,
            // so initPullRefresh below only adds listeners.
            rgChannel.check(check);
        }else {
            rgChannel.check(0);
        }

        initPullRefresh();
    }


    /**
     * refresh=true restarts at page 1 and shows the spinner; false asks for the next page. It
     * returns without a request after the last page, and without a next-page request while one
     * is in flight.
     */
    protected void listApi(boolean refresh) {
        if(lockApi && !refresh) {
            return;
        }
        if(refresh) {
            // Resetting page also clears a -1 end marker, so a refresh always sends a request.
            page = 1;
            if(!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        // -1 is the end marker set when a page came back empty, so a next-page call stops here.
        if (page == -1) {
            return;
        }
        lockApi = true;
        final int serial = ++requestSerial;
        // Captured so the reply can be checked against the channel that is still selected when it
        // arrives.
        final int checkedId = rgChannel.getCheckedRadioButtonId();

        ContentValues map = new ContentValues();
        map.put("page", page);
        map.put("keyword", keyword);
        // The range check leaves out the channel parameter when nothing is checked or the id does
        // not match one of the added buttons.
        if (checkedId >= 0 && checkedId < appList.size()) {
            String shop = appList.get(checkedId);
            map.put("onlineseller", shop);

            // Only for the channel with this name does the coupon row show. has_coupon is sent
            // only for that channel, and only when the switch is on; other channels hide the row.
            if ("淘宝".equals(shop)) {
                findViewById(R.id.coupon_view).setVisibility(View.VISIBLE);
                findViewById(R.id.coupon_line).setVisibility(View.VISIBLE);
                if(coupon_selector.isChecked()) {
                    map.put("has_coupon", 1);
                }
            } else {
                findViewById(R.id.coupon_view).setVisibility(View.GONE);
                findViewById(R.id.coupon_line).setVisibility(View.GONE);
            }
        }
        apiAsyncTask = new ApiAsyncTask();
        // Sends the label text of the selected tab, whatever the last reply put there. Before any
        // reply it is the text from the layout.
        for(int i = 0; i < 4; i++){
            if(sort_tabs[i].isSelected()){
                map.put("sort", ""+sort_tvs[i].getText());
            }
        }
        apiAsyncTask.execute(NetUtils.API_SEARCH_LIST, map, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject obj) {
                // A reply overtaken by a newer request is dropped; the newer one holds the lock and
                // the spinner.
                if (serial != requestSerial) {
                    return;
                }
                // Even for the latest request, the reply changes nothing on screen if the user has
                // since moved to another channel. The lock and spinner are still released below.
                if(rgChannel.getCheckedRadioButtonId() == checkedId) {
                    if (code == 200) {
                        // Page 1 replaces the list instead of adding to it, which is how
                        // refreshes, sort changes and coupon changes start fresh.
                        if(page == 1) {
                            Utils.clearJSONArray(list);
                        }
                        // Counts are taken from list itself before and after the append, so the
                        // notified range matches what was really added. For example, 20 rows
                        // growing to 38 notifies 18 rows inserted from position 20.
                        int old_len = list.length();
                        JSONArray ja = obj.optJSONArray("list");
                        Utils.appendJSONArray(ja, list, "tb_id");
                        if (old_len == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            int add_len = list.length() - old_len;
                            adapter.notifyItemRangeInserted(old_len, add_len);
                        }
                        JSONArray sort_arr = obj.optJSONArray("sorts");
                        // With fewer than four labels the sort box is hidden, since there are four
                        // tabs to fill. An empty label blanks its tab.
                        if(sort_arr != null && sort_arr.length() >= 4){
                            for(int i = 0; i < 4; i++){
                                String s = sort_arr.optString(i);
                                if(TextUtils.isEmpty(s)){
                                    sort_tvs[i].setText("");
                                }else {
                                    sort_tvs[i].setText(s);
                                }
                            }
                            sort_box_view.setVisibility(View.VISIBLE);
                        }else {
                            sort_box_view.setVisibility(View.GONE);
                        }
                        // page advances only when the page is non-empty. An empty page marks the
                        // end, and the no-match toast shows only when the very first page is
                        // empty.
                        if (ja.length() > 0) {
                            page++;
                        } else {
                            if(page == 1) {
                                MyToast.Toast("没有匹配的商品");
                            }
							page = -1;
						}
                    } else {
                        // On an error, page is left as it was, so the next trigger asks for the
                        // same page again.
                        MyToast.Toast(msg);
                    }
                }
                // Runs for every reply to the latest request, error or not, so the lock can never
                // stay set after it completes.
                lockApi = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 下拉刷新
     */
    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listApi(true);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 当不滚动时
                int itemCount = adapter.getItemCount();
                // The next page is requested only when scrolling stops on the last row and more
                // than six rows exist. lastVisibleItem is the value saved by onScrolled and starts
                // at 0.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (lastVisibleItem + 1) == itemCount && itemCount > 6) {
                    listApi(false);
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // The back-to-top button shows once the last visible row is past index 10.
                if (lastVisibleItem > 10) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        TbkLog.e("shopapp", "shopapp:onClick");
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.to_top_btn:
                recyclerView.scrollToPosition(0);
                break;
            // Each tab click selects only its own tab and reloads from page 1 with that tab's sort
            // label.
            case R.id.tab_0:
                sort_tabs[0].setSelected(true);
                sort_tabs[1].setSelected(false);
                sort_tabs[2].setSelected(false);
                sort_tabs[3].setSelected(false);
                listApi(true);
                break;
            case R.id.tab_1:
                sort_tabs[0].setSelected(false);
                sort_tabs[1].setSelected(true);
                sort_tabs[2].setSelected(false);
                sort_tabs[3].setSelected(false);
                listApi(true);
                break;
            case R.id.tab_2:
                sort_tabs[0].setSelected(false);
                sort_tabs[1].setSelected(false);
                sort_tabs[2].setSelected(true);
                sort_tabs[3].setSelected(false);
                listApi(true);
                break;
            case R.id.tab_3:
                sort_tabs[0].setSelected(false);
                sort_tabs[1].setSelected(false);
                sort_tabs[2].setSelected(false);
                sort_tabs[3].setSelected(true);
                listApi(true);
                break;
        }
    }

}
