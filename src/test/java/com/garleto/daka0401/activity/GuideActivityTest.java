/*
 * Starts GuideActivity after agreement and pages through its three banners, checking that each one
 * is attached to the pager and shows its page number. It then taps the enter button and checks
 * that MainActivity starts, the guide finishes and the launch flag is stored in the common
 * preferences.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import org.junit.Test;

import start.Driver;

public class GuideActivityTest extends AppTest {

    @Test
    public void pagesThenEntersMain() {
        agree();
        GuideActivity guide = start(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.banners);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // Passing false jumps straight to the page without animation, so settle() only has
            // layout left to run.
            pager.setCurrentItem(page, false);
            Driver.settle();
            assertSame(pager, guide.bannerViews.get(page).getParent());
            assertTrue(Driver.texts(guide.bannerViews.get(page)).contains((page + 1) + " / 3"));
        }
        guide.findViewById(R.id.goinBtn).performClick();
        Driver.follow(MainActivity.class);
        assertTrue(guide.isFinishing());
        assertTrue(MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("launch", false));
    }
}
