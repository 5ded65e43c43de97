/*
 * Opens the goods detail screens with intents built here, and checks what they show and start
 * against the goods the backend serves. open() builds and sets up a screen, then waits until a
 * given text appears in its window. data() packs the JSON data extra, and started() waits for the
 * next started intent. api() and read() fetch the backend's raw answer for the signed-in user.
 * scrollForMore() drives a list to its end and records which rows the adapter announced, so paging
 * can be checked by position and count.
 */
package com.garleto.daka0401.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.AppTest;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.NetUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import start.Driver;

/** Jobs 10–14: the goods detail screens against the stand-in's goods. */
public class DetailScreensTest extends AppTest {

    static <T extends Activity> T open(Class<T> type, Intent intent, String shows) {
        // setClass changes the caller's intent in place so that it targets the screen type before
        // the activity is built.
        T a = Robolectric.buildActivity(type, intent.setClass(MyApp.context(), type)).setup().get();
        Driver.idleUntil(() -> Driver.texts(a.getWindow().getDecorView()).contains(shows));
        return a;
    }

    static Intent data(String tbId, int isPdd) {
        // Builds the JSON by string concatenation, with tbId quoted and isPdd left as a number:
        // data("1", 2) gives {"tb_id":"1","is_pdd":2}.
        return new Intent().putExtra("data", "{\"tb_id\":\"" + tbId + "\",\"is_pdd\":" + isPdd + "}");
    }

    static Intent started() {
        // The one-element array lets the lambda keep the intent it polled, because a captured
        // local must be effectively final. Each nextStarted() takes an intent off the queue, so
        // the intent that ended the wait is the one returned.
        Intent[] i = new Intent[1];
        Driver.idleUntil(() -> (i[0] = Driver.nextStarted()) != null);
        return i[0];
    }

    /** The stand-in's answer to the signed-in user. */
    static String api(String path) {
        // The access token comes from NetUtils, so the answer is for whichever user signIn() made
        // current last.
        return read(Driver.backend().url() + path + "?accesstoken=" + NetUtils.accesstoken());
    }

    static String read(String url) {
        // try-with-resources closes the stream. An IO failure is rethrown unchecked, so it fails
        // the test without a throws clause.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Scrolls to the end until the list holds size rows; gives the rows the adapter was told were inserted. */
    static int[] scrollForMore(RecyclerView view, JSONArray list, int size) {
        // Holds the start and count of the last insert notification only; an earlier insert is
        // overwritten.
        int[] inserted = new int[2];
        view.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });
        view.smoothScrollToPosition(view.getAdapter().getItemCount() - 1);
        Driver.idleUntil(() -> {
            // Each poll moves the main looper clock by 50 ms so that the smooth scroll and the
            // reply can progress. The wait ends once the backing JSON list has grown to size.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.length() == size;
        });
        return inserted;
    }

    @Test
    public void detailNewShowsEveryPlatformWithRelatedGoodsAndRecordsVisits() {
        signIn("13900610010");
        // Each row holds a tb_id, an is_pdd, the title the header must show and the count the
        // related list must reach. For example, the nuts reach 10 related goods and the last two
        // rows reach none.
        Object[][] goods = {{"620114587321", 0, "每日坚果混合装750g零食大礼包", 10}, {"362718495021", 1, "水果玉米新鲜5斤装", 3},
                {"100012043978", 2, "智能电热水壶1.7L", 3}, {"6919825874612", 3, "羊毛混纺针织开衫", 2}, {"12345678901", 4, "变频空调1.5匹冷暖", 0},
                {"3609876543210", 7, "麻辣小龙虾尾250g", 0}};
        for (Object[] g : goods) {
            DetailNewActivity a = Robolectric.buildActivity(DetailNewActivity.class, data((String) g[0], (int) g[1]).setClass(MyApp.context(), DetailNewActivity.class)).setup().get();
            // Waits on the header view's texts rather than on the whole window.
            Driver.idleUntil(() -> Driver.texts(a.headerView).contains(g[2]));
            Driver.settle();
            // The title is the assertion message, so a failure names the goods whose related count
            // was wrong.
            assertEquals(g[2].toString(), g[3], a.list.length());
            assertEquals(2, a.indicators.getChildCount());
            // Opening the screen leaves a visit that the backend then lists for the signed-in
            // user.
            assertTrue(api("index/visitlist").contains((String) g[0]));
            if ((int) g[1] == 0) {
                assertTrue(Driver.texts(a.headerView).containsAll(java.util.List.of("¥49.9", "满59.90减10", "该商品佣金比例为7.214%（预估为3.60元）")));
                // Adapter positions run one ahead of list indexes: the new eleventh entry is
                // inserted at position 11, and the row at position 10 carries list index 9.
                assertArrayEquals(new int[]{11, 1}, scrollForMore(a.recyclerView, a.list, 11));
                a.recyclerView.findViewHolderForAdapterPosition(10).itemView.performClick();
                assertEquals(a.list.optJSONObject(9).toString(), started().getStringExtra("data"));
            }
        }
        // A bare tb_id extra with no goods behind it ends in a toast instead of a header.
        Robolectric.buildActivity(DetailNewActivity.class, new Intent(MyApp.context(), DetailNewActivity.class).putExtra("tb_id", "999")).setup();
        Driver.idleUntil(() -> "商品不存在或已下架".equals(toast()));
    }

    @Test
    public void detailTbCopiesTheTaoCodeOnceAuthorised() throws Exception {
        signIn("13900610011");
        DetailTbActivity t = open(DetailTbActivity.class, data("620114587322", 0), "纯棉短袖T恤女夏季宽松上衣");
        Driver.idleUntil(() -> t.list.length() == 10);
        assertArrayEquals(new int[]{11, 1}, scrollForMore(t.recyclerView, t.list, 11));
        t.cptkl2Btn.performClick();
        Driver.idleUntil(() -> Driver.dialog() != null);
        assertTrue(Driver.texts(Driver.dialog().getWindow().getDecorView()).contains("淘宝授权"));
        Driver.dialog().findViewById(R.id.dialog_custom_negative).performClick();
        // Fetching the started authorisation url completes the authorisation, so the second press
        // copies the code instead of asking again.
        new URL(started().getStringExtra("url")).openStream().close();
        t.cptkl2Btn.performClick();
        Driver.idleUntil(() -> "淘口令已复制".equals(toast()));
        String clip = ((ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The clip is a code wrapped in ￥ signs, then a space and the title. \w+ accepts any run
        // of letters, digits or underscores as the code.
        assertTrue(clip, clip.matches("￥\\w+￥ 纯棉短袖T恤女夏季宽松上衣"));
    }

    @Test
    public void detailPddFromItsLinkShowsRelatedGoodsAndShares() {
        signIn("13800000000");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        DetailPddActivity p = open(DetailPddActivity.class, JumpUtils.createdIntent(MyApp.context(), "tbk://item/pdd_id=362718495022"), "家用抽纸30包整箱");
        Driver.idleUntil(() -> p.list.length() == 3);
        p.shareBtn.performClick();
        Intent share = started();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("isPdd", 0));
        assertTrue(share.getStringExtra("share_link").endsWith("/page/buy?tb_id=362718495022&u=10000"));
    }

    @Test
    public void detail2OrdersSubsidyGoodsOnly() {
        // A new user, who has not authorised Taobao: the subsidy order needs no authorisation.
        signIn("13900610012");
        // A tlj of 500 shows as ¥5.00, so the amount is counted in hundredths.
        Detail2Activity d = open(Detail2Activity.class, new Intent().putExtra("data", "{\"tb_id\":\"620114587325\",\"tlj\":500}"), "补贴：¥5.00");
        d.buyBtn.performClick();
        assertTrue(started().getStringExtra("url").contains("/page/buy?tb_id=620114587325&u="));
        // Goods opened without a tlj value only get a toast from the buy button.
        Detail2Activity plain = open(Detail2Activity.class, new Intent().putExtra("tb_id", "620114587321"), "每日坚果混合装750g零食大礼包");
        plain.buyBtn.performClick();
        Driver.idleUntil(() -> "该商品暂无特价补贴".equals(toast()));
    }

    @Test
    public void detailActivityOrdersJdGoodsInTheAppOrOnTheWeb() {
        signIn("13800000000");
        DetailActivity d = open(DetailActivity.class, new Intent().putExtra("tb_id", "100012043978").putExtra("isPdd", 2), "评论数 32000");
        // The description page is asked of the stand-in, which answers with this goods' own page.
        String description = shadowOf(d.contentWebView).getLastLoadedUrl();
        // The description URL is the backend base with its api/ segment replaced by the jddetail
        // page for this sku.
        assertEquals(Driver.backend().url().replace("api/", "index/sh/jddetail?sku=100012043978"), description);
        assertTrue(read(description).contains("智能电热水壶1.7L"));
        d.buyBtn.performClick();
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").contains("/page/buy?tb_id=100012043978"));
        // Installing a package under this name turns the second press from a WebActivity page into
        // an intent aimed at that app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.jingdong.app.mall";
        }});
        d.buyBtn.performClick();
        Intent app = started();
        assertEquals("com.jingdong.app.mall", app.getPackage());
        assertTrue(app.getDataString().startsWith("openapp.jdmobile://virtual?params="));
    }
}
