/*
 * Search screen: the user types a keyword or taps a past one and picks a channel tab, and the
 * search opens TbSearchListActivity with the keyword and the tab's is_pdd flag. The tabs come from
 * a JSON array cached in the "common" preferences, and each RadioButton's id equals its list
 * index, so the checked id maps straight to appObjList. The history chips are rebuilt from the
 * "history" preferences on each onResume, and the clear button empties that key. A tapped chip
 * carries its word as the view tag, which onClick uses to tell chips from the fixed buttons.
 */
package com.garleto.daka0401.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.XCFlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener{

    protected XCFlowLayout flowlayout;
    protected String word;
    protected EditText search_input;

    protected RadioGroup rgChannel = null;
    /**
     * Tab labels, kept in the same order as appObjList so one index points at both.
     */
    protected ArrayList<String> appList = new ArrayList<String>();
    protected  ArrayList<JSONObject> appObjList = new ArrayList<JSONObject>();
    /**
     * Search history as last parsed from preferences; entries are shown newest first on the
     * assumption that later entries were added later.
     */
    protected  JSONArray history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        flowlayout = findViewById(R.id.flowlayout);

        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.clear_btn).setOnClickListener(this);
        search_input = findViewById(R.id.search_input);
        Intent intent = getIntent();
        // isPdd from the caller chooses which tab starts checked; it defaults to 0 when absent.
        int isPdd = 0;
        if (intent != null) {
            isPdd = intent.getIntExtra("isPdd", 0);
            word = intent.getStringExtra("word");
        }
        if (!TextUtils.isEmpty(word)) {
            search_input.setText(word);
        }

        rgChannel = findViewById(R.id.rgChannel);
        rgChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        SharedPreferences preferences = MyApp.context().getSharedPreferences("common", Activity.MODE_PRIVATE);
        String onlinesellers = preferences.getString("onlinesellers", "");
        if (!TextUtils.isEmpty(onlinesellers)) {
            try {
                // Only JSON objects become tabs; other elements are skipped, and a parse failure
                // leaves both lists empty, so no tabs are added.
                JSONArray jsonarray = new JSONArray(onlinesellers);
                if (jsonarray.length() > 0) {
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject object = jsonarray.optJSONObject(i);
                        if (object != null) {
                            appObjList.add(object);
                            appList.add(object.optString("n"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LayoutInflater inflater = getLayoutInflater();
        for(int i = 0; i < appList.size(); i++ ) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.tab_rb2, null);
            // The id is the list index, which the search button relies on to find the matching
            // object in appObjList.
            rb.setId(i);
            rb.setText(appList.get(i));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rgChannel.addView(rb, params);
        }

        // The default tab is the last object with a non-empty name whose is_pdd equals the
        // requested isPdd. For example, with [{n:A,is_pdd:0},{n:B,is_pdd:1}] and isPdd 1,
        // indexOf("B") gives 1. With no match the index stays 0, and indexOf returns the first tab
        // with that label if two share a name.
        int defaultIndex = 0;
        for (int i=0;i<appObjList.size();i++) {
            JSONObject appObj = appObjList.get(i);
            if (appObj != null) {
                String n = appObj.optString("n");
                int appIsPdd = appObj.optInt("is_pdd", 0);
                if (!TextUtils.isEmpty(n)) {
                    if (appIsPdd == isPdd) {
                        defaultIndex = appList.indexOf(n);
                    }
                }
            }
        }
        if (defaultIndex >= 0 && defaultIndex < appList.size()) {
            rgChannel.check(defaultIndex);
        } else {
            rgChannel.check(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initChildViews();
    }

    /**
     * Clears and refills the chip row from the saved history; a missing key reads as "[]" and
     * unparsable JSON becomes an empty array, so both show no chips.
     */
    private void initChildViews() {

        flowlayout.removeAllViews();
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams( ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        margin.leftMargin = 0;
        margin.rightMargin = 18;
        margin.topMargin = 0;
        margin.bottomMargin = 18;

        SharedPreferences preferences = getSharedPreferences("history", Activity.MODE_PRIVATE);
        String json_history = preferences.getString("json_words", "[]");
        try {
            history = new JSONArray(json_history);
        } catch (JSONException e) {
            e.printStackTrace();
            history = new JSONArray();
        }

        // Walks the array backwards so the last stored word appears first.
        for (int i=history.length()-1;i>=0;i--) {
            String word = history.optString(i);
            TextView wordview = new TextView(this);
            wordview.setText(word);
            wordview.setSingleLine(true);
            wordview.setEllipsize(TextUtils.TruncateAt.END);
            wordview.setTextColor(0xFF666666);
            wordview.setBackgroundResource(R.drawable.history_bg);
            wordview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            wordview.setPadding(28, 12, 28, 12);
            // The tag marks the view as a history chip; onClick checks it before looking at ids.
            wordview.setTag(word);
            wordview.setOnClickListener(this);
            flowlayout.addView(wordview, margin);
        }

    }

    @Override
    public void onClick(View v) {
        // A tagged view is a history chip: its word goes into the input and the search button's
        // click runs the search, so both paths share one code route.
        if (v.getTag() != null) {
            search_input.setText(v.getTag().toString());
            findViewById(R.id.search_btn).performClick();
            return;
        }
        switch (v.getId()) {
            case R.id.search_btn: {

                String wd = search_input.getText().toString();
                // An empty keyword does nothing; the keyword is not trimmed, so only spaces still
                // count as a search.
                if (wd.length() > 0) {

                    int isPdd = 0;

                    int checkedId = rgChannel.getCheckedRadioButtonId();
                    // The range check keeps a missing selection (-1) or an out-of-range id from
                    // reaching appObjList, in which case isPdd stays 0.
                    if (checkedId >= 0 && checkedId < appList.size()) {
                        JSONObject appObj = appObjList.get(checkedId);
                        isPdd = appObj.optInt("is_pdd", 0);
                    }

                    search_input.setText("");
                    Intent intent = new Intent(SearchActivity.this, TbSearchListActivity.class);
                    intent.putExtra("isPdd", isPdd);
                    intent.putExtra("keyword", wd);
                    startActivity(intent);
                }
                break;
            }
            case R.id.back_btn: {
                finish();
                break;
            }
            // Removing the key and rebuilding shows an empty row, since a missing key reads as
            // "[]".
            case R.id.clear_btn: {
                SharedPreferences preferences = getSharedPreferences("history", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("json_words");
                editor.apply();
                initChildViews();
                break;
            }
        }
    }


}
