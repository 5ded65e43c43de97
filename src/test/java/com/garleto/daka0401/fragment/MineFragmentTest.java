/*
 * Checks where each entry of the mine tab leads for a signed-out user, a level-one user and DEMO
 * raised to level two, using MineTab to sign in and tap. opens names a failing view by its
 * resource entry name.
 */
package com.garleto.daka0401.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.SupervipActivity;

import org.junit.Test;

import start.Driver;

/** Job 36: the mine tab's profile and panels, and the entries it opens behind their gates. */
public class MineFragmentTest extends MineTab {
    /**
     * Each id is tapped in turn and its started Intent read at once, so the ids must not share one
     * Intent.
     */
    private void opens(String screen, int... ids) {
        for (int id : ids) {
            assertEquals(main.getResources().getResourceEntryName(id), ".activity." + screen, tap(id).getComponent().getShortClassName());
        }
    }

    @Test
    public void signedOutEntriesAskForSignIn() {
        mine(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.unloginView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.overview).getVisibility());
        // Signed out, every entry that needs an account opens Reg2Activity instead.
        opens("Reg2Activity", R.id.loginBtn, R.id.setting, R.id.orders_box, R.id.fans_box, R.id.invite_box, R.id.quan_btn, R.id.visit_btn);
        opens("ServiceActivity", R.id.service_btn);
        opens("WebActivity", R.id.faq_btn);
        // Tapped again because opens already read the first Intent; this one is checked for its
        // url extra.
        main.findViewById(R.id.faq_btn).performClick();
        assertTrue(Driver.nextStarted().getStringExtra("url").endsWith("/page/faq"));
        // the VIP banner opens without sign-in; buying asks for it
        SupervipActivity vip = open(R.id.bannerView, SupervipActivity.class);
        vip.findViewById(R.id.one).performClick();
        assertEquals(".activity.Reg2Activity", Driver.nextStarted().getComponent().getShortClassName());
    }

    @Test
    public void levelOneGetsTheVipOffer() {
        mine("13700090001");
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginView).getVisibility());
        assertTrue(text(main, R.id.nickTv).startsWith("用户"));
        assertEquals("¥ 26.6", text(main, R.id.balanceTv));
        assertEquals("本月预估", text(main, R.id.panel_1_text));
        assertTrue(text(main, R.id.panel_1_value).startsWith("¥"));
        // At level one the fans view, the first earnings box, orders and the banner all lead to
        // the VIP offer.
        opens("SupervipActivity", R.id.my_fans_view, R.id.earningsBox_0, R.id.orders_box, R.id.bannerView);
        opens("FansActivity", R.id.fans_box);
        opens("InviteActivity", R.id.invite_box);
        opens("DuihuanActivity", R.id.quan_btn);
        opens("VisitActivity", R.id.visit_btn);
        opens("SettingActivity", R.id.setting);
        opens("WithdrawalActivity", R.id.mine_withdraw);
    }

    @Test
    public void levelTwoOpensEarningsAndOrders() {
        // Raised to level two before mine signs in and shows the tab.
        backend.paidVip(DEMO);
        mine(DEMO);
        assertEquals("演示用户", text(main, R.id.nickTv));
        // At level two these same entries open earnings and orders instead of the offer.
        opens("EarningsActivity", R.id.my_fans_view, R.id.earningsBox_1, R.id.earningsBox_2);
        opens("OrdersActivity", R.id.orders_box);
    }
}
