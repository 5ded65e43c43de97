/*
 * Exercises OrdersActivity, opened from the mine screen as a paid VIP user, and OrderFindActivity.
 * reload is the shared wait: after a tap it waits until orders.page leaves 1, settles the looper,
 * and returns the row texts. The tests rely on the backend's fixture of six DEMO orders split
 * across the status tabs. Steps run in order because each reload, filter or hide changes the list
 * that later steps read.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import java.util.List;

import start.Driver;

/** Job 39: the order tabs, the filter, opening an order's goods, hiding it; claiming an order. */
public class OrdersActivityTest extends MineTab {
    /**
     * Set by the test before reload or filter runs; both helpers read these fields.
     */
    private OrdersActivity orders;
    private RecyclerView rows;

    /** Taps a view that reloads the list; the rows' texts once page 1 is in. */
    private List<String> reload(Runnable tap) {
        tap.run();
        // page moving off 1 is what this test treats as page 1 having arrived.
        Driver.idleUntil(() -> orders.page != 1);
        Driver.settle();
        return Driver.texts(rows);
    }

    /** Filters by the dialog's owner choice; the rows found and the first row's label. */
    private String filter(int owner) {
        orders.findViewById(R.id.filter_btn).performClick();
        Dialog dialog = Driver.dialog();
        ((Spinner) dialog.findViewById(R.id.orders_filter_owner)).setSelection(owner);
        String first = reload(() -> dialog.findViewById(R.id.orders_filter_confirm).performClick()).get(0);
        // Joins the row count and the first row's text, e.g. one row led by "徒弟" gives "1徒弟".
        return orders.list.length() + first;
    }

    @Test
    public void tabsFilterGoodsAndHide() {
        backend.paidVip(DEMO);
        mine(DEMO);
        orders = open(R.id.orders_box, OrdersActivity.class);
        rows = orders.findViewById(R.id.recyclerView);
        // Same wait as in reload, here for the list the screen loads when it opens.
        Driver.idleUntil(() -> orders.page != 1);
        assertEquals(6, orders.list.length());
        // Each entry is a tab button, the order count it should give, and the text every one of
        // its rows starts with. For example, the pay tab gives 2 orders and exactly 2 rows
        // starting with "已付款".
        Object[][] tabs = {{R.id.pay_btn, 2, "已付款"}, {R.id.confirm_btn, 2, "已发奖励"}, {R.id.invalid_btn, 1, "失效订单"}, {R.id.will_btn, 1, "奖励预估"}};
        for (Object[] tab : tabs) {
            List<String> texts = reload(() -> orders.findViewById((Integer) tab[0]).performClick());
            assertEquals(tab[1], orders.list.length());
            assertEquals(texts.toString(), (long) (int) tab[1], texts.stream().filter(t -> t.startsWith((String) tab[2])).count());
        }
        // owner codes: 1 the fans' orders (徒弟), 2 their fans' (徒孙)
        reload(() -> orders.findViewById(R.id.all_btn).performClick());
        // Spinner positions 2 and 3 pick owner codes 1 and 2. Position 0 clears the filter: all
        // six orders return and the filter button is no longer selected.
        assertEquals("1徒弟", filter(2));
        assertEquals("1徒孙", filter(3));
        assertTrue(orders.findViewById(R.id.filter_btn).isSelected());
        assertEquals("6徒孙", filter(0));
        assertFalse(orders.findViewById(R.id.filter_btn).isSelected());

        // Read before the rows change, because the hide step below removes this order.
        String tbId = orders.list.optJSONObject(0).optString("tb_id"), no = orders.list.optJSONObject(0).optString("order_no");
        rows.getChildAt(0).performClick();
        Driver.dialog().findViewById(R.id.dialog_custom2_positive).performClick();
        // A one-slot array lets the lambda hand the captured intent back, since a lambda cannot
        // assign a local.
        Intent[] goods = new Intent[1];
        Driver.idleUntil(() -> (goods[0] = Driver.nextStarted()) != null);
        assertTrue(goods[0].toString(), String.valueOf(goods[0].getExtras()).contains(tbId));

        rows.getChildAt(0).performClick();
        // The row dialog's negative button leads to a confirm dialog, whose negative button hides
        // the order: the list drops from 6 to 5.
        Driver.dialog().findViewById(R.id.dialog_custom2_negative).performClick();
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        Driver.idleUntil(() -> orders.list.length() == 5);
        Driver.settle();
        assertFalse(Driver.texts(rows).contains("订单号 " + no));
        // the next page is asked for once, not again while it is coming
        assertEquals(1, stopAtBottomTwice(rows, "user/orderlist"));
        // a tab tapped while another tab's orders are coming shows its own orders only
        orders.findViewById(R.id.pay_btn).performClick();
        // The pay tab's reply may still be in flight. Only the invalid tab's single order (status
        // -1) may end up listed.
        List<String> texts = reload(() -> orders.findViewById(R.id.invalid_btn).performClick());
        assertEquals(texts.toString(), 1, orders.list.length());
        assertEquals(-1, orders.list.optJSONObject(0).optInt("order_status"));
    }

    private static OrderFindActivity find(String number) {
        // A new screen for each number, so one claim's state cannot affect the next.
        OrderFindActivity find = start(OrderFindActivity.class);
        ((EditText) find.findViewById(R.id.orderEt)).setText(number);
        find.findViewById(R.id.confirm).performClick();
        return find;
    }

    @Test
    public void orderFindClaimsByNumber() {
        signIn("13700090002");
        // nothing starts OrderFindActivity: it works when started
        find("880000001");
        Driver.settle();
        assertEquals("请输入正确的订单号", toast());
        Driver.idleUntil(find("880000000001")::isFinishing);
        assertEquals("订单找回成功", toast());
        // Claiming the same number again keeps the screen open and reports it as already listed.
        OrderFindActivity again = find("880000000001");
        Driver.idleUntil(() -> "该订单已在您的订单列表中".equals(toast()));
        assertFalse(again.isFinishing());
    }
}
