/*
 * Activity that closes itself as soon as it is created, without setting any layout.
 */
package com.garleto.daka0401.activity;

import android.app.Activity;
import android.os.Bundle;

public class PddBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
