/*
 * Tests the home tab: its channel pager and radio tabs, rows opening detail, video, list and
 * search screens, paging of index/homelist, pull to refresh, and subject links that jump or ask
 * for authorisation. It also checks that a sort tab or a pull keeps only its own reply, and that
 * the tab stops its timer on detach. The static helpers start the app from LoadingActivity, find
 * the shown channel fragment and its pages, and scroll lists. Others read back what the app sent
 * from the backend's request log. main() empties the started-intent queue and the request log
 * first, so sent() counts calls made since the launch.
 */
package com.garleto.daka0401.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.Detail2Activity;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.ListActivity;
import com.garleto.daka0401.activity.LoadingActivity;
import com.garleto.daka0401.activity.MainActivity;
import com.garleto.daka0401.activity.RecommendsActivity;
import com.garleto.daka0401.activity.SearchActivity;
import com.garleto.daka0401.activity.VideoActivity;
import com.garleto.daka0401.activity.WebActivity;
import com.garleto.daka0401.utils.MyFragmentPagerAdapter;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import start.Driver;

/** Jobs 6 and 8: the home tab (HomeBaseFragment + HomeFragment) and its subject links. */
public class HomeFragmentTest extends AppTest {

    /** The app from its start, the terms agreed: MainActivity on the home tab. */
    static MainActivity main() {
        // The loop discards intents left by agree() or earlier steps, so opened() later sees only
        // new ones.
        agree();
        while (Driver.nextStarted() != null) ;
        Driver.backend().requests.clear();
        start(LoadingActivity.class);
        return Driver.follow(MainActivity.class);
    }

    /** The shown tab: home, JD or PDD. */
    static HomeBaseFragment shown(MainActivity main) {
        Driver.settle();
        // Other channel tabs stay added but hidden, so the first visible HomeBaseFragment is the
        // shown one; none throws AssertionError.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof HomeBaseFragment && !f.isHidden()) return (HomeBaseFragment) f;
        }
        throw new AssertionError("no channel tab shown");
    }

    /** The shown tab's channel page i, its list filled. */
    static View page(MainActivity main, int i) {
        ViewPager vp = shown(main).getView().findViewById(R.id.vpNewsList);
        // getItem(i) is read only for its view; the wait makes sure the page's list has items
        // before it is used.
        View page = ((MyFragmentPagerAdapter) vp.getAdapter()).getItem(i).getView();
        Driver.idleUntil(() -> list(page).getAdapter().getItemCount() > 0);
        Driver.settle();
        return page;
    }

    static RecyclerView list(View page) {
        return page.findViewById(R.id.recyclerView);
    }

    static View row(View page, int position) {
        // Scrolling first gets the row bound; findViewHolderForAdapterPosition returns null for an
        // unbound position, which would throw NullPointerException.
        list(page).scrollToPosition(position);
        Driver.settle();
        return list(page).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the end; each later fling that stops there asks for the next page. */
    static void loadMore(RecyclerView rv, int times) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Driver.settle();
        for (int i = 0; i < times; i++) {
            // Each 1px scroll is stopped at once, making one separate stop at the end; with times
            // 2 both stops can ask for the same next page before its reply arrives.
            rv.smoothScrollBy(0, 1);
            rv.stopScroll();
        }
    }

    /** The values the app sent to path, one "k=v k=v" per call, for the keys asked. */
    static List<String> sent(String path, String... keys) {
        // Each matching call gives one string such as "sort=6 page=1"; an absent key shows as
        // null, and with no keys each call gives an empty string, so size() counts calls.
        List<String> calls = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> call : Driver.backend().requests) {
            if (call.getKey().equals(path)) {
                StringBuilder s = new StringBuilder();
                for (String k : keys) s.append(s.length() > 0 ? " " : "").append(k).append('=').append(call.getValue().get(k));
                calls.add(s.toString());
            }
        }
        return calls;
    }

    static Intent opened(Class<? extends Activity> type) {
        Intent[] intent = new Intent[1];
        // The intent is kept from inside the lambda; a different screen fails the assertion.
        Driver.idleUntil(() -> (intent[0] = Driver.nextStarted()) != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    static String tbId(Intent intent) throws Exception {
        // The data extra is a JSON object whose tb_id names the item.
        return new JSONObject(intent.getStringExtra("data")).getString("tb_id");
    }

    @Test
    public void homeFillsAndOpensItsScreens() throws Exception {
        MainActivity main = main();
        View home = page(main, 0);
        RadioGroup tabs = shown(main).getView().findViewById(R.id.rgChannel);
        ViewPager pager = shown(main).getView().findViewById(R.id.vpNewsList);
        assertEquals(Arrays.asList("全部", "女装", "美食", "数码", "家居", "美妆"), Driver.texts(tabs));
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // The radio buttons' ids equal their index, so moving the pager back to page 0 checks the
        // button whose id is 0.
        assertEquals(0, tabs.getCheckedRadioButtonId());

        List<String> header = Driver.texts(row(home, 0));
        assertTrue(header.toString(), header.containsAll(Arrays.asList("限时秒杀", "新手教程", "今日特价", "补水保湿面膜20片装", "补贴：¥5.00")));
        // The first row is the header, followed by the goods rows: 11 in all.
        assertEquals(11, list(home).getAdapter().getItemCount());
        ImageView picture = row(home, 1).findViewById(R.id.picture);
        Driver.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 100);
        row(home, 1).performClick();
        assertEquals("620114587321", tbId(opened(DetailTbActivity.class)));
        row(home, 1).findViewById(R.id.video).performClick();
        String video = opened(VideoActivity.class).getStringExtra("video");
        assertTrue(video.endsWith("/img/video1.mp4"));
        // The video URL is served by the backend with a video/mp4 content type.
        assertEquals("video/mp4", new URL(video).openConnection().getContentType());
        row(home, 0).findViewById(R.id.leftView).performClick();
        assertEquals("美食", opened(ListActivity.class).getStringExtra("classify"));
        row(home, 0).findViewById(R.id.recom_goods_01).performClick();
        assertEquals("620114587325", tbId(opened(Detail2Activity.class)));
        row(home, 0).findViewById(R.id.more_btn).performClick();
        assertEquals("今日特价", opened(RecommendsActivity.class).getStringExtra("title"));
        main.findViewById(R.id.searchBarBtn).performClick();
        assertEquals(0, opened(SearchActivity.class).getIntExtra("isPdd", -1));

        home.findViewById(R.id.tab_2).performClick();
        // tab_2 sends sort 6 from page 1; the row then opened is a second-source item, marked by
        // isPdd 1.
        Driver.idleUntil(() -> sent("index/homelist", "sort", "page").contains("sort=6 page=1"));
        Driver.settle();
        row(home, 1).performClick();
        Intent pdd = opened(DetailNewActivity.class);
        assertEquals("362718495022", tbId(pdd));
        assertEquals(1, pdd.getIntExtra("isPdd", -1));
    }

    @Test
    public void homeListPagesRefreshesAndGoesBackToTop() throws Exception {
        View home = page(main(), 0);
        RecyclerView rv = list(home);
        loadMore(rv, 2);
        Driver.idleUntil(() -> sent("index/homelist", "page").size() == 2);
        Driver.settle();
        assertEquals(Arrays.asList("page=2", "page=2"), sent("index/homelist", "page"));
        // Two stops before the reply send page 2 twice; the second reply is dropped, so 11 + 10 =
        // 21 rows.
        assertEquals("the second copy of page 2 is dropped", 21, rv.getAdapter().getItemCount());

        assertEquals(View.VISIBLE, home.findViewById(R.id.to_top_btn).getVisibility());
        home.findViewById(R.id.to_top_btn).performClick();
        Driver.settle();
        assertEquals(0, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());

        loadMore(rv, 1);
        Driver.idleUntil(() -> sent("index/homelist").size() == 3);
        Driver.settle();
        // Page 3 adds nine rows: 21 + 9 = 30.
        assertEquals("page 3 is not skipped", 30, rv.getAdapter().getItemCount());
        loadMore(rv, 1);
        Driver.idleUntil(() -> sent("index/homelist").size() == 4);
        Driver.settle();
        // Page 4 comes back empty, leaving 30 rows, and no fifth request is sent after it.
        assertEquals("an empty page", 30, rv.getAdapter().getItemCount());
        loadMore(rv, 1);
        Driver.settle();
        assertEquals("paging has stopped", Arrays.asList("page=2", "page=2", "page=3", "page=4"), sent("index/homelist", "page"));

        SwipeRefreshLayout pull = home.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public way to fire its listener, so it is read by reflection;
        // setRefreshing(true) first lets the wait on !isRefreshing mark the end of the refresh.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        Driver.idleUntil(() -> !pull.isRefreshing());
        // index/home is called twice, at launch and on the refresh, and the list goes back to 11
        // rows.
        assertEquals(2, sent("index/home").size());
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    @Test
    public void subjectLinksJumpOrAskForAuthorisation() throws Exception {
        signIn("13900005001");
        View home = page(main(), 0);
        row(home, 0).findViewById(R.id.icon1).performClick();
        assertEquals("miaosha", opened(ListActivity.class).getStringExtra("activity"));
        // The first call to index/subjectlink carries the subject of the tapped icon.
        assertEquals(Arrays.asList("subject=限时秒杀"), sent("index/subjectlink", "subject").subList(0, 1));

        row(home, 0).findViewById(R.id.mid2View).performClick();
        // Past the startup notice, the authorisation dialog.
        Driver.idleUntil(() -> Driver.dialog() != null && Driver.texts(Driver.dialog().getWindow().getDecorView()).contains("淘宝授权"));
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Intent auth = opened(WebActivity.class);
        // The authorisation page URL ends in /auth/tb/ and digits.
        assertTrue(auth.getStringExtra("url"), auth.getStringExtra("url").matches(".*/auth/tb/\\d+"));

        // PDD's dialog: each of its two buttons opens the authorisation page.
        for (int button : new int[]{R.id.dialog_custom_negative, R.id.dialog_custom_positive}) {
            row(home, 0).findViewById(R.id.icon21).performClick();
            Driver.idleUntil(() -> Driver.dialog() != null && Driver.texts(Driver.dialog().getWindow().getDecorView()).contains("拼多多授权"));
            Driver.dialog().findViewById(button).performClick();
            auth = opened(WebActivity.class);
            assertTrue(auth.getStringExtra("url"), auth.getStringExtra("url").matches(".*/auth/pdd/\\d+"));
        }
    }

    /** The home tab's HomeFragment, its list and timer. */
    static HomeFragment homeOf(MainActivity main) {
        ViewPager vp = shown(main).getView().findViewById(R.id.vpNewsList);
        // Page 0 of the shown tab's pager is the HomeFragment, whose list and timer the tests read
        // directly.
        return (HomeFragment) ((MyFragmentPagerAdapter) vp.getAdapter()).getItem(0);
    }

    @Test
    public void aSortTabOrAPullTakesOnlyItsOwnReply() throws Exception {
        MainActivity main = main();
        View home = page(main, 0);
        HomeFragment hf = homeOf(main);
        RecyclerView rv = list(home);
        // A sort tab chosen while page 2 is on its way, then another while the pulled home is.
        loadMore(rv, 1);
        // The sleep lets the page 2 request go out before the sort tab is chosen; after the switch
        // its late reply must not be added, so the list stays at 11.
        Thread.sleep(300);
        home.findViewById(R.id.tab_2).performClick();
        Driver.settle();
        assertEquals(11, rv.getAdapter().getItemCount());
        SwipeRefreshLayout pull = home.findViewById(R.id.swipeRefreshLayout);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        Thread.sleep(300);
        // tab_3 is chosen while the pulled home is on its way; the 11 rows shown must be tab_3's
        // reply.
        home.findViewById(R.id.tab_3).performClick();
        Driver.settle();
        assertEquals(11, rv.getAdapter().getItemCount());
        for (int i = 1; i < 10; i++) {
            // The nine pairs of consecutive goods are checked, so expect never rises from one to
            // the next.
            assertTrue("by reward", hf.list.getJSONObject(i - 1).getInt("expect") >= hf.list.getJSONObject(i).getInt("expect"));
        }
        loadMore(rv, 1);
        Driver.idleUntil(() -> sent("index/homelist").size() == 4);
        // The log holds the abandoned page 2, sort 6 page 1, sort 5 page 1, then sort 5 page 2
        // from the last scroll.
        assertEquals(Arrays.asList("sort=0 page=2", "sort=6 page=1", "sort=5 page=1", "sort=5 page=2"),
                sent("index/homelist", "sort", "page"));
    }

    @Test
    public void aChannelTabThatComesBackKeepsItsTabsAndStopsItsTimer() {
        MainActivity main = main();
        page(main, 0);
        HomeBaseFragment tab = shown(main);
        java.util.Timer timer = homeOf(main).timer;
        // Detaching destroys the tab's view; scheduling on a cancelled Timer throws
        // IllegalStateException, so reaching the AssertionError means the timer was not cancelled.
        main.getFragmentManager().beginTransaction().detach(tab).commitNow();
        try {
            timer.schedule(new java.util.TimerTask() { public void run() { } }, 60000);
            throw new AssertionError("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        // Attaching rebuilds the view: exactly six labels and six pages show the tabs were not
        // added twice, and the first is checked again.
        main.getFragmentManager().beginTransaction().attach(tab).commitNow();
        Driver.settle();
        RadioGroup tabs = tab.getView().findViewById(R.id.rgChannel);
        ViewPager pager = tab.getView().findViewById(R.id.vpNewsList);
        assertEquals(Arrays.asList("全部", "女装", "美食", "数码", "家居", "美妆"), Driver.texts(tabs));
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(((android.widget.RadioButton) tabs.getChildAt(0)).isChecked());
        tabs.getChildAt(4).performClick();
        assertEquals(4, pager.getCurrentItem());
    }
}
