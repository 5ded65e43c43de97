/*
 * Checks SellerListActivity, reached from the seller row of a JD detail screen (built with
 * DetailScreensTest's open, data and started) and also started directly with the same extras. It
 * must list that seller's goods and name, and leave other sellers' goods out. After a recreate it
 * must still hold a single list fragment.
 */
package com.garleto.daka0401.activity;

import static com.garleto.daka0401.activity.DetailScreensTest.data;
import static com.garleto.daka0401.activity.DetailScreensTest.open;
import static com.garleto.daka0401.activity.DetailScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import start.Driver;

/** Job 18: a seller's goods, from the seller row of a JD detail screen. */
public class SellerListActivityTest extends AppTest {

    @Test
    public void showsTheSellersGoodsOnly() {
        agree();
        // 2 is the JD channel value, the same "isPdd" the jd tab uses.
        DetailNewActivity d = open(DetailNewActivity.class, data("100012043979", 2), "机械键盘青轴87键");
        d.seller_box.performClick();
        // The seller row starts SellerListActivity with the seller's "shop_id"; that intent is
        // then reused to build the screen.
        Intent intent = started();
        assertEquals("j302", intent.getStringExtra("shop_id"));
        SellerListActivity s = Robolectric.buildActivity(SellerListActivity.class, intent).setup().get();
        Driver.idleUntil(() -> Driver.texts(s.getWindow().getDecorView()).contains("机械键盘青轴87键"));
        List<String> texts = Driver.texts(s.getWindow().getDecorView());
        // The second text on the screen is the seller's name.
        assertEquals("外设自营", texts.get(1));
        assertFalse(texts.contains("智能电热水壶1.7L"));
    }

    @Test
    public void aRestoreKeepsOneList() {
        agree();
        // The same extras the seller row passes: shop id and channel.
        Intent intent = new Intent(MyApp.context(), SellerListActivity.class).putExtra("shop_id", "j302").putExtra("isPdd", 2);
        ActivityController<SellerListActivity> c = Robolectric.buildActivity(SellerListActivity.class, intent).setup();
        Driver.idleUntil(() -> Driver.texts(c.get().getWindow().getDecorView()).contains("机械键盘青轴87键"));
        SellerListActivity s = c.recreate().get();
        Driver.idleUntil(() -> Driver.texts(s.getWindow().getDecorView()).contains("机械键盘青轴87键"));
        // One fragment after recreate; a duplicate from the restore would make two.
        assertEquals(1, s.getFragmentManager().getFragments().size());
    }
}
