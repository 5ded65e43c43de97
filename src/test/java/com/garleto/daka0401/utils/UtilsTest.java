/*
 * Unit tests for Utils' money text and its JSONArray paging helpers. Amounts arrive in fen (1/100
 * yuan) as int or string and are shown in yuan, while a double is formatted as it stands.
 * appendJSONArray adds a page to the array the adapter holds, in place, and clearJSONArray empties
 * that same array.
 */
package com.garleto.daka0401.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Money shown from fen, and list pages merged into the adapters' arrays. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fenBecomesYuanText() {
        // At most two decimals for prices and balances.
        assertEquals("19.9", Utils.convertMax2Point(1990));
        // 2000 fen is 20 yuan; trailing zeros go, and so does the point.
        assertEquals("20", Utils.convertMax2Point(2000));
        assertEquals("0.05", Utils.convertMax2Point("5"));
        // Empty text counts as 0.
        assertEquals("0", Utils.convertMax2Point(""));
        // Exactly two decimals for commissions and order amounts; server text may be empty or odd.
        assertEquals("0.05", Utils.convert2Point(5));
        // The sign stays: -150 fen is -1.50.
        assertEquals("-1.50", Utils.convert2Point(-150));
        assertEquals("123.45", Utils.convert2Point("12345"));
        // The text "null" gives 0.00 instead of throwing.
        assertEquals("0.00", Utils.convert2Point("null"));
        // A double is a plain value (the cache size in MB), not fen.
        assertEquals("5.00", Utils.convert2Point(5.0));
    }

    @Test
    public void commissionRateIsAPercentage() {
        // expect 123 of endprice 4567, scaled by 10000, is 2.693 %.
        assertEquals("2.693", Utils.convert3Point(123 * 10000.0 / 4567));
        // An endprice of 0 must not throw; the callers show "xx" then.
        assertEquals("NaN", Utils.convert3Point(0 * 10000.0 / 0));
        assertEquals("Infinity", Utils.convert3Point(150 * 10000.0 / 0));
    }

    @Test
    public void pagesAppendInPlaceSkippingKnownKeys() throws JSONException {
        JSONArray list = new JSONArray("[{\"tb_id\":\"1\"},{\"tb_id\":\"2\"}]");
        JSONArray page = new JSONArray("[{\"tb_id\":\"2\"},{\"tb_id\":\"3\"},{\"tb_id\":\"3\"},{\"x\":1}]");
        // Trace: "2" is already in list and skipped, the first "3" is added, the second is skipped
        // as now known, and {"x":1} has no tb_id and is kept.
        Utils.appendJSONArray(page, list, "tb_id");
        assertEquals("[{\"tb_id\":\"1\"},{\"tb_id\":\"2\"},{\"tb_id\":\"3\"},{\"x\":1}]", list.toString());

        // Without a key every item is kept; a missing page (null) changes nothing.
        JSONArray plain = new JSONArray("[1]");
        // With no key, 1 is appended although plain already holds 1.
        Utils.appendJSONArray(new JSONArray("[1,2]"), plain);
        Utils.appendJSONArray(null, plain);
        Utils.appendJSONArray(null, plain, "tb_id");
        assertEquals("[1,1,2]", plain.toString());

        // Cleared in place, since adapters hold the array.
        Utils.clearJSONArray(list);
        assertEquals(0, list.length());
    }
}
