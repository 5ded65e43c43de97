/*
 * Shows a fixed list of goods passed in as JSON and lets the user open an item's detail screen or
 * play its video. onCreate parses the "info" extra into a title and a list, then hands that same
 * JSONArray to GoodsAdapter, so the positions the adapter reports on a click index straight into
 * list. Nothing is fetched or paged here, and the back button just finishes.
 */
package com.garleto.daka0401.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.OnRecycItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharekuActivity extends BaseActivity implements View.OnClickListener {

    protected String title;
    protected JSONArray list = new JSONArray();

    protected TextView title_tv;

    protected RecyclerView recyclerView;
    protected GoodsAdapter adapter;
    protected LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareku);

        findViewById(R.id.back_btn).setOnClickListener(this);
        title_tv = findViewById(R.id.title_tv);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                String info = intent.getStringExtra("info");
                // A parse failure is swallowed, which leaves title null and list as the empty
                // array it was given at its declaration.
                JSONObject jsonInfo = new JSONObject(info);
                title = jsonInfo.optString("title");
                list = jsonInfo.optJSONArray("list");
            } catch (JSONException e) {
            }
        }
        // optJSONArray returns null when "list" is absent or not an array, so this test covers
        // that case as well as an empty list. finish() only schedules the close, and the rest of
        // onCreate still runs.
        if (list == null || list.length() == 0) {
            finish();
        }
        title_tv.setText(title);

        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GoodsAdapter(list);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                Intent intent = new Intent(SharekuActivity.this, DetailNewActivity.class);
                // pos comes from the adapter built on this same list, so the object at pos is the
                // clicked row, and it is sent whole as a string.
                intent.putExtra("data", list.optJSONObject(pos).toString());
                startActivity(intent);
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SharekuActivity.this, VideoActivity.class);
                // The URL travels on the clicked view's tag. Concatenating it with an empty string
                // turns it into text, which VideoActivity reads back from "video".
                intent.putExtra("video","" + v.getTag());
                startActivity(intent);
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
