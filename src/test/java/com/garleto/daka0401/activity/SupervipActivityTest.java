/*
 * Opens the VIP screen from the mine tab with MineTab's helpers and checks two plan labels and
 * prices read from the config. It picks the middle plan and waits for the screen to close after
 * the payment call. The user's level is still 1, so the order does not count as paid, and the
 * orders row still opens the VIP screen.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import start.Driver;

/** Job 44: the VIP plans from the config, an order paid through Alipay's PayTask, which stays unpaid here. */
public class SupervipActivityTest extends MineTab {
    @Test
    public void paymentStaysUnpaid() {
        mine("13700090007");
        SupervipActivity vip = open(R.id.orders_box, SupervipActivity.class);
        assertEquals("超级会员1年 ¥99", text(vip, R.id.one));
        assertEquals("超级会员3年 ¥228", text(vip, R.id.three));
        vip.findViewById(R.id.two).performClick();
        // alipayurl's order goes to PayTask; whatever it answers, user/info is asked again and the screen closes
        Driver.idleUntil(vip::isFinishing);
        // Level 1 afterwards shows the refreshed user info did not record a purchase.
        assertEquals(1, main.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("level", 0));
        assertEquals(SupervipActivity.class.getName(), tap(R.id.orders_box).getComponent().getClassName());
    }
}
