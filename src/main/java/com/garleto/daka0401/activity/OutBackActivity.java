/*
 * Closes itself as soon as it is created, showing nothing.
 */
package com.garleto.daka0401.activity;

import android.app.Activity;
import android.os.Bundle;

public class OutBackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
