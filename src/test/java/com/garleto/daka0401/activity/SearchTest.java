/*
 * Covers the search screen, the search result list and the keyword list against the test backend's
 * goods. The screen and result tests run startApp first, so the channels come from the stored
 * config. Results are read through shown, and the tests wait on expected titles because each list
 * loads asynchronously. Several checks depend on the backend's default order, its price order and
 * its coupon filter, and on searches being saved in the "history" preferences under "json_words".
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import start.Driver;

/** Jobs 21, 22 and 24: the search screen, the search results and the keyword list. */
public class SearchTest extends AppTest {

    /** The app's start: index/config stores the channels (onlinesellers); the startup notice counts as seen. */
    static void startApp() {
        agree();
        start(LoadingActivity.class);
        // Waiting for the next started activity means the startup requests have returned.
        Driver.idleUntil(() -> Driver.nextStarted() != null);
        MyApp.window_Title = null;
    }

    public static String shown(Activity a) {
        // Joins every text in the list with "|", so one string can be checked for both order
        // (startsWith) and presence (contains).
        return String.join("|", Driver.texts(a.findViewById(R.id.recyclerView)));
    }

    @Test
    public void searchScreenChannelsAndHistory() {
        startApp();
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                new Intent(MyApp.context(), SearchActivity.class).putExtra("isPdd", 1)).setup();
        SearchActivity s = c.get();
        RadioGroup channels = s.findViewById(R.id.rgChannel);
        // Six channels come from the stored config. With "isPdd" 1, the checked one is "拼多多".
        assertEquals(6, channels.getChildCount());
        assertEquals("拼多多", Driver.texts(channels.findViewById(channels.getCheckedRadioButtonId())).get(0));
        ((EditText) s.findViewById(R.id.search_input)).setText("充电宝");
        s.findViewById(R.id.search_btn).performClick();
        // Searching opens TbSearchListActivity for the typed keyword.
        TbSearchListActivity list = Driver.follow(TbSearchListActivity.class);
        Driver.idleUntil(() -> shown(list).contains("便携充电宝10000毫安"));
        // Pause and resume make the search screen reload its history, so the keyword just searched
        // shows as the first chip.
        c.pause().resume();
        View chip = ((ViewGroup) s.findViewById(R.id.flowlayout)).getChildAt(0);
        assertEquals("充电宝", Driver.texts(chip).get(0));
        chip.performClick();
        Intent again = Driver.nextStarted();
        assertEquals("充电宝", again.getStringExtra("keyword"));
        // A history chip starts the search again with the screen's channel, "isPdd" 1.
        assertEquals(1, again.getIntExtra("isPdd", -1));
        s.findViewById(R.id.clear_btn).performClick();
        assertEquals(0, ((ViewGroup) s.findViewById(R.id.flowlayout)).getChildCount());
    }

    @Test
    public void resultsWithChannelsSortsAndCoupons() {
        startApp();
        TbSearchListActivity a = Robolectric.buildActivity(TbSearchListActivity.class,
                new Intent(MyApp.context(), TbSearchListActivity.class).putExtra("keyword", "包").putExtra("isPdd", 0)).setup().get();
        Driver.idleUntil(() -> shown(a).contains("手工红糖姜茶独立小包装"));
        // The default order puts "每日坚果" first. The price tab (tab_1) moves the ginger tea first.
        assertTrue(shown(a).startsWith("每日坚果"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sort_box_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.coupon_view).getVisibility());
        assertEquals("价格", ((TextView) a.findViewById(R.id.tab_tv_1)).getText().toString());
        a.findViewById(R.id.tab_1).performClick();
        Driver.idleUntil(() -> shown(a).startsWith("手工红糖姜茶"));
        ((Switch) a.findViewById(R.id.coupon_selector)).setChecked(true);
        // The coupon switch drops the ginger tea items and keeps the nuts.
        Driver.idleUntil(() -> !shown(a).contains("姜茶"));
        assertTrue(shown(a).contains("每日坚果"));
        ((RadioGroup) a.findViewById(R.id.rgChannel)).getChildAt(1).performClick();
        // The second channel hides the coupon switch and has no match, so the list empties and a
        // toast reports it.
        assertEquals(View.GONE, a.findViewById(R.id.coupon_view).getVisibility());
        Driver.idleUntil(() -> "没有匹配的商品".equals(toast()));
        assertEquals("", shown(a));
        assertTrue(MyApp.context().getSharedPreferences("history", 0).getString("json_words", "").contains("包"));
    }

    @Test
    public void channelPickedWhileLoading() {
        startApp();
        TbSearchListActivity a = Robolectric.buildActivity(TbSearchListActivity.class,
                new Intent(MyApp.context(), TbSearchListActivity.class).putExtra("keyword", "包")).setup().get();
        Driver.idleUntil(() -> shown(a).contains("手工红糖姜茶独立小包装"));
        a.findViewById(R.id.tab_1).performClick();
        ((RadioGroup) a.findViewById(R.id.rgChannel)).getChildAt(2).performClick();
        Driver.idleUntil(() -> shown(a).startsWith("家用抽纸30包整箱"));
    }

    @Test
    public void keywordListRestored() {
        agree();
        ActivityController<List2Activity> c = Robolectric.buildActivity(List2Activity.class,
                new Intent(MyApp.context(), List2Activity.class).putExtra("keyword", "女")).setup();
        Driver.idleUntil(() -> shown(c.get()).contains("高腰阔腿牛仔裤女显瘦"));
        // After recreate the list loads again under a single fragment; a duplicate from the
        // restore would make two.
        List2Activity a = c.recreate().get();
        Driver.idleUntil(() -> shown(a).contains("高腰阔腿牛仔裤女显瘦"));
        assertEquals(1, a.getFragmentManager().getFragments().size());
    }

    @Test
    public void keywordList() {
        agree();
        List2Activity a = Robolectric.buildActivity(List2Activity.class,
                new Intent(MyApp.context(), List2Activity.class).putExtra("keyword", "女").putExtra("isPdd", 0)).setup().get();
        Driver.idleUntil(() -> shown(a).contains("高腰阔腿牛仔裤女显瘦"));
        assertEquals("女", ((TextView) a.findViewById(R.id.titleTv)).getText().toString());
        // The keyword list shows matching goods only.
        assertFalse(shown(a).contains("每日坚果"));
        // Opening the keyword list saves its keyword as the only history entry.
        assertEquals("[\"女\"]", MyApp.context().getSharedPreferences("history", 0).getString("json_words", ""));
    }
}
