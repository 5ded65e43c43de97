/*
 * Exercises the actions on DetailNewActivity: favouriting, buying, the coupon box and the seller
 * box. It reuses open(), data(), started() and api() from DetailScreensTest. When an action needs
 * a signed-in user, the screen starts Reg2Activity for a result; signInFor() checks that request,
 * signs in and delivers a cancelled result, and the screen then carries on. Buying opens
 * WebActivity on the backend's buy page, or starts an intent for a shop app once a matching
 * package is installed in Robolectric's package manager.
 */
package com.garleto.daka0401.activity;

import static com.garleto.daka0401.activity.DetailScreensTest.api;
import static com.garleto.daka0401.activity.DetailScreensTest.data;
import static com.garleto.daka0401.activity.DetailScreensTest.open;
import static com.garleto.daka0401.activity.DetailScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import start.Driver;

/** Jobs 15 and 16: favourite, the sign-in a detail action asks for, ordering (the Vipshop hand-over too) and the shop link. */
public class GoodsActionsTest extends AppTest {

    /** Checks that the screen asked for sign-in with that request code, signs in and returns to it. */
    private void signInFor(Activity a, int requestCode, String mobile) {
        // Takes the screen's latest request for a result. Checking its code ties the sign-in to
        // the action that asked for it.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Reg2Activity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(requestCode, asked.requestCode);
        signIn(mobile);
        // The result is RESULT_CANCELED with no data, so resuming cannot depend on anything
        // carried in the result.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Drains the intents started meanwhile, so the caller's next started() sees only what
        // follows.
        while (Driver.nextStarted() != null) {
        }
    }

    @Test
    public void favouriteAsksForSignInThenResumes() {
        agree();
        DetailNewActivity a = open(DetailNewActivity.class, data("620114587324", 0), "加厚珊瑚绒毯子四季通用");
        a.favorite2Btn.performClick();
        // The favourite action asks with request code 27805, while the buy path below asks with
        // 27800.
        signInFor(a, 27805, "13900610012");
        Driver.idleUntil(() -> "已收藏".contentEquals(a.favorite2Btn.getText()));
        assertTrue(api("index/favoritelist").contains("620114587324"));
        a.favorite2Btn.performClick();
        Driver.idleUntil(() -> "收藏".contentEquals(a.favorite2Btn.getText()));
        assertFalse(api("index/favoritelist").contains("620114587324"));
    }

    @Test
    public void codeLoginNeededLeadsToSignInAndBack() {
        agree();
        // A stale token in the user preferences means the buy press leads to a sign-in request
        // instead of an order.
        MyApp.context().getSharedPreferences("user", 0).edit().putString("accesstoken", "stale").commit();
        DetailNewActivity a = open(DetailNewActivity.class, new Intent().putExtra("tb_id", "12345678902").putExtra("isPdd", 4), "双开门风冷冰箱");
        a.buyBtn.performClick();
        Driver.idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        signInFor(a, 27800, "13900610013");
        // The visit shows up under the newly signed-in user once the screen has resumed.
        Driver.idleUntil(() -> api("index/visitlist").contains("12345678902"));
        a.buyBtn.performClick();
        assertTrue(started().getStringExtra("url").contains("/page/buy?tb_id=12345678902&u="));
    }

    @Test
    public void orderHandsOverToTheShopAppOrItsPageAndTheShopOpens() {
        signIn("13800000000");
        DetailNewActivity tb = open(DetailNewActivity.class, data("620114587321", 0), "每日坚果混合装750g零食大礼包");
        tb.buyBtn.performClick();
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/buy?tb_id=620114587321&u=10000"));
        // Once the package is installed, the coupon box starts that app directly instead of a web
        // page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(new PackageInfo() {{
            packageName = "com.taobao.taobao";
        }});
        tb.quans_box.getChildAt(0).performClick();
        Intent app = started();
        assertEquals("com.taobao.taobao", app.getPackage());
        assertTrue(app.getDataString().startsWith("taobao://127.0.0.1:"));
        tb.seller_box.performClick();
        Intent shop = started();
        assertEquals("坚果小铺", shop.getStringExtra("title"));
        assertTrue(shop.getStringExtra("url").endsWith("/page/shop?shop_id=s101"));

        DetailNewActivity pdd = open(DetailNewActivity.class, data("362718495021", 1), "水果玉米新鲜5斤装");
        pdd.buyBtn.performClick();
        web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/buy?tb_id=362718495021&u=10000"));

        // Vipshop goods go through the union SDK: nothing opens until an app handles vipshop:// links.
        DetailNewActivity wph = open(DetailNewActivity.class, data("6919825874612", 3), "羊毛混纺针织开衫");
        wph.buyBtn.performClick();
        // The SDK call shows only in the log under this tag; with no app handling the vipshop
        // scheme, nothing is started.
        Driver.idleUntil(() -> !ShadowLog.getLogsForTag("UnionSdk.jumpCustomCpsUrl").isEmpty());
        assertNull(Driver.nextStarted());
        ComponentName vipshop = new ComponentName("com.achievo.vipshop", "com.achievo.vipshop.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("vipshop");
        // Registering an activity with a VIEW filter for the vipshop scheme lets the second press
        // resolve to the goods detail link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(vipshop);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(vipshop, links);
        wph.buyBtn.performClick();
        assertEquals("vipshop://goodsDetail?goodsId=6919825874612", started().getDataString());
    }
}
