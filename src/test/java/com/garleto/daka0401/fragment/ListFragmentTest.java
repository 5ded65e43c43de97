/*
 * Drives the main screen and the list screens under Robolectric against the test backend, checking
 * the query each list sends and the detail screen a tapped row opens. The helpers imported from
 * HomeFragmentTest do the stepping: page picks a pager page, sent reads back the requests made to
 * a path as name=value strings, and row and opened tap a row and catch the started Intent. A test
 * that takes a path down puts it back in a finally block, so later tests see a working backend.
 */
package com.garleto.daka0401.fragment;

import static com.garleto.daka0401.fragment.HomeFragmentTest.list;
import static com.garleto.daka0401.fragment.HomeFragmentTest.loadMore;
import static com.garleto.daka0401.fragment.HomeFragmentTest.main;
import static com.garleto.daka0401.fragment.HomeFragmentTest.opened;
import static com.garleto.daka0401.fragment.HomeFragmentTest.page;
import static com.garleto.daka0401.fragment.HomeFragmentTest.row;
import static com.garleto.daka0401.fragment.HomeFragmentTest.sent;
import static com.garleto.daka0401.fragment.HomeFragmentTest.shown;
import static com.garleto.daka0401.fragment.HomeFragmentTest.tbId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailPddActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.List2Activity;
import com.garleto.daka0401.activity.MainActivity;
import com.garleto.daka0401.activity.SellerListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import start.Driver;

/** Job 7: the home tab's category lists and the JD and PDD tabs' lists (ListFragment). */
public class ListFragmentTest extends AppTest {

    @Test
    public void listsAskTheirEndpointsAndOpenTheirDetails() throws Exception {
        MainActivity main = main();
        View women = page(main, 1);
        // The home tab's page 1 lists the 女装 category, so its first request names it with page 1
        // and the default sort 0.
        assertTrue(sent("index/list2", "classify", "page", "sort").contains("classify=女装 page=1 sort=0"));
        row(women, 0).performClick();
        assertEquals("620114587322", tbId(opened(DetailTbActivity.class)));

        main.findViewById(R.id.tab_jd_btn).performClick();
        // settle lets the JD tab's fragment appear before its channel group is read.
        Driver.settle();
        RadioGroup tabs = shown(main).getView().findViewById(R.id.rgChannel);
        assertEquals(Arrays.asList("全部", "女装", "美食", "数码", "家居", "美妆"), Driver.texts(tabs));
        // Child 3 is the 数码 channel; choosing it moves the pager to page 3, whose request carries
        // opt_id=3.
        tabs.getChildAt(3).performClick();
        View digital = page(main, 3);
        assertTrue(sent("jd/list", "opt_id", "page", "sort").contains("opt_id=3 page=1 sort=0"));
        assertEquals(1, list(digital).getAdapter().getItemCount());
        row(digital, 0).performClick();
        Intent jd = opened(DetailNewActivity.class);
        assertEquals("100012043979", tbId(jd));
        // isPdd 2 marks a JD item for DetailNewActivity, the same value the jd_id deep link sets
        // in JumpUtilsTest.
        assertEquals(2, jd.getIntExtra("isPdd", -1));

        main.findViewById(R.id.tab_pdd_btn).performClick();
        View all = page(main, 0);
        all.findViewById(R.id.tab_2).performClick();
        // The sort=6 request from tab_2 may go out after the click returns, so the test idles
        // until it is seen instead of asserting at once.
        Driver.idleUntil(() -> sent("pdd/list", "opt_id", "page", "sort").contains("opt_id=0 page=1 sort=6"));
        Driver.settle();
        row(all, 0).performClick();
        assertEquals("362718495022", tbId(opened(DetailPddActivity.class)));

        // A JD shop (isPdd 2) asks jd/list filtered by shop_id, starting at opt_id 0 and page 1.
        Intent shop = new Intent(main, SellerListActivity.class).putExtra("shop_id", "j302").putExtra("isPdd", 2);
        Robolectric.buildActivity(SellerListActivity.class, shop).setup();
        Driver.idleUntil(() -> sent("jd/list", "shop_id", "opt_id", "page").contains("shop_id=j302 opt_id=0 page=1"));
    }

    @Test
    public void anEmptyPageStopsPagingAndAFailureToasts() {
        MainActivity main = main();
        main.findViewById(R.id.tab_pdd_btn).performClick();
        ViewPager pager = shown(main).getView().findViewById(R.id.vpNewsList);
        // Going to page 3 and back to page 0 makes page 0 return after being left; the frequency
        // check below then proves one fling still sends page 2 only once.
        pager.setCurrentItem(3, false);
        Driver.settle();
        pager.setCurrentItem(0, false);
        View all = page(main, 0);
        assertEquals(4, list(all).getAdapter().getItemCount());
        loadMore(list(all), 1);
        Driver.idleUntil(() -> sent("pdd/list", "opt_id", "page").contains("opt_id=0 page=2"));
        Driver.settle();
        assertEquals("one call per fling, also after the page came back", 1,
                Collections.frequency(sent("pdd/list", "opt_id", "page"), "opt_id=0 page=2"));
        // calls counts every pdd/list request so far; after page 2 another fling must add none.
        int calls = sent("pdd/list").size();
        loadMore(list(all), 1);
        Driver.settle();
        assertEquals("paging has stopped", calls, sent("pdd/list").size());

        // With pdd/list in backend.down the tab_1 reload fails and shows the busy-server toast.
        backend.down.add("pdd/list");
        try {
            all.findViewById(R.id.tab_1).performClick();
            Driver.idleUntil(() -> "服务器繁忙，请稍后再试".equals(toast()));
        } finally {
            backend.down.remove("pdd/list");
        }
        // A failed reload leaves the four shown goods rather than an empty list.
        assertEquals("the shown goods stay", 4, list(all).getAdapter().getItemCount());
    }

    @Test
    public void aTabChosenWhilePageTwoIsOnItsWayTakesOnlyItsOwnReply() throws Exception {
        agree();
        // Cleared after agree, so the four index/list2 requests counted below all come from this
        // screen.
        Driver.backend().requests.clear();
        List2Activity screen = Robolectric.buildActivity(List2Activity.class).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        Driver.idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        Driver.settle();
        loadMore(rv, 1);
        // A real sleep rather than settle, so page 2 is still on its way when tab_1 switches the
        // sort.
        Thread.sleep(300);
        screen.findViewById(R.id.tab_1).performClick();
        Driver.settle();
        // Still 10 rows: the late page-2 reply for sort 0 was not appended to sort 1's first page.
        assertEquals(10, rv.getAdapter().getItemCount());
        loadMore(rv, 1);
        Driver.idleUntil(() -> sent("index/list2").size() == 4);
        Driver.settle();
        // The order shows the late reply was dropped, not resent; 12 rows means sort 1's page 2
        // added 2 to its 10.
        assertEquals(Arrays.asList("page=1 sort=0", "page=2 sort=0", "page=1 sort=1", "page=2 sort=1"), sent("index/list2", "page", "sort"));
        assertEquals(12, rv.getAdapter().getItemCount());
    }
}
