/*
 * Sends every deep link through JumpUtils.jump from a UaActivity and checks the screen it starts
 * and its extras. ROUTES pairs each url with a class name and name, value extras; GATED holds
 * route, screen pairs, so its loops step by two. The gated links are tried twice: signed out,
 * where they open Reg2Activity, then after signIn, where they open their own screens.
 */
package com.garleto.daka0401.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.activity.UaActivity;

import org.junit.Test;

import start.Driver;

/** Job 9: the deep links open their screens with their extras. */
public class JumpUtilsTest extends AppTest {

    /** url, the screen it opens, then extras as name, value pairs. */
    private static final String[][] ROUTES = {
            {"tbk://login", "Reg2Activity"},
            {"tbk://service", "ServiceActivity"},
            {"tbk://shareku/info=abc", "SharekuActivity", "info", "abc"},
            {"tbk://item/tb_id=600123", "DetailTbActivity", "tb_id", "600123"},
            {"tbk://item/tb_id=12345", "DetailNewActivity", "tb_id", "12345"},
            {"tbk://item/pdd_id=77", "DetailPddActivity", "tb_id", "77"},
            {"tbk://item/jd_id=71", "DetailNewActivity", "isPdd", "2", "tb_id", "71"},
            {"tbk://item/wph_id=72", "DetailNewActivity", "isPdd", "3", "tb_id", "72"},
            {"tbk://item/sn_id=73", "DetailNewActivity", "isPdd", "4", "tb_id", "73"},
            {"tbk://item/dy_id=74", "DetailNewActivity", "isPdd", "7", "tb_id", "74"},
            {"tbk://item/info={}", "DetailNewActivity", "data", "{}"},
            {"tbk://list/keyword=鞋", "TbSearchListActivity", "keyword", "鞋", "isPdd", "0"},
            {"tbk://plist/keyword=玉米", "TbSearchListActivity", "keyword", "玉米", "isPdd", "1"},
            {"tbk://jlist/keyword=键盘", "TbSearchListActivity", "keyword", "键盘", "isPdd", "2"},
            {"tbk://list/classify=3", "ListActivity", "classify", "3"},
            {"tbk://list/activity=jiu&show_classify=1&show_sort=0", "ListActivity", "activity", "jiu", "show_classify", "1", "show_sort", "0"},
            {"https://pages.example/x", "WebActivity", "url", "https://pages.example/x"},
            {"tbk://pdd", "PddActivity"},
    };
    /** Routes that ask to sign in first. */
    private static final String[] GATED = {"shouyi", "EarningsActivity", "yaoqing", "InviteActivity", "bindbank", "BindBanknoActivity",
            "bindalipay", "BindAlipayActivity", "txhistory", "TixianJiluActivity"};

    private static void check(Activity from, String[] route) {
        JumpUtils.jump(from, route[0]);
        Intent[] last = {null};
        // Waits because some routes start their screen only after a server reply; the one-element
        // array lets the lambda hand the Intent out.
        Driver.idleUntil(() -> (last[0] = Driver.nextStarted()) != null);
        Intent started = last[0];
        assertEquals(route[0], "com.garleto.daka0401.activity." + route[1], started.getComponent().getClassName());
        for (int i = 2; i < route.length; i += 2) {
            // Pairs start at index 2; String.valueOf lets an int extra such as isPdd 2 match its
            // text, and a missing extra compares as "null".
            assertEquals(route[0], route[i + 1], String.valueOf(started.getExtras().get(route[i])));
        }
    }

    @Test
    public void everyRouteOpensItsScreen() {
        agree();
        Activity from = start(UaActivity.class);
        for (String[] route : ROUTES) {
            check(from, route);
        }
        for (int i = 0; i < GATED.length; i += 2) {
            check(from, new String[]{"tbk://" + GATED[i], "Reg2Activity"});
        }
        // The error route shows its msg as a toast and starts no checked screen.
        JumpUtils.jump(from, "tbk://error/msg=请稍后再试");
        assertEquals("请稍后再试", toast());
        // A subject asks the server for its link.
        check(from, new String[]{"tbk://subject=限时秒杀", "ListActivity", "activity", "miaosha", "show_sort", "0"});

        // Signed in, the gated routes open their screens.
        signIn("13800000091");
        for (int i = 0; i < GATED.length; i += 2) {
            // Signed in, each pair's second element is the expected screen.
            check(from, new String[]{"tbk://" + GATED[i], GATED[i + 1]});
        }
        JumpUtils.jump(from, "tbk://op_notice");
        // op_notice starts a system settings action rather than an app screen, so check, which
        // reads the component, does not fit.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Driver.nextStarted().getAction());
        check(from, new String[]{"tbk://home", "MainActivity"});
    }
}
