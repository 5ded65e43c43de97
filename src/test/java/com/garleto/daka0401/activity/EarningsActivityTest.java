/*
 * Marks the demo user as a paid VIP on the backend and opens the earnings screen from the mine
 * tab. It checks the amounts shown and the screens that the buttons start. It then follows into
 * the income list and starts the settlement list directly, checking their rows and that stopping
 * at the end twice fetches the next page once. Request counts come from backend.requests, which
 * records the path and parameters of each call in order.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import java.util.List;

import start.Driver;

/** Jobs 37 and 38: the earnings screen from user/profit, the income and settlement records. */
public class EarningsActivityTest extends MineTab {
    @Test
    public void earningsIncomeAndSettlements() {
        backend.paidVip(DEMO);
        mine(DEMO);
        EarningsActivity e = open(R.id.my_fans_view, EarningsActivity.class);
        Driver.idleUntil(() -> !text(e, R.id.panel_2_text).isEmpty());
        assertEquals("¥ 26.6", text(e, R.id.balanceTv));
        assertEquals("累计收益：¥ 26.6", text(e, R.id.totalTv));
        assertEquals("上月预估", text(e, R.id.panel_2_text));
        assertTrue(text(e, R.id.yesterday_estimate_lab).startsWith("¥ "));
        assertEquals("收益每月25日结算上月已收货的订单", text(e, R.id.notice_tv));
        e.findViewById(R.id.earnings_detail).performClick();
        // The earnings detail and the will-income box start the same kind of screen, with type 2
        // and -2.
        assertEquals(2, Driver.nextStarted().getIntExtra("type", 0));
        e.findViewById(R.id.will_income_box).performClick();
        assertEquals(-2, Driver.nextStarted().getIntExtra("type", 0));
        e.findViewById(R.id.mine_withdraw).performClick();
        assertEquals(WithdrawalActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());

        e.findViewById(R.id.income_detail).performClick();
        IncomeActivity income = Driver.follow(IncomeActivity.class);
        RecyclerView rows = income.findViewById(R.id.recyclerView);
        Driver.idleUntil(() -> rows.getChildCount() > 0);
        List<String> texts = Driver.texts(rows);
        assertTrue(texts.toString(), texts.containsAll(List.of("新人奖励", "+ ¥ 5.00", "订单结算：每日坚果混合装750g零食大礼包", "+ ¥ 3.60")));
        // the next page is asked for once, not again while it is coming
        assertEquals(1, stopAtBottomTwice(rows, "user/incomelist"));

        // nothing starts SettlementActivity: it works when started
        ExpandableListView groups = start(SettlementActivity.class).findViewById(R.id.listView);
        Driver.idleUntil(() -> groups.getChildCount() > 0);
        texts = Driver.texts(groups);
        assertTrue(texts.toString(), texts.get(0).matches("\\d{4}年\\d{2}月") && texts.contains("羊毛混纺针织开衫") && texts.contains("订单金额¥49.90"));
        // two flings that stop at the last row before the next page comes ask for it once
        int before = backend.requests.size();
        for (int i = 0; i < 2; i++) {
            // Each pair moves one pixel and then stops, giving two stops at the last row before
            // the next page arrives.
            groups.smoothScrollBy(1, 0);
            groups.smoothScrollBy(0, 0);
        }
        Driver.settle();
        // Counts only the settlementlist calls among the new requests; exactly one shows that the
        // second stop did not ask again.
        assertEquals(1, backend.requests.subList(before, backend.requests.size()).stream().filter(c -> c.getKey().equals("user/settlementlist")).count());
    }
}
