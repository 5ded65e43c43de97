/*
 * Runs a three-page swipe guide. Its pages are inflated once into bannerViews and served by an
 * inner PagerAdapter that adds and removes those same View objects. Only the third page wires its
 * goinBtn to onClick. That click records the guide as done under "launch" in the "common"
 * preferences, starts MainActivity and finishes this screen.
 */
package com.garleto.daka0401.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    protected ViewPager bannersViewPager;
    protected BannersAdapter bannersAdapter;
    protected ArrayList<View> bannerViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        this.bannersViewPager = findViewById(R.id.banners);
        this.bannersAdapter = new BannersAdapter();
        this.bannersViewPager.setAdapter(this.bannersAdapter);

        showBanners();
    }

    private void showBanners() {
        // One LayoutParams instance fills the pager in both directions and is shared by all three
        // pages.
        ViewGroup.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // 1
        View bannerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.guide01, null);
        bannerView.setLayoutParams(layoutParams);
        bannerViews.add(bannerView);
        // 2
        bannerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.guide02, null);
        bannerView.setLayoutParams(layoutParams);
        bannerViews.add(bannerView);
        // 3
        bannerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.guide03, null);
        bannerView.setLayoutParams(layoutParams);
        bannerView.findViewById(R.id.goinBtn).setOnClickListener(this);
        bannerViews.add(bannerView);

        // The adapter was set before the views were added, so this notify makes the pager pick up
        // the three pages.
        bannersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only goinBtn is registered with this listener, so any click here completes the guide.
        SharedPreferences sp = MyApp.context().getSharedPreferences("common", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("launch", true);
        editor.apply();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private class BannersAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The size check keeps a position beyond the list from throwing.
            if (bannerViews.size() > position) {
                container.removeView(bannerViews.get(position));
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = bannerViews.get(position);
            // A view can have only one parent, so the page is detached from any earlier container
            // before being added here.
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is the
            // match.
            return view == object;
        }
    }
}
