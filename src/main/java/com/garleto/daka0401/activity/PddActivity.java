/*
 * Shows a HomeBaseFragment, created with isPdd set to 1, in R.id.content under a back button that
 * just finishes the screen.
 */
package com.garleto.daka0401.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.HomeBaseFragment;

/**
 * PDD coupon goods (tbk://pdd): the same channel list as MainActivity's PDD tab, on its own screen.
 */
public class PddActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdd);
        findViewById(R.id.back_btn).setOnClickListener(this);
        // A restored activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            Fragment pddFragment = new HomeBaseFragment();
            Bundle bundle = new Bundle();
            // The fragment gets its mode only through this argument bundle, which must be set
            // before the transaction commits.
            bundle.putInt("isPdd", 1);
            pddFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.content, pddFragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }
}
