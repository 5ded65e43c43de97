/*
 * Hosts five tab buttons over one content container and shows one fragment per tab. onTabSelect
 * builds a single transaction: hideFragment hides every fragment created so far, the chosen button
 * is marked selected and the others are cleared, and the tab's fragment is created and added under
 * its tag the first time, then shown. Three tabs reuse HomeBaseFragment and differ only in the
 * isPdd argument (0, 2 or 1). The fragment fields are the shared state, and on a restore onCreate
 * refills them from the fragment manager before the first tab is selected.
 */
package com.garleto.daka0401.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.FavoriteFragment;
import com.garleto.daka0401.fragment.HomeBaseFragment;
import com.garleto.daka0401.fragment.MineFragment;
import com.garleto.daka0401.utils.TbkLog;

public class MainActivity extends BaseActivity {

    /**
     * Each stays null until its tab is first selected or a restore finds it by tag; hideFragment
     * and onTabSelect treat null as not yet added.
     */
    Fragment homeFragment;
    Fragment mineFragment;
    Fragment xuanpinFragment;
    Fragment pddFragment;
    Fragment jdFragment;

    View tab_home;
    View tab_mine;
    /**
     * tab_pdd is the only button that is null-checked everywhere it is used, so the layout may
     * leave it out.
     */
    View tab_pdd;
    View tab_jd;
    View tab_xuanpin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tab_home = findViewById(R.id.tab_home_btn);
        tab_mine = findViewById(R.id.tab_mine_btn);
        tab_pdd = findViewById(R.id.tab_pdd_btn);
        tab_jd = findViewById(R.id.tab_jd_btn);
        tab_xuanpin = findViewById(R.id.tab_xuanpin_btn);

        // On a restore the fragment manager brings the tabs' fragments back; the fields point at
        // them so they are hidden and shown, not added a second time.
        if (savedInstanceState != null) {
            homeFragment = getFragmentManager().findFragmentByTag("home");
            mineFragment = getFragmentManager().findFragmentByTag("mine");
            xuanpinFragment = getFragmentManager().findFragmentByTag("xuanpin");
            pddFragment = getFragmentManager().findFragmentByTag("pdd");
            jdFragment = getFragmentManager().findFragmentByTag("jd");
        }

        // Triggers the home button's click to pick the starting tab; this runs on every create,
        // restores included.
        tab_home.performClick();
        TbkLog.e("MainActivity", "MainActivity:onCreate");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TbkLog.e("MainActivity", "MainActivity:onRestoreInstanceState");

    }

    @Override
    public void onResume(){
        super.onResume();
        // xuanpinFragment is non-null here because selecting that tab creates it; this onResume
        // call comes on top of the one the fragment manager makes.
        if(tab_xuanpin != null && tab_xuanpin.isSelected()){
            xuanpinFragment.onResume();
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly; no transaction here uses the back stack.
        finish();
    }

    public void onTabSelect(View view) {
        // Hiding everything first and then showing one fragment in the same transaction leaves at
        // most one added fragment visible after the commit.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        hideFragment(transaction);

        switch (view.getId()){
            case R.id.tab_home_btn:
                tab_mine.setSelected(false);
                if (tab_pdd != null) {
                    tab_pdd.setSelected(false);
                }
                tab_jd.setSelected(false);
                tab_home.setSelected(true);
                tab_xuanpin.setSelected(false);

                // A restored fragment found by its tag is reused here, so the tag passed to add
                // must match the one looked up in onCreate.
                if(homeFragment == null){
                    homeFragment = new HomeBaseFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("isPdd",0);
                    homeFragment.setArguments(bundle);

                    transaction.add(R.id.content,homeFragment,"home");
                    TbkLog.e("MainActivity", "MainActivity:newHomeBaseFragment");
                }else{
                    TbkLog.e("MainActivity", "MainActivity:HomeFragmentIsVisible"+homeFragment.isVisible());
                }

                transaction.show(homeFragment);

                break;
            case R.id.tab_jd_btn:
                tab_mine.setSelected(false);
                if( tab_pdd != null ) {
                    tab_pdd.setSelected(false);
                }
                tab_home.setSelected(false);
                tab_jd.setSelected(true);
                tab_xuanpin.setSelected(false);

                if(jdFragment == null){
                    jdFragment = new HomeBaseFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("isPdd", 2);
                    jdFragment.setArguments(bundle);

                    transaction.add(R.id.content,jdFragment,"jd");
                }

                transaction.show(jdFragment);
                break;
            case R.id.tab_mine_btn:
                tab_mine.setSelected(true);
                tab_home.setSelected(false);
                tab_jd.setSelected(false);
                if( tab_pdd != null ) {
                    tab_pdd.setSelected(false);
                }
                tab_xuanpin.setSelected(false);

                if(mineFragment == null){
                    mineFragment = new MineFragment();
                    transaction.add(R.id.content,mineFragment,"mine");
                }
                transaction.show(mineFragment);
                break;
            case R.id.tab_pdd_btn:
                tab_mine.setSelected(false);
                tab_jd.setSelected(false);
                if( tab_pdd != null ) {
                    tab_pdd.setSelected(true);
                }
                tab_home.setSelected(false);
                tab_xuanpin.setSelected(false);

                // If the pdd button is not visible, its tab is still marked selected but nothing
                // is shown, since every fragment was hidden above.
                if(tab_pdd != null && tab_pdd.getVisibility() == View.VISIBLE){
                    if(pddFragment == null){
                        pddFragment = new HomeBaseFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt("isPdd", 1);
                        pddFragment.setArguments(bundle);

                        transaction.add(R.id.content,pddFragment,"pdd");
                    }

                    transaction.show(pddFragment);
                }


                break;
            case R.id.tab_xuanpin_btn:
                tab_mine.setSelected(false);
                if( tab_pdd != null ) {
                    tab_pdd.setSelected(false);
                }
                tab_home.setSelected(false);
                tab_jd.setSelected(false);
                tab_xuanpin.setSelected(true);

                if(xuanpinFragment == null){
                    xuanpinFragment = new FavoriteFragment();
                    transaction.add(R.id.content,xuanpinFragment,"xuanpin");
                }
                transaction.show(xuanpinFragment);
                break;
        }
        // commitAllowingStateLoss lets a tap that comes after the state is saved still commit;
        // that change is not kept if the activity is later recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only fragments that exist are hidden; null fields are tabs not yet opened.
     */
    private void hideFragment(FragmentTransaction transaction){
        if(homeFragment != null){
            transaction.hide(homeFragment);
        }
        if(mineFragment != null){
            transaction.hide(mineFragment);
        }
        if(jdFragment != null){
            transaction.hide(jdFragment);
        }
        if(pddFragment != null){
            transaction.hide(pddFragment);
        }
        if(xuanpinFragment != null){
            transaction.hide(xuanpinFragment);
        }
    }
}
