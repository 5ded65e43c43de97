/*
 * Builds a user's browsing history by calling the goods-info API directly, then checks
 * VisitActivity's list, its paging and clearing it. Each call through FavoriteFragmentTest.api
 * asks for one item's info as the signed-in user, so the number of calls sets the length of the
 * list.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garleto.daka0401.activity.SearchTest.shown;
import static com.garleto.daka0401.fragment.FavoriteFragmentTest.api;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.NetUtils;

import org.junit.Test;

import start.Driver;

/** Job 27: the browsing history, and clearing it. */
public class VisitActivityTest extends AppTest {

    @Test
    public void laterPagesOnceEach() {
        signIn("13900000272");
        // Twelve items, ids ending 21 to 32, are asked for so the list has a second page for
        // ListsTest.secondPageOnce to request.
        for (int i = 21; i <= 32; i++) api(NetUtils.API_GOODS_INFO, "tb_id", "6201145873" + i);
        VisitActivity v = start(VisitActivity.class);
        RecyclerView rv = v.findViewById(R.id.recyclerView);
        ListsTest.secondPageOnce(rv, "index/visitlist");
    }

    @Test
    public void visitsAndClearing() {
        signIn("13900000271");
        api(NetUtils.API_GOODS_INFO, "tb_id", "620114587322");
        api(NetUtils.API_GOODS_INFO, "tb_id", "620114587327");
        VisitActivity v = start(VisitActivity.class);
        Driver.idleUntil(() -> shown(v).startsWith("高腰阔腿牛仔裤女显瘦"));
        // Two items asked for give exactly two rows.
        assertEquals(2, ((RecyclerView) v.findViewById(R.id.recyclerView)).getChildCount());
        assertTrue(shown(v).contains("上次浏览："));
        v.findViewById(R.id.clearall_btn).performClick();
        Driver.idleUntil(() -> v.findViewById(R.id.blankView).getVisibility() == View.VISIBLE);
        // A fresh screen also shows the blank view, so clearing removed the history on the server
        // and not only in the adapter.
        VisitActivity again = start(VisitActivity.class);
        Driver.idleUntil(() -> again.findViewById(R.id.blankView).getVisibility() == View.VISIBLE);
    }
}
