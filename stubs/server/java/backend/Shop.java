// Part of the stand-in for the app's server: the goods and settings from data/ (goods.json,
// config.json) and the answers built from them: config, home, goods lists, share links,
// subjects, clipboard words and the server's own web pages.
package backend;

import backend.Backend.Fail;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.refuse;

class Shop {
    /** An API path's first part and the platform (is_pdd) whose goods it serves. */
    static final Map<String, Integer> GROUPS = Map.of("index", 0, "pdd", 1, "jd", 2, "wph", 3, "sn", 4, "dy", 7);
    static final int PAGE = 10;
    final JSONObject cfg;
    final List<JSONObject> goods = new ArrayList<>();
    final List<String> classifies = new ArrayList<>();

    Shop() {
        try {
            cfg = new JSONObject(new String(read("config.json"), StandardCharsets.UTF_8));
            JSONArray a = new JSONObject(new String(read("goods.json"), StandardCharsets.UTF_8)).getJSONArray("goods");
            for (int i = 0; i < a.length(); i++) goods.add(a.getJSONObject(i));
            a = cfg.getJSONArray("classifies");
            for (int i = 0; i < a.length(); i++) classifies.add(a.getString(i));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A data file from the class path (data/ is a test resource dir), else from stubs/server/data. */
    static byte[] read(String name) {
        if (name.contains("..")) return null;
        try (InputStream in = Shop.class.getResourceAsStream("/" + name)) {
            if (in != null) return in.readAllBytes();
        } catch (IOException ignored) {
        }
        try (InputStream in = new FileInputStream("stubs/server/data/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static String yuan(long fen) {
        return fen / 100 + (fen % 100 == 0 ? "" : String.format(".%02d", Math.abs(fen % 100)));
    }

    static int end(JSONObject g) {
        return g.optInt("price") - g.optInt("coupon_value");
    }

    JSONObject find(String id, int platform) {
        for (JSONObject g : goods) if (g.optString("tb_id").equals(id) && g.optInt("is_pdd") == platform) return g;
        throw new Fail("商品不存在或已下架");
    }

    JSONObject config(int level) throws JSONException {
        JSONObject c = new JSONObject(cfg.getJSONObject("config").toString()), u = cfg.getJSONObject("update");
        JSONArray names = new JSONArray(), ids = new JSONArray();
        for (int i = 0; i < classifies.size(); i++) {
            names.put(o("classify", classifies.get(i)));
            ids.put(o("classify", classifies.get(i), "opt_id", i + 1));
        }
        return c.put("classifies", names).put("pdd_classifies", ids).put("jd_classifies", ids).put("update",
                o("version", u.get("version"), "level", level, "link", u.get("link"), "desc", u.getJSONArray("desc").optString(level)));
    }

    JSONObject home(int sort) throws JSONException {
        JSONObject h = new JSONObject(cfg.getJSONObject("home").toString());
        JSONArray subjects = new JSONArray(), all = cfg.getJSONArray("subjects"), cls = new JSONArray();
        for (int i = 0; i < all.length(); i++) subjects.put(o("pic", all.getJSONObject(i).get("pic"), "subject", all.getJSONObject(i).get("subject")));
        for (String c : classifies) cls.put(o("classify", c));
        return h.put("subjects", subjects).put("classify", cls).put("recommend", recommends(1).get("list"))
                .put("list", list(-1, new Backend.Req(Map.of(), null), sort).get("list"));
    }

    JSONObject recommends(int page) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : goods) if (g.optInt("tlj") > 0) l.add(g);
        return o("list", page(l, page));
    }

    /** A goods list filtered by the request's values, sorted (0 as is, 1 price, 5 reward, 6 sales) and paged. */
    JSONObject list(int platform, Backend.Req r, int sort) throws JSONException {
        String rel = r.s("good_id") + r.s("goodsId") + ("相关推荐".equals(r.s("keyword")) ? r.s("tb_id") : "");
        JSONObject like = rel.isEmpty() ? null : find(rel, platform);
        Set<String> ids = r.s("itemids").isEmpty() ? null : new HashSet<>(Arrays.asList(r.s("itemids").split(",")));
        String kw = like == null ? r.s("keyword").toLowerCase() : "";
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject g : goods) {
            if (platform >= 0 && g.optInt("is_pdd") != platform || g == like || ids != null && !ids.contains(g.optString("tb_id"))
                    || !r.s("classify").isEmpty() && !r.s("classify").equals(g.optString("classify"))
                    || r.i("opt_id") > 0 && r.i("opt_id") != classifies.indexOf(g.optString("classify")) + 1
                    || !r.s("activity").isEmpty() && !r.s("activity").equals(g.optString("activity"))
                    || !r.s("shop_id").isEmpty() && !r.s("shop_id").equals(g.optString("shop_id"))
                    || r.i("has_coupon") == 1 && g.optInt("coupon_value") == 0
                    || !g.optString("title").toLowerCase().contains(kw)) continue;
            l.add(g);
        }
        if (like != null) l.sort(Comparator.comparing(g -> !g.optString("classify").equals(like.optString("classify"))));
        if (sort == 1 && platform == 3) l.sort(Comparator.comparingDouble(g -> end(g) / (double) g.optInt("price")));
        else if (sort == 1 && platform == 4 || sort == 5) l.sort(Comparator.comparingInt(g -> -g.optInt("expect")));
        else if (sort == 1) l.sort(Comparator.comparingInt(Shop::end));
        else if (sort == 6) l.sort(Comparator.comparingInt(g -> -g.optInt("volume")));
        JSONObject res = o("list", page(l, r.i("page")));
        if (r.s("activity").isEmpty()) return res;
        Set<String> seen = new HashSet<>();
        JSONArray cs = new JSONArray();
        for (JSONObject g : l) if (seen.add(g.optString("classify"))) cs.put(g.optString("classify"));
        return res.put("classifies", cs).put("help", "@/page/help");
    }

    JSONArray page(List<JSONObject> l, int page) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE; i < l.size() && a.length() < PAGE; i++) a.put(card(l.get(i)));
        return a;
    }

    /** search/search: the channel by its name (onlinesellers), the sort by its label (sorts). */
    JSONObject search(Backend.Req r) throws JSONException {
        refuse(r.s("keyword").isEmpty(), "请输入搜索关键词");
        int platform = r.s("onlineseller").isEmpty() ? -1 : -2, sort = 0;
        JSONArray sellers = cfg.getJSONObject("config").getJSONArray("onlinesellers"), sorts = cfg.getJSONArray("sorts");
        for (int i = 0; i < sellers.length(); i++) {
            if (sellers.getJSONObject(i).getString("n").equals(r.s("onlineseller"))) platform = sellers.getJSONObject(i).getInt("is_pdd");
        }
        refuse(platform == -2, "暂不支持该平台");
        for (int i = 0; i < sorts.length(); i++) if (sorts.getString(i).equals(r.s("sort"))) sort = new int[]{0, 1, 6, 5}[i];
        return list(platform, r, sort).put("sorts", sorts);
    }

    /** A goods as the lists show it (card) and as the detail screens show it (info). */
    JSONObject card(JSONObject g) throws JSONException {
        JSONObject c = new JSONObject(g.toString());
        int cv = g.optInt("coupon_value"), p = g.optInt("is_pdd");
        return c.put("endprice", end(g)).put("picture", "@/img/" + c.remove("pic") + ".png").put("is_tmall", g.optInt("is_tmall"))
                .put("tlj", g.optInt("tlj")).put("coupon_value", cv).put("opt_id", classifies.indexOf(g.optString("classify")) + 1)
                .put("coupon_desc", cv == 0 ? "" : p == 3 ? end(g) * 10 / g.optInt("price") + "折券" : "满" + yuan(g.optInt("price")) + "减" + yuan(cv))
                .put("shop_type", g.optInt("is_tmall") == 1 ? "天猫" : p == 2 || p == 4 ? "自营" : "");
    }

    JSONObject info(JSONObject g) throws JSONException {
        JSONObject c = card(g);
        String id = g.getString("tb_id");
        JSONArray coupons = new JSONArray();
        if (g.optInt("coupon_value") > 0) {
            coupons.put(o("desc", c.get("coupon_desc"), "time", "有效期至" + LocalDate.now().plusDays(7), "go", "立即领取", "coupon_id", "c" + id));
        }
        String other = "@/img/goods" + (Math.floorMod(id.hashCode(), 4) + 1) + ".png";
        return c.put("small_images", new JSONArray().put(c.get("picture")).put(other)).put("coupon_list", coupons).put("ori_title", g.get("title"))
                .put("guide_article", "推荐理由：" + g.get("title") + "，券后仅需¥" + yuan(end(g))).put("desc_txt", g.get("seller") + "出品，品质保证")
                .put("search_id", g.optInt("is_pdd") == 1 ? "s" + id : "").put("yj_r_desc", "奖励规则").put("yj_r_desc_url", "@/page/explain");
    }

    /** The authorisation dialog's fields: tb opens the link as Taobao authorisation, pdd as a page too. */
    static JSONObject oauth(String kind, int uid, String title) throws JSONException {
        String link = "@/auth/" + kind + "/" + uid;
        boolean tb = kind.equals("tb");
        return o("oauth_Title", title, "oauth_Message", "完成授权后下单才能获得奖励", "oauth_Button", "去授权", "oauth", link,
                "oauth_h5", link, "oauth_Button2", tb ? "" : "去授权", "oauth2_h5", tb ? "" : link);
    }

    /** index/share, the platforms' share and tljshare: the text and links to share or buy with, for this user (tljshare asks no authorisation). */
    JSONObject share(JSONObject g, Accounts.User u, boolean tlj) throws JSONException {
        int p = g.optInt("is_pdd");
        refuse(tlj && g.optInt("tlj") == 0, "该商品暂无特价补贴");
        if (p == 0 && u.tbStatus == 0 && !tlj) return oauth("tb", u.uid, "淘宝授权");
        if (p == 1 && u.pddStatus == 0) return oauth("pdd", u.uid, "拼多多授权");
        String id = g.getString("tb_id"), q = "tb_id=" + id + "&u=" + u.uid;
        String tkl = "￥" + Integer.toString(Math.abs((id + u.uid).hashCode()), 36).toUpperCase() + "￥";
        String[] app = {"", "pinduoduo://com.xunmeng.pinduoduo/goods.html?goods_id=", "@/page/buy?tb_id=",
                "vipshop://goodsDetail?goodsId=", "suning://product?id=", "", "", "snssdk1128://ec_goods_detail?id="};
        return o("shibboleth_info", tkl + " " + g.get("title"), "share_link", "@/page/item?" + q, "invite_url", "@/page/invite?code=" + u.invitecode,
                "url", "@/page/buy?" + q, "wx_url", "@/page/buy?" + q, "app_url", app[p].isEmpty() ? "" : app[p] + id, "expect", g.optInt("expect"),
                "list", new JSONArray().put(card(g).get("picture")), "share_content", g.get("title") + "\n【原价】¥" + yuan(g.optInt("price"))
                        + "\n【券后】¥" + yuan(end(g)) + "\n复制" + tkl + "打开APP领券购买");
    }

    JSONObject subject(String name, Backend.Req r) throws JSONException {
        JSONArray all = cfg.getJSONArray("subjects");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (!s.getString("subject").equals(name)) continue;
            String kind = s.optString("oauth");
            if (kind.isEmpty()) return o("link", s.get("link"), "open", "");
            Accounts.User u = r.user();
            if ((kind.equals("tb") ? u.tbStatus : u.pddStatus) == 0) return oauth(kind, u.uid, name);
            return o("link", "tbk://error/msg=您已完成" + name, "open", "");
        }
        throw new Fail("活动已结束");
    }

    JSONObject shoplink(String shopId) throws JSONException {
        for (JSONObject g : goods) if (g.getString("shop_id").equals(shopId)) return o("link", "@/page/shop?shop_id=" + shopId, "seller", g.get("seller"));
        throw new Fail("店铺不存在");
    }

    /** A web page of this server as [title, text], or null. */
    String[] page(String name) {
        JSONArray t = cfg.optJSONObject("pages").optJSONArray(name);
        return t == null ? null : new String[]{t.optString(0), t.optString(1)};
    }

    /** A goods description page (index/sh/activity?id=, jddetail?sku=, ...) as [title, text], or null for goods it doesn't hold. */
    String[] description(String kind, Map<String, String> p) {
        Integer platform = Map.of("activity", 0, "jddetail", 2, "wphdetail", 3, "sndetail", 4, "dydetail", 7).get(kind);
        if (platform == null) return null;
        try {
            JSONObject g = find(p.get(kind.equals("activity") ? "id" : "sku"), platform);
            return new String[]{g.optString("title"), "<img src=\"/img/" + g.optString("pic") + ".png\" width=\"100%\">"};
        } catch (Fail f) {
            return null;
        }
    }
}
