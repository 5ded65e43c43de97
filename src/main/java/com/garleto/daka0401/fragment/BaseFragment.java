/*
 * Base fragment with one protected field where subclasses can keep an ApiAsyncTask.
 */
package com.garleto.daka0401.fragment;

import android.app.Fragment;

import com.garleto.daka0401.utils.ApiAsyncTask;

public class BaseFragment extends Fragment {

    protected ApiAsyncTask apiAsyncTask;

}
