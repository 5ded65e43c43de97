package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.JumpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import start.Driver;

/** Jobs 23 and 25: the lists from tbk://list links and the recommended goods. */
public class ListsTest extends AppTest {

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.titleTv)).getText().toString();
    }

    /** The row count the adapter has told its list of, kept up as it notifies. */
    public static int[] announced(RecyclerView.Adapter<?> adapter) {
        // Starts from the current count, so only later notifications change it.
        int[] n = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // A full change resets the count to the adapter's real size, while range inserts and
            // removals adjust it: 10 plus an insert of 2 gives 12.
            @Override public void onChanged() { n[0] = adapter.getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { n[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { n[0] -= count; }
        });
        return n;
    }

    /** Scrolls to the last row, then stops there that many times before any reply lands. */
    public static void stopAtEnd(RecyclerView rv, int times) {
        // scrollToPosition jumps without animation, and settle() lets the layout and any load it
        // triggers finish before the stops begin.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Driver.settle();
        for (int i = 0; i < times; i++) {
            // A one-pixel smooth scroll that is stopped at once leaves the list idle at the bottom
            // again, without waiting for a reply.
            rv.smoothScrollBy(0, 1);
            rv.stopScroll();
        }
    }

    /** The pages the app asked of path since the requests were last cleared. */
    public static List<String> pages(String path) {
        List<String> pages = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> call : Driver.backend().requests) {
            // A call with no page parameter adds null to the list.
            if (call.getKey().equals(path)) pages.add(call.getValue().get("page"));
        }
        return pages;
    }

    /**
     * From a first page of 10 of 12 rows: two stops at the end ask path for page 2 once and its
     * rows are announced; one more stop asks for page 3.
     */
    public static void secondPageOnce(RecyclerView rv, String path) {
        int[] announced = announced(rv.getAdapter());
        Driver.idleUntil(() -> rv.getAdapter().getItemCount() == 10);
        // Clearing the requests after the first page means pages() reports only what the stops
        // asked for.
        Driver.backend().requests.clear();
        stopAtEnd(rv, 2);
        Driver.settle();
        assertEquals(12, rv.getAdapter().getItemCount());
        // The matching counts show that the new rows were announced through notifications, not
        // just added to the data.
        assertEquals(12, announced[0]);
        stopAtEnd(rv, 1);
        Driver.settle();
        // Page 2 is asked for once despite two stops, and the third stop asks for page 3.
        assertEquals(List.of("2", "3"), pages(path));
    }

    @Test
    public void pagesAndRequestsInFlight() {
        agree();
        ListActivity a = start(ListActivity.class);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        int[] announced = announced(rv.getAdapter());
        Driver.idleUntil(() -> a.list.length() == 10);
        // This stop leaves a page request open before the tab switch. Ten rows of the new tab
        // afterwards show that nothing from the old tab was appended.
        stopAtEnd(rv, 1);
        a.findViewById(R.id.tab_1).performClick();
        Driver.settle();
        assertEquals("手工红糖姜茶独立小包装", a.list.optJSONObject(0).optString("title"));
        assertEquals(10, a.list.length());
        backend.requests.clear();
        stopAtEnd(rv, 2);
        Driver.settle();
        assertEquals(12, a.list.length());
        assertEquals(12, announced[0]);
        stopAtEnd(rv, 1);
        Driver.settle();
        assertEquals(List.of("2", "3"), pages("index/list"));
    }

    @Test
    public void classifyAndActivityLinks() {
        agree();
        // A plain Activity serves as the host, so JumpUtils.jump starts the list the way any
        // caller would.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JumpUtils.jump(host, "tbk://list/classify=数码");
        ListActivity c = Driver.follow(ListActivity.class);
        Driver.idleUntil(() -> SearchTest.shown(c).startsWith("无线蓝牙耳机"));
        assertEquals("数码", title(c));
        c.findViewById(R.id.tab_1).performClick();
        Driver.idleUntil(() -> SearchTest.shown(c).startsWith("桌面手机支架"));
        // The second tab of a classify link hides the classify strip.
        assertEquals(View.GONE, c.findViewById(R.id.classify_scrollView).getVisibility());

        JumpUtils.jump(host, "tbk://list/activity=miaosha&show_sort=-1");
        ListActivity a = Driver.follow(ListActivity.class);
        ViewGroup classifies = a.findViewById(R.id.classify_view);
        // Waits until the three classify options are on screen.
        Driver.idleUntil(() -> classifies.getChildCount() == 3);
        assertEquals("miaosha", title(a));
        // show_sort=-1 hides the sort bar, while the help button is shown.
        assertEquals(View.GONE, a.findViewById(R.id.sort_box_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.help_btn).getVisibility());
        assertTrue(SearchTest.shown(a).contains("无线蓝牙耳机"));
        classifies.getChildAt(2).performClick();
        Driver.idleUntil(() -> SearchTest.shown(a).startsWith("可折叠收纳箱") && !SearchTest.shown(a).contains("耳机"));
    }

    @Test
    public void recommendedGoods() {
        agree();
        RecommendsActivity r = Robolectric.buildActivity(RecommendsActivity.class,
                new Intent(MyApp.context(), RecommendsActivity.class).putExtra("title", "今日特价")).setup().get();
        Driver.idleUntil(() -> SearchTest.shown(r).contains("手工红糖姜茶独立小包装"));
        assertEquals("今日特价", title(r));
        assertTrue(SearchTest.shown(r).contains("补贴：¥5.00"));
        ((RecyclerView) r.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        Intent detail = Driver.nextStarted();
        assertEquals(Detail2Activity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("620114587326"));
    }
}
