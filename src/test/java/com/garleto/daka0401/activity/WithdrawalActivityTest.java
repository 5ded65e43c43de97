/*
 * Walks the withdrawal screen opened from the mine tab: the balance, an empty amount, the bank
 * card chosen first with none bound, binding an account, an over-balance amount, a withdrawal that
 * lowers the balance, then the withdrawal record and its paging. submit() types an amount, clicks
 * and waits until the submit button is enabled before reading the toast, so each call returns the
 * answer to its own amount.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import start.Driver;

/** Job 40: withdrawal to the bank card or Alipay within the balance; its record (job 38). */
public class WithdrawalActivityTest extends MineTab {
    /**
     * Set in the test before submit is used, since submit reads the amount field and button from
     * it.
     */
    private WithdrawalActivity w;

    /** Submits an amount; the toast once the server has answered. */
    private String submit(String amount) {
        ((EditText) w.findViewById(R.id.amountEt)).setText(amount);
        w.findViewById(R.id.submit).performClick();
        // Polls until submit is enabled; the toast read after that is the answer to this amount.
        Driver.idleUntil(w.findViewById(R.id.submit)::isEnabled);
        return toast();
    }

    @Test
    public void withdrawsWithinTheBalance() {
        mine("13700090003");
        main.findViewById(R.id.mine_withdraw).performClick();
        ActivityController<WithdrawalActivity> screen = Robolectric.buildActivity(WithdrawalActivity.class, Driver.nextStarted()).setup();
        w = screen.get();
        assertEquals("¥26.60", text(w, R.id.balanceEt));
        assertEquals("最低提现金额为1元", text(w, R.id.withdraw_min_tv));
        // an empty amount is refused before any request
        assertEquals("请填写提现金额", submit(""));
        Driver.settle();
        // After settling the same toast is still shown, so no later request replaced it.
        assertEquals("请填写提现金额", toast());
        // the bank card is chosen first, and none is bound
        assertEquals("请先绑定银行卡", submit("5"));
        assertEquals("¥26.60", text(w, R.id.balanceEt));

        w.findViewById(R.id.modifyBtn).performClick();
        BindAlipayActivity bind = Driver.follow(BindAlipayActivity.class);
        ((EditText) bind.findViewById(R.id.alipayEt)).setText("u3@example.com");
        ((EditText) bind.findViewById(R.id.realEt)).setText("王三");
        bind.findViewById(R.id.agreement_tv).performClick();
        bind.findViewById(R.id.bindBtn).performClick();
        Driver.idleUntil(bind::isFinishing);
        // Pausing and resuming makes the screen read the bound account again.
        screen.pause().resume();
        assertEquals("u3@example.com", text(w, R.id.alipayEt));
        w.findViewById(R.id.alipayRadio).performClick();
        // The balance is 26.60, so 26.61 is over by 0.01 and refused with the balance unchanged.
        assertEquals("余额不足", submit("26.61"));
        assertEquals("¥26.60", text(w, R.id.balanceEt));
        assertEquals("提现申请已提交，预计1-3个工作日到账", submit("6.6"));
        // 6.6 is accepted: 26.60 - 6.60 leaves 20.00 shown.
        assertEquals("¥20.00", text(w, R.id.balanceEt));

        w.findViewById(R.id.history).performClick();
        RecyclerView rows = Driver.follow(TixianJiluActivity.class).findViewById(R.id.recyclerView);
        Driver.idleUntil(() -> rows.getChildCount() > 0);
        // Texts 0 and 2 of the first row are the method with its status and the amount.
        assertEquals(List.of("提现到支付宝（审核中）", "¥6.60"), List.of(Driver.texts(rows).get(0), Driver.texts(rows).get(2)));
        // the next page is asked for once, not again while it is coming
        assertEquals(1, stopAtBottomTwice(rows, "user/tixianlist"));
    }
}
