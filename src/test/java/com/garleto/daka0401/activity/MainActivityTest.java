/*
 * Checks that MainActivity's bottom tabs each show exactly one fragment of the right class, and
 * that this holds after a configuration change or a recreate. select is the shared step: it clicks
 * a tab, settles the looper, asserts the tab is selected, and scans the fragment manager for the
 * single visible fragment. The three home tabs share HomeBaseFragment and differ only by their
 * "isPdd" argument.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.FavoriteFragment;
import com.garleto.daka0401.fragment.HomeBaseFragment;
import com.garleto.daka0401.fragment.MineFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.Driver;

public class MainActivityTest extends AppTest {

    /** Clicks the tab and returns the one fragment then shown. */
    private static Fragment select(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        Driver.settle();
        assertTrue(main.findViewById(tab).isSelected());
        Fragment shown = null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // A second visible fragment fails here, which catches a stale fragment left
                // showing beside the new one.
                assertNull(shown);
                shown = fragment;
            }
        }
        assertNotNull(shown);
        return shown;
    }

    @Test
    public void tabsShowTheirFragments() {
        agree();
        MainActivity main = start(MainActivity.class);
        // Read in pairs of tab id and expected "isPdd": jd gives 2, pdd gives 1, home gives 0.
        int[] homes = {R.id.tab_jd_btn, 2, R.id.tab_pdd_btn, 1, R.id.tab_home_btn, 0};
        for (int i = 0; i < homes.length; i += 2) {
            Fragment home = select(main, homes[i]);
            assertEquals(HomeBaseFragment.class, home.getClass());
            assertEquals(homes[i + 1], home.getArguments().getInt("isPdd"));
        }
        assertEquals(FavoriteFragment.class, select(main, R.id.tab_xuanpin_btn).getClass());
        Fragment mine = select(main, R.id.tab_mine_btn);
        assertEquals(MineFragment.class, mine.getClass());
        // The mine tab, signed out, offers the sign-in/register text.
        assertTrue(Driver.texts(mine.getView()).contains("登录/注册"));
    }

    @Test
    public void aTurnKeepsOneTabShown() {
        agree();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        select(screen.get(), R.id.tab_jd_btn);
        // Adding the "+land" qualifier makes configurationChange rebuild the activity in landscape
        // with the fragments the manager kept.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = screen.configurationChange().get();
        assertEquals(MineFragment.class, select(main, R.id.tab_mine_btn).getClass());
    }

    @Test
    public void aRestoreKeepsOneTabShown() {
        agree();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        select(screen.get(), R.id.tab_jd_btn);
        // recreate runs the save and restore path, unlike the configuration change above.
        MainActivity main = screen.recreate().get();
        assertEquals(MineFragment.class, select(main, R.id.tab_mine_btn).getClass());
        assertEquals(2, select(main, R.id.tab_jd_btn).getArguments().getInt("isPdd"));
        // Three fragments: the tab shown at start, jd and mine. A duplicate created by the restore
        // would raise the count.
        assertEquals(3, main.getFragmentManager().getFragments().size());
    }
}
