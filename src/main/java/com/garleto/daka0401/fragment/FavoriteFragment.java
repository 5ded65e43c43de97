/*
 * Shows the user's favorite goods in a vertical list that loads page by page from the favorites
 * API, and lets the user select single rows or all rows and remove the selected ones in one batch.
 * The same JSONArray is read by the adapter, toggled by the selection handlers and filled by the
 * loader, and updateNums rebuilds the title, buttons and empty view from the "selected" flags in
 * it. The page field drives paging: resuming or being shown again resets it to 1, each non-empty
 * response advances it, and an empty response sets it to -1 so later loads stop. Removal posts the
 * selected ids, then reloads from page 1.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends BaseFragment implements View.OnClickListener {

    protected View view;
    protected TextView titleTv;
    protected View blankView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    protected GoodsAdapter adapter;
    protected TextView remove_btn;
    protected TextView selectall_btn;
    /**
     * This array object is handed to the adapter and is only ever cleared and appended to in this
     * class, never reassigned.
     */
    protected JSONArray list = new JSONArray();
    /**
     * Next page to request: 1 restarts the list, and -1 means the last response was empty, so
     * favoriteListApi does nothing until something resets it.
     */
    private int page = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout params are not applied.
        return inflater.inflate(R.layout.activity_favorite, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity ctx = getActivity();
        // Without an activity none of the views, the adapter or the scroll listener get set up.
        if (ctx == null) return;
        view = getView();
        recyclerView = view.findViewById(R.id.recyclerView);
        blankView = view.findViewById(R.id.blankView);
        titleTv = view.findViewById(R.id.titleTv);
        remove_btn = view.findViewById(R.id.remove_btn);
        selectall_btn = view.findViewById(R.id.selectall_btn);
        remove_btn.setOnClickListener(this);
        selectall_btn.setOnClickListener(this);
        mLayoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list, true);
        adapter.setHasStableIds(true);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Activity ctx = getActivity();
                if (ctx == null) return;

                JSONObject item = list.optJSONObject(position);
                if (item != null) {
                    // A missing or 0 "is_pdd" opens DetailTbActivity and any other value opens
                    // DetailNewActivity; either way the whole item goes along as its JSON string.
                    if (item.optInt("is_pdd", 0) == 0) {
                        Intent intent = new Intent(ctx, DetailTbActivity.class);
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ctx, DetailNewActivity.class);
                        intent.putExtra("data", item.toString());
                        startActivity(intent);
                    }
                }
            }
        });
        adapter.setSelectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is read from the clicked view's tag through its string form,
                // e.g. tag 3 becomes "3" and then 3.
                int index = Integer.valueOf("" + v.getTag());
                try {
                    JSONObject item = list.optJSONObject(index);
                    if (item == null) {
                        TbkLog.e("setSelectClickListener", "setSelectClickListener:" + index);
                        return;
                    }
                    // A missing "selected" key reads as false, so the first click on a row sets it
                    // to true and the next click clears it.
                    if (item.optBoolean("selected")) {
                        item.put("selected", false);
                    } else {
                        item.put("selected", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only this row is redrawn, then the counts, title and buttons are recomputed.
                adapter.notifyItemChanged(index);
                updateNums();
            }
        });
        recyclerView.setAdapter(adapter);
        moreAction();
    }

    /**
     * Derives all header state from the list; e.g. 5 items with 2 selected give the title
     * "收藏夹(2/5)", the label "全选" and a visible remove button, while 5 of 5 selected switch the
     * label to "取消".
     */
    protected void updateNums() {
        int selectCount = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item.optBoolean("selected")) {
                selectCount++;
            }
        }
        int allCount = list.length();
        if (allCount == 0) {
            blankView.setVisibility(View.VISIBLE);
        } else {
            blankView.setVisibility(View.GONE);
        }
        if (allCount == 0) {
            // An empty label also disables the button, because onClick returns early when the text
            // is empty.
            selectall_btn.setText("");
        } else {
            if (allCount == selectCount) {
                selectall_btn.setText("取消");
            } else {
                selectall_btn.setText("全选");
            }
        }
        if (selectCount > 0) {
            remove_btn.setVisibility(View.VISIBLE);
        } else {
            remove_btn.setVisibility(View.GONE);
        }
        if (allCount == 0) {
            titleTv.setText("收藏夹");
        } else {
            titleTv.setText("收藏夹(" + selectCount + "/" + allCount + ")");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TbkLog.e("FavoriteFragment", "onResume");
        // Every resume reloads from page 1, and a page-1 response clears the list first, so the
        // contents are replaced rather than appended to.
        page = 1;
        favoriteListApi();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        TbkLog.e("FavoriteFragment", "onHiddenChanged");
        // Only becoming visible reloads; hiding leaves the list as it is.
        if (!hidden) {
            page = 1;
            favoriteListApi();
        }
    }

    private void moreAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on each scroll step and read once scrolling settles.
            int lastVisibleItem;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Asks for the next page when scrolling stops with the last row visible, e.g.
                    // 20 rows and a last visible position of 19 give 19 + 1 == 20; once page is -1
                    // the call returns at once.
                    if (lastVisibleItem + 1 == adapter.getItemCount()) {
                        favoriteListApi();
                    }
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
        // With no access token nothing is requested: the list is emptied, paging restarts at 1 and
        // the blank view is shown.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) {
            page = 1;
            Utils.clearJSONArray(list);
            adapter.notifyDataSetChanged();
            blankView.setVisibility(View.VISIBLE);
            return;
        }
        // The previous response was empty, so there is nothing more to fetch.
        if (page == -1) {
            return;
        }
        blankView.setVisibility(View.GONE);
        ContentValues cv = new ContentValues();
        cv.put("page", page);
        // Kept in the field inherited from BaseFragment; each load puts a new task there.
        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_FAVORITE_LIST, cv, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject result) {
                if (code == 200) {
                    // Uses the page number the server sends back, which hides the field of the
                    // same name inside this callback; a response for page 1 empties the list
                    // before appending.
                    int page = result.optInt("page", 1);
                    if (page == 1) {
                        Utils.clearJSONArray(list);
                    }
                    JSONArray nList = result.optJSONArray("list");
                    if (nList.length() > 0) {
                        int oldSize = list.length();
                        // The next request asks for the page after the one just received, e.g. a
                        // response for page 2 sets the field to 3.
                        FavoriteFragment.this.page = page + 1;
                        Utils.appendJSONArray(nList, list, "tb_id");
                        // If the list was empty before this response, the whole list is refreshed;
                        // otherwise only the new rows are announced.
                        if (oldSize == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // Measured after the append, so it counts what actually landed in
                            // list, not nList's length. The new rows are inserted after the old.
                            int moreSize = list.length() - oldSize;
                            // E.g. with 20 old rows and 18 rows that land, this announces an
                            // insert of 18 rows starting at position 20.
                            adapter.notifyItemRangeInserted(oldSize, moreSize);
                        }
                    } else {
                        // An empty first page means there are no favorites at all; any empty page
                        // ends paging by setting -1.
                        if (page == 1) {
                            blankView.setVisibility(View.VISIBLE);
                        }
                        FavoriteFragment.this.page = -1;
                        adapter.notifyDataSetChanged();
                    }
                    // The title and buttons are refreshed after every successful load, whether or
                    // not it had rows.
                    updateNums();
                } else {
                    // On a failed call only a toast appears; the list and the page counter stay as
                    // they were.
                    MyToast.Toast(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity ctx = getActivity();
        if (ctx == null) return;

        switch (v.getId()) {
            case R.id.remove_btn: {
                TextView btn = (TextView) v;
                // An empty label makes the click do nothing.
                if (TextUtils.isEmpty(btn.getText())) {
                    return;
                }
                // Collects the ids and is_pdd values of the selected rows in the same order,
                // comma-joined, e.g. two rows give "a,b" and "0,1"; the trailing comma is cut
                // below.
                StringBuilder tb_ids = new StringBuilder();
                StringBuilder is_pdds = new StringBuilder();
                for (int i = 0; i < list.length(); i++) {
                    if (list.optJSONObject(i).optBoolean("selected")) {
                        tb_ids.append(list.optJSONObject(i).optString("tb_id")).append(",");
                        is_pdds.append(list.optJSONObject(i).optString("is_pdd")).append(",");
                    }
                }
                if (tb_ids.length() > 0) {
                    tb_ids.deleteCharAt(tb_ids.length()-1);
                    is_pdds.deleteCharAt(is_pdds.length()-1);
                    // The server removes the rows; the local list stays untouched until the reload
                    // that follows a successful removal.
                    removeItem(tb_ids.toString(), is_pdds.toString());
                }
                // Runs right away, so it still shows the selection from before the removal.
                updateNums();
                break;
            }
            case R.id.selectall_btn: {
                TextView btn = (TextView) v;
                if (TextUtils.isEmpty(btn.getText())) {
                    return;
                }
                for (int i = 0; i < list.length(); i++) {
                    try {
                        // The current label sets the direction: "全选" marks every row and "取消"
                        // clears every row, and updateNums then switches the label.
                        if ("全选".equals(btn.getText().toString())) {
                            list.optJSONObject(i).put("selected", true);
                        } else if ("取消".equals(btn.getText().toString())) {
                            list.optJSONObject(i).put("selected", false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
                updateNums();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends favorite=-1 with the comma-separated ids and their matching is_pdd values in one
     * request.
     */
    public void removeItem(String ids, String is_pdds) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", -1);
        cv.put("tb_id", ids);
        cv.put("is_pdds", is_pdds);
        // A local task, separate from the inherited field used by favoriteListApi.
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_FAVORITE, cv, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject result) {
                if (code == 200) {
                    // A successful removal reloads from page 1, and that response replaces the
                    // whole list, so the removed rows disappear.
                    page = 1;
                    favoriteListApi();
                } else {
                    MyToast.Toast(msg);
                }
            }
        });
    }
}
