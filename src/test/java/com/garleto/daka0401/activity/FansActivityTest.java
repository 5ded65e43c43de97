package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import java.util.List;

import start.Driver;

/** Job 42: the user's own fans from user/fanslist, not their fans' fans. */
public class FansActivityTest extends MineTab {
    @Test
    public void listsDirectFans() {
        mine("13700090005");
        RecyclerView rows = open(R.id.fans_box, FansActivity.class).findViewById(R.id.recyclerView);
        Driver.idleUntil(() -> rows.getChildCount() > 0);
        List<String> texts = Driver.texts(rows);
        assertEquals(List.of("阿强", "小美"), List.of(texts.get(0), texts.get(3)));
        assertTrue(texts.get(2), texts.get(2).matches("139\\*{4}\\d{4}"));
        assertFalse(texts.contains("老李"));
    }
}
