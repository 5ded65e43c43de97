/*
 * Shows the goods list of one seller: the seller name from the intent becomes the title, and a
 * ListFragment is given the shop id and the isPdd flag as arguments. The back button finishes the
 * activity.
 */
package com.garleto.daka0401.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.ListFragment;

public class SellerListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Title view; it keeps its layout text when no seller name is passed.
     */
    TextView titleTv;
    ListFragment fragment;

    /**
     * isPdd from the launching intent, 0 when absent, passed on to the fragment.
     */
    int isPdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list2);

        findViewById(R.id.back_btn).setOnClickListener(this);
        Intent intent = getIntent();
        String shop_id = "";
        String seller = "";
        if (intent != null) {
            // getStringExtra returns null for a missing extra, so shop_id can reach the fragment
            // as null; a null seller is handled by isEmpty.
            shop_id = intent.getStringExtra("shop_id");
            seller = intent.getStringExtra("seller");
            isPdd = intent.getIntExtra("isPdd", 0);
        }

        titleTv = findViewById(R.id.titleTv);
        if (!TextUtils.isEmpty(seller)) {
            titleTv.setText(seller);
        }

        FragmentManager fm = getFragmentManager();
        // On a restore the fragment manager has brought the list back, so it is not added again.
        fragment = (ListFragment) fm.findFragmentById(R.id.content);
        if (fragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            fragment = new ListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("isPdd", isPdd);
            bundle.putString("shop_id", shop_id);
            fragment.setArguments(bundle);
            transaction.add(R.id.content, fragment);
            // commitAllowingStateLoss commits even if the activity state has already been saved,
            // where commit would throw.
            transaction.commitAllowingStateLoss();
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
