/*
 * Shows a product list for the keyword, shop id or seller passed in the launching intent, and
 * records the keyword in a search history kept in the "history" preferences. The title shows the
 * seller when one is given, else the keyword. The list itself is a ListFragment in R.id.content,
 * built with isPdd, keyword and shop_id as arguments.
 */
package com.garleto.daka0401.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.ListFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class List2Activity extends BaseActivity implements View.OnClickListener {
    TextView titleTv;
    ListFragment fragment;
    int isPdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list2);
        findViewById(R.id.back_btn).setOnClickListener(this);
        Intent intent = getIntent();
        String keyword = "";
        String shop_id = "";
        String seller = "";
        if (intent != null) {
            // getStringExtra returns null for a missing extra, so these may become null;
            // TextUtils.isEmpty below treats null as empty.
            keyword = intent.getStringExtra("keyword");
            shop_id = intent.getStringExtra("shop_id");
            seller = intent.getStringExtra("seller");
            isPdd = intent.getIntExtra("isPdd", 0);
        }
        if (!TextUtils.isEmpty(keyword)) {
            SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
            SharedPreferences.Editor editor = history.edit();
            // The history is a JSON array of strings, oldest first, defaulting to an empty array;
            // text that fails to parse is replaced by a fresh array.
            String strWords = history.getString("json_words", "[]");
            JSONArray jsonWords;
            try {
                jsonWords = new JSONArray(strWords);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonWords = new JSONArray();
            }
            // Only back-to-back repeats are dropped: searching "a" twice in a row stores it once,
            // but "a", "b", "a" stores three entries.
            if (jsonWords.length() == 0 || !keyword.equals(jsonWords.optString(jsonWords.length() - 1))) {
                jsonWords.put(keyword);
            }
            // JSONArray.remove needs API 19, hence the version check. It caps the list at 30 by
            // dropping the oldest entry: 30 entries plus a new one make 31, then index 0 goes and
            // 30 remain. Below API 19 the list is not trimmed.
            if (jsonWords.length() > 30 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                jsonWords.remove(0);
            }
            editor.putString("json_words", jsonWords.toString());
            // apply writes the preferences in the background without blocking onCreate.
            editor.apply();
        }
        titleTv = findViewById(R.id.titleTv);
        if (!TextUtils.isEmpty(seller)) {
            titleTv.setText(seller);
        } else {
            titleTv.setText(keyword);
        }

        FragmentManager fm = getFragmentManager();
        // On a restore the fragment manager has brought the list back, so it is not added again.
        fragment = (ListFragment) fm.findFragmentById(R.id.content);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragment = new ListFragment();
            Bundle bd = new Bundle();
            bd.putInt("isPdd", isPdd);
            bd.putString("keyword", keyword);
            bd.putString("shop_id", shop_id);
            fragment.setArguments(bd);
            fragmentTransaction.add(R.id.content, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
