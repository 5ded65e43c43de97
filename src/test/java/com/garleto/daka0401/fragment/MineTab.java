/*
 * Base for tests of the mine tab: mine signs in or only agrees, starts at LoadingActivity, follows
 * to MainActivity and taps the mine tab, leaving main set for the other helpers. tap and open
 * click views of main, so they must come after mine.
 */
package com.garleto.daka0401.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.ListsTest;
import com.garleto.daka0401.activity.LoadingActivity;
import com.garleto.daka0401.activity.MainActivity;

import start.Driver;

/** The mine tab and the money screens it opens: the app started, signed in, on the mine tab. */
public abstract class MineTab extends AppTest {
    /** The demo user; a test raises it to level 2 (earnings and orders open) with backend.paidVip. */
    protected static final String DEMO = "13800000000";
    /**
     * Null until mine runs; every helper below reads it.
     */
    protected MainActivity main;

    /** Signs in (null: stays signed out), starts the app and shows the mine tab. */
    protected void mine(String mobile) {
        // Null only skips signIn; both branches still go through the same start.
        if (mobile == null) {
            agree();
        } else {
            signIn(mobile);
        }
        start(LoadingActivity.class);
        main = Driver.follow(MainActivity.class);
        main.findViewById(R.id.tab_mine_btn).performClick();
        Driver.settle();
    }

    /** Taps a view of the mine tab; the activity it started. */
    protected Intent tap(int id) {
        main.findViewById(id).performClick();
        return Driver.nextStarted();
    }

    /**
     * Unlike tap, follows the started screen and returns the live activity, for tests that click
     * inside it, as with the VIP screen.
     */
    protected <T extends Activity> T open(int id, Class<T> type) {
        main.findViewById(id).performClick();
        return Driver.follow(type);
    }

    /** Scrolling stops at the list's last row twice before a reply comes; how often path was asked then. */
    protected long stopAtBottomTwice(RecyclerView rows, String path) {
        // Cleared first, so the count covers only the requests sent during the two stops.
        backend.requests.clear();
        ListsTest.stopAtEnd(rows, 2);
        Driver.settle();
        return ListsTest.pages(path).size();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
