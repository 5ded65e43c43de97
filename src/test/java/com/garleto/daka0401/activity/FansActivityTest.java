/*
 * Opens the fans list of a user who has direct fans and a fan of a fan. It checks that only the
 * direct fans appear, with masked phone numbers, and that the help button opens a rules page that
 * can be fetched. It also checks that paging asks for the next page only once.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.fragment.MineTab;

import org.junit.Test;

import java.net.URL;
import java.util.List;

import start.Driver;

/** Job 42: the user's own fans from user/fanslist, not their fans' fans, and the rules page. */
public class FansActivityTest extends MineTab {
    @Test
    public void listsDirectFans() throws Exception {
        mine("13700090005");
        FansActivity fans = open(R.id.fans_box, FansActivity.class);
        RecyclerView rows = fans.findViewById(R.id.recyclerView);
        Driver.idleUntil(() -> rows.getChildCount() > 0);
        List<String> texts = Driver.texts(rows);
        // Each fan row gives three texts, so the second fan's name is at index 3. Index 2 is the
        // first fan's number: 139, four stars, then four digits.
        assertEquals(List.of("阿强", "小美"), List.of(texts.get(0), texts.get(3)));
        assertTrue(texts.get(2), texts.get(2).matches("139\\*{4}\\d{4}"));
        assertFalse(texts.contains("老李"));

        fans.findViewById(R.id.help_btn).performClick();
        String rules = Driver.nextStarted().getStringExtra("url");
        assertTrue(rules, rules.startsWith(backend.url().replace("api/", "html/")));
        new URL(rules).openStream().close();
        // the next page is asked for once, not again while it is coming
        assertEquals(1, stopAtBottomTwice(rows, "user/fanslist"));
    }
}
