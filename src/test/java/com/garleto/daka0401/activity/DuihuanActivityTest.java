/*
 * Signs in as a fresh user through MineTab, redeems a code on DuihuanActivity, then checks the
 * balance on the mine tab after switching away and back. A second attempt with the same code in
 * upper case is refused and the screen stays open. Codes therefore match regardless of case and
 * can be used only once.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import start.Driver;

/** Job 41: redeeming a code once; the mine tab shows the new balance from user/info. */
public class DuihuanActivityTest extends MineTab {
    @Test
    public void redeemsACodeOnce() {
        mine("13700090004");
        DuihuanActivity redeem = open(R.id.quan_btn, DuihuanActivity.class);
        // An empty code is turned away with a toast.
        redeem.findViewById(R.id.confirm).performClick();
        Driver.settle();
        assertEquals("请输入兑换码", toast());
        ((EditText) redeem.findViewById(R.id.nickEt)).setText("daka2026");
        redeem.findViewById(R.id.confirm).performClick();
        Driver.idleUntil(redeem::isFinishing);
        assertEquals("兑换成功，余额增加¥5", toast());
        // Leaving the mine tab and coming back is what makes it show the new balance.
        main.findViewById(R.id.tab_home_btn).performClick();
        Driver.settle();
        main.findViewById(R.id.tab_mine_btn).performClick();
        Driver.idleUntil(() -> text(main, R.id.balanceTv).equals("¥ 31.6"));

        DuihuanActivity again = open(R.id.quan_btn, DuihuanActivity.class);
        ((EditText) again.findViewById(R.id.nickEt)).setText("DAKA2026");
        again.findViewById(R.id.confirm).performClick();
        Driver.idleUntil(() -> "该兑换码已被使用".equals(toast()));
        assertFalse(again.isFinishing());
    }
}
