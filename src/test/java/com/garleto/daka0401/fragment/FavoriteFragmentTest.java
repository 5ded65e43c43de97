/*
 * Checks the favourites screen and the favourites tab on the main screen. api() calls the backend
 * through the app's own ApiAsyncTask and waits, so the favourites exist before any screen opens.
 * One test checks paging; the other drives select all, cancel, selecting a single row and removing
 * it, reading the counter in the tab title as selected/total.
 */
package com.garleto.daka0401.fragment;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.FavoriteActivity;
import com.garleto.daka0401.activity.ListsTest;
import com.garleto.daka0401.activity.MainActivity;
import com.garleto.daka0401.activity.SearchTest;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.NetUtils;

import org.junit.Test;

import java.util.List;

import start.Driver;

/** Job 26: the favourites tab and screen. */
public class FavoriteFragmentTest extends AppTest {

    /** One call through the app's ApiAsyncTask, waited for. */
    public static void api(String url, String... kv) {
        // kv holds key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1]);
        // A one-element array lets the callback lambda set the flag; only a 200 reply ends the
        // wait, so a call that never answers 200 keeps it polling.
        boolean[] done = {false};
        new ApiAsyncTask().execute(url, values, (code, msg, data) -> done[0] = code == 200);
        Driver.idleUntil(() -> done[0]);
    }

    @Test
    public void favoritesPageOnceEach() {
        signIn("13900000262");
        StringBuilder ids = new StringBuilder("620114587321");
        // Twelve ids, 21 to 32, joined with commas, so the list has a second page.
        for (int i = 22; i <= 32; i++) ids.append(",6201145873").append(i);
        api(NetUtils.API_FAVORITE, "favorite", "1", "tb_id", ids.toString());
        FavoriteActivity screen = start(FavoriteActivity.class);
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        ListsTest.secondPageOnce(rv, "index/favoritelist");
    }

    @Test
    public void selectAllAndRemove() {
        signIn("13900000261");
        // is_pdds lists one flag per id, in the same order as tb_id.
        api(NetUtils.API_FAVORITE, "favorite", "1", "tb_id", "620114587325,362718495021", "is_pdds", "0,1");
        FavoriteActivity screen = start(FavoriteActivity.class);
        Driver.idleUntil(() -> SearchTest.shown(screen).contains("补水保湿面膜20片装"));

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_xuanpin_btn).performClick();
        Driver.idleUntil(() -> main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FavoriteFragment));
        // The tab is found by type among the FragmentManager's fragments, then its view is used
        // for every lookup below.
        View tab = main.getFragmentManager().getFragments().stream().filter(f -> f instanceof FavoriteFragment).findFirst().get().getView();
        TextView title = tab.findViewById(R.id.titleTv), all = tab.findViewById(R.id.selectall_btn);
        // The counter starts at 0 selected of 2 favourites.
        Driver.idleUntil(() -> title.getText().toString().equals("收藏夹(0/2)"));
        all.performClick();
        assertEquals("收藏夹(2/2)", title.getText().toString());
        assertEquals("取消", all.getText().toString());
        // A second click cancels select all and hides the remove button again.
        all.performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.remove_btn).getVisibility());
        RecyclerView rows = tab.findViewById(R.id.recyclerView);
        rows.getChildAt(0).findViewById(R.id.item_select).performClick();
        // Selecting one row gives 1 of 2; removing it leaves 0 of 1 and only the other item's
        // title.
        assertEquals("收藏夹(1/2)", title.getText().toString());
        tab.findViewById(R.id.remove_btn).performClick();
        Driver.idleUntil(() -> title.getText().toString().equals("收藏夹(0/1)"));
        assertEquals(List.of("补水保湿面膜20片装"), Driver.texts(rows.getChildAt(0).findViewById(R.id.title)));
    }
}
