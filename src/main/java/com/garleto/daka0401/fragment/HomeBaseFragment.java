/*
 * Hosts a strip of category tabs above a ViewPager of child list fragments for the goods source
 * picked by the "isPdd" argument. The root view is inflated once and reused on later onCreateView
 * calls, after being detached from any earlier parent. On activity creation the category names,
 * and for nonzero sources their ids, are rebuilt from a JSON array in the "config"
 * SharedPreferences, with a leading "全部" entry whose id is 0; then one radio button and one page
 * are built per entry. Tabs and pages follow each other: checking a button moves the pager to the
 * button's id, and selecting a page checks its button and scrolls the strip to centre it.
 */
package com.garleto.daka0401.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.SearchActivity;
import com.garleto.daka0401.utils.MyFragmentPagerAdapter;
import com.garleto.daka0401.utils.TbkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeBaseFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View view = null;
    protected TextView titleTv;
    private RadioGroup rgChannel = null;
    private HorizontalScrollView hvChannel = null;
    private ViewPager viewPager;
    private HomeFragmentAdapter adapter;
    /**
     * Source selector read from the arguments: 0 reads "classifies", 1 reads "pdd_classifies", and
     * any other value reads "jd_classifies".
     */
    protected int isPdd = 0;

    // 频道列表项
    private ArrayList<String> classifyList = new ArrayList<>();
    /**
     * Category ids in the same order as classifyList; they are filled only when isPdd > 0, and
     * index 0 always holds the 0 that belongs to "全部".
     */
    private ArrayList<Integer> classifyIdList = new ArrayList<>();
    // 频道列表对应的Fragment集合
    private List<Fragment> newsChannelList = new ArrayList<>();

    public HomeBaseFragment() {
        TbkLog.e("HomeBaseFragment", "HomeBaseFragment:init:" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are set up only the first time; later calls reuse the same
        // view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_homebase, null);
            view.findViewById(R.id.searchBarBtn).setOnClickListener(this);
            titleTv = view.findViewById(R.id.titleTv);
            rgChannel = view.findViewById(R.id.rgChannel);
            viewPager = view.findViewById(R.id.vpNewsList);
            hvChannel = view.findViewById(R.id.hvChannel);
            rgChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The checked id equals the page index, because initTab gives each button its
                    // position as its id.
                    viewPager.setCurrentItem(checkedId);
                }
            });
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Read again on every onCreateView; if the key is absent this gives 0.
            isPdd = bundle.getInt("isPdd");
        }
        // A cached view may still sit in an earlier container, and returning it while it still has
        // a parent would fail when it is added again.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared so that repeated runs do not add duplicate categories.
        classifyList.clear();
        classifyIdList.clear();
        classifyList.add("全部");
        classifyIdList.add(0);
        SharedPreferences config = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        String classifiesJson;
        if (isPdd == 1) {
            classifiesJson = config.getString("pdd_classifies", null);
        } else if (isPdd == 0) {
            classifiesJson = config.getString("classifies", null);
        } else {
            classifiesJson = config.getString("jd_classifies", null);
        }
        TbkLog.e("HomeBaseFragment", "HomeBaseFragment:onActivityCreated:" + isPdd);
        if (!TextUtils.isEmpty(classifiesJson)) {
            try {
                JSONArray arr = new JSONArray(classifiesJson);
                for (int i = 0; i < arr.length(); i++) {
                    // Each entry's "classify" text becomes a tab label, and for sources above 0
                    // its "opt_id" becomes the matching id.
                    classifyList.add(arr.optJSONObject(i).optString("classify"));
                    if (isPdd > 0) {
                        classifyIdList.add(arr.optJSONObject(i).getInt("opt_id"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Tabs are built before pages, and both loop over classifyList, so tab i and page i always
        // refer to the same category.
        initTab();
        initViewPager();
    }

    private void initViewPager() {
        // The view is cached, so this runs again when it comes back; the pages start afresh.
        newsChannelList.clear();
        for (int i = 0; i < classifyList.size(); i++) {
            // For source 0, "全部" gets a HomeFragment and every other category gets a ListFragment
            // keyed by name; for other sources every page, "全部" included, is a ListFragment keyed
            // by opt_id and isPdd.
            if (isPdd == 0) {
                if ("全部".equals(classifyList.get(i))) {
                    HomeFragment fg = new HomeFragment();
                    newsChannelList.add(fg);
                } else {
                    ListFragment fg = new ListFragment();
                    Bundle args = new Bundle();
                    args.putString("classify", classifyList.get(i));
                    fg.setArguments(args);
                    newsChannelList.add(fg);
                }
            } else {
                ListFragment fg = new ListFragment();
                Bundle args = new Bundle();
                args.putInt("opt_id", classifyIdList.get(i));
                args.putInt("isPdd", isPdd);
                fg.setArguments(args);
                newsChannelList.add(fg);
            }
        }
        // Built on the child fragment manager, so the pages belong to this fragment.
        adapter = new HomeFragmentAdapter(super.getChildFragmentManager(), newsChannelList);
        this.viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current page alive.
        this.viewPager.setOffscreenPageLimit(1);
        this.viewPager.setCurrentItem(0);
        // Clearing first leaves exactly one registration of this fragment after repeated runs.
        this.viewPager.clearOnPageChangeListeners();
        this.viewPager.addOnPageChangeListener(this);
    }

    private void initTab() {
        Activity ctx = getActivity();
        if (ctx == null) return;
        LayoutInflater inflater = ctx.getLayoutInflater();
        // The cached view keeps the buttons of an earlier run; they are replaced, not added to,
        // and the group forgets its checked id so that check(0) below checks the new first one.
        rgChannel.removeAllViews();
        rgChannel.clearCheck();
        for (int i = 0; i < classifyList.size(); i++) {
            RadioButton rb = (RadioButton)inflater.inflate(R.layout.tab_rb, null);
            // Ids 0 to n-1 match page indices, and both the check listener and setTab rely on
            // that.
            rb.setId(i);
            rb.setText(classifyList.get(i));
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
            rgChannel.addView(rb, layoutParams);
        }
        // Checks the first tab; initViewPager then also moves the pager to page 0.
        rgChannel.check(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setTab(position);
    }

    /**
     * Centres the tab in the strip: the offset is the tab's centre minus half the screen width;
     * e.g. left 300, width 120 and a 1080-pixel screen give 300 + 60 - 540 = -180, which
     * smoothScrollTo clamps to 0.
     */
    private void setTab(int i) {
        RadioButton rb = (RadioButton) rgChannel.getChildAt(i);
        // Checking the button fires the group listener, which asks the pager for the page it is
        // already on.
        rb.setChecked(true);
        int left = rb.getLeft();
        int width = rb.getMeasuredWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int off = left + width / 2 - metrics.widthPixels / 2;
        hvChannel.smoothScrollTo(off, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        Activity ctx = getActivity();
        if (ctx == null) return;

        switch (v.getId()) {
            case R.id.searchBarBtn: {
                Intent intent = new Intent(ctx, SearchActivity.class);
                // The search screen receives the same source selector.
                intent.putExtra("isPdd", isPdd);
                startActivity(intent);
            }
                break;
            default:
                break;
        }
    }

    /**
     * A pager adapter with one fixed fragment per category.
     */
    class HomeFragmentAdapter extends MyFragmentPagerAdapter {
        private List<Fragment> fragmentList;
        private FragmentManager fm;

        HomeFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm, fragmentList);
            this.fragmentList = fragmentList;
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions stay below getCount, so the modulo returns the position unchanged.
            return fragmentList.get(position % fragmentList.size());
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) { // 这个方法用来实现更新界面
            // Returning POSITION_NONE makes the pager treat every existing page as removed
            // whenever the adapter reports a data change, so all pages are fetched again.
            return POSITION_NONE;
        }

    }

}
