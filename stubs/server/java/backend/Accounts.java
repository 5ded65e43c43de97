// Part of the stand-in for the app's server: the users and what is kept per user (token, profile,
// SMS codes, favourites, visits, orders, income, withdrawals, fans, VIP orders), and the user/*
// calls that read and change it. The demo user 13800000000 (level 1, like every user) exists from the start.
package backend;

import backend.Backend.Fail;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static backend.Backend.refuse;
import static backend.Shop.o;
import static backend.Shop.yuan;

class Accounts {
    static class User {
        int uid, level = 1, balance, tbStatus, pddStatus, jdPlus = 2, recomStatus = 1, needCode;
        String mobile = "", nickname, avatar = "@/img/avatar.png", token = "", invitecode, alipay = "", realname = "",
                idNumber = "", bankNo = "", bankName = "", bankId = "", openid = "";
        User parent;
        final Map<String, Long> favs = new LinkedHashMap<>(), visits = new LinkedHashMap<>();
        final List<JSONObject> incomes = new ArrayList<>(), withdrawals = new ArrayList<>(), fans = new ArrayList<>();
    }

    final Map<String, String> codes = new HashMap<>();
    private final Shop shop;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** Orders as the app lists them, plus "uid" (who earns it, 0 while unclaimed), "owner" (0 own, 1 fan, 2 fan's fan), "hidden". */
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, Integer> redeem = new HashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private final Random rnd = new Random();
    private int nextUid = 10000;
    private long nextOrder = 260000000001L;

    Accounts(Shop shop) {
        this.shop = shop;
        try {
            JSONObject c = shop.cfg.getJSONObject("codes");
            for (String k : (Iterable<String>) c::keys) redeem.put(k, c.getInt(k));
            JSONArray lost = shop.cfg.getJSONArray("lost_orders");
            for (int i = 0; i < lost.length(); i++) {
                JSONObject l = lost.getJSONObject(i);
                for (JSONObject g : shop.goods) if (g.get("tb_id").equals(l.get("tb_id"))) order(null, g, 0, 2, l.getInt("days"), -1).put("order_no", l.get("order_no")).put("id", l.get("order_no"));
            }
            User demo = create("13800000000", "演示用户");
            demo.tbStatus = demo.pddStatus = 1;
            demo.alipay = "demo@example.com";
            demo.realname = "张演示";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private User find(Predicate<User> f) {
        for (User u : users.values()) if (f.test(u)) return u;
        return null;
    }

    User byToken(String token) {
        return find(u -> !u.token.isEmpty() && u.token.equals(token));
    }

    private User byMobile(String mobile) {
        return find(u -> u.mobile.equals(mobile));
    }

    private User byInvite(String code) {
        return find(u -> u.invitecode.equalsIgnoreCase(code));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static long month(int monthsAgo) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(monthsAgo).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /** A new user with a modest balance, a few orders, income records and fans. */
    private User create(String mobile, String nickname) throws JSONException {
        User u = new User();
        u.uid = nextUid++;
        u.mobile = mobile;
        u.nickname = nickname.isEmpty() ? "用户" + u.uid : nickname;
        u.invitecode = "D" + u.uid;
        users.put(u.uid, u);
        JSONObject[] g = new JSONObject[8];
        for (JSONObject x : shop.goods) if (g[x.getInt("is_pdd")] == null) g[x.getInt("is_pdd")] = x;
        income(u, 1, "新人奖励", 500, now() - 2 * 86400);
        order(u, g[0], 0, 2, 35, 20);
        order(u, g[3], 0, 2, 6, 2);
        order(u, g[1], 0, 1, 0, -1);
        order(u, g[2], 0, -1, 1, -1);
        order(u, g[7], 1, 2, 1, -1);
        order(u, g[4], 2, 1, 0, -1);
        String[] fans = {"小美", "阿强", "老李"};
        for (int i = 0; i < 3; i++) fan(u, fans[i], "139000" + (u.uid % 1000 * 10 + 10000 + i), i < 2 ? 1 : 2);
        return u;
    }

    /** An order of status 1 paid, 2 received or -1 invalid; settledAgo >= 0 settles it and pays u the reward. */
    private JSONObject order(User u, JSONObject g, int owner, int status, int daysAgo, int settledAgo) throws JSONException {
        String no = String.valueOf(nextOrder++), uid = u == null ? "" : String.valueOf(u.uid);
        int expect = g.getInt("expect") / (owner + 1);
        long settled = settledAgo < 0 ? 0 : now() - settledAgo * 86400L;
        JSONObject o = o("id", no, "order_no", no, "tb_id", g.get("tb_id"), "title", g.get("title"), "is_pdd", g.get("is_pdd"),
                "is_tmall", g.optInt("is_tmall"), "pic", "@/img/" + g.get("pic") + ".png", "parent", owner == 1 ? uid : "",
                "grandpa", owner == 2 ? uid : "", "tag", status == 1 ? "已付款" : status == 2 ? "已收货" : "已失效", "settlement_at", settled,
                "order_created_at", now() - daysAgo * 86400L - 3600, "payment_amount", String.valueOf(Shop.end(g)), "order_status", status,
                "settlement_status", settledAgo < 0 ? 0 : 1, "expect", String.valueOf(expect), "uid", u == null ? 0 : u.uid, "owner", owner);
        if (settledAgo >= 0) income(u, 1, "订单结算：" + g.get("title"), expect, settled);
        orders.add(o);
        return o;
    }

    private void income(User u, int type, String note, int amount, long at) throws JSONException {
        u.balance += type == 1 ? amount : -amount;
        u.incomes.add(o("note", note, "created_at", at, "type", type, "amount", String.valueOf(amount)));
        u.incomes.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
    }

    private void fan(User u, String nick, String mobile, int sons) throws JSONException {
        if (u == null) return;
        String shown = mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : "";
        u.fans.add(0, o("ori_nickname", nick, "picture", "@/img/avatar.png", "reg_at", now(), "show_mobile", shown, "sons", sons));
    }

    private List<JSONObject> ordersOf(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders) if (o.optInt("uid") == u.uid) l.add(0, o);
        return l;
    }

    /** Sum of the rewards (or the count) of u's valid orders created from .. to. */
    private int estimate(User u, long from, long to, boolean count) {
        int s = 0;
        for (JSONObject o : ordersOf(u)) {
            long t = o.optLong("order_created_at");
            if (o.optInt("order_status") != -1 && t >= from && t < to) s += count ? 1 : o.optInt("expect");
        }
        return s;
    }

    private JSONObject panel(User u) throws JSONException {
        return o("panel_0_text", "今日预估", "panel_0_value", "¥" + yuan(estimate(u, day(0), Long.MAX_VALUE, false)),
                "panel_1_text", "本月预估", "panel_1_value", "¥" + yuan(estimate(u, month(0), Long.MAX_VALUE, false)),
                "panel_2_text", "上月预估", "panel_2_value", "¥" + yuan(estimate(u, month(1), month(0), false)));
    }

    private static int total(User u) {
        int t = 0;
        for (JSONObject i : u.incomes) if (i.optInt("type") == 1) t += i.optInt("amount");
        return t;
    }

    /** The profile as NetUtils.storeUserInfo reads it. */
    private JSONObject info(User u) throws JSONException {
        int sons = 0;
        for (JSONObject f : u.fans) if (f.optInt("sons") == 1) sons++;
        String invite = "@/page/invite?code=" + u.invitecode;
        return o("uid", String.valueOf(u.uid), "nickname", u.nickname, "mobile", u.mobile, "id_number", u.idNumber, "tb_status", u.tbStatus,
                "pdd_status", u.pddStatus, "pdd_auth_h5url", "@/auth/pdd/" + u.uid, "tb_auth_url", "@/auth/tb/" + u.uid,
                "need_code", u.needCode, "wx_bind", u.openid.isEmpty() ? "0" : "1", "jd_plus", u.jdPlus,
                "recom_status", u.recomStatus, "balance", u.balance, "total", total(u), "sons_num", sons, "level", u.level,
                "is_paid_vip", u.level == 2 ? 1 : 0, "bank_no", u.bankNo, "bank_name", u.bankName, "bank_id", u.bankId, "alipay", u.alipay,
                "realname", u.realname, "enable_alipay", 1, "enable_bank", 1, "avatar", u.avatar, "accesstoken", u.token,
                "current_month_estimate", estimate(u, month(0), Long.MAX_VALUE, false), "last_month_estimate", estimate(u, month(1), month(0), false),
                "today_estimate", estimate(u, day(0), Long.MAX_VALUE, false), "invitecode", u.invitecode, "invite_url", invite,
                "invite_title", u.nickname + "邀请你一起省钱", "invite_desc", "领券购物更省钱", "invite_pics", shop.cfg.getJSONArray("invite_pics"),
                "code_invite_url", invite, "code_invite_title", "我的邀请码 " + u.invitecode, "code_invite_desc", "注册时填写邀请码",
                "code_invite_pics", shop.cfg.getJSONArray("code_invite_pics"), "panel", panel(u));
    }

    /** need_code is fixed at sign-in: 1 when a payout account was bound then. */
    private JSONObject signIn(User u) throws JSONException {
        u.needCode = u.alipay.isEmpty() && u.bankNo.isEmpty() ? 0 : 1;
        u.token = UUID.randomUUID().toString().replace("-", "");
        return info(u);
    }

    private static String mobile(Backend.Req r) {
        refuse(!r.s("mobile").matches("1\\d{10}"), "请输入正确的手机号码");
        return r.s("mobile");
    }

    private void useCode(String mobile, String code) {
        refuse(code.isEmpty() || !code.equals(codes.get(mobile)), code.isEmpty() ? "请输入验证码" : "验证码错误");
        codes.remove(mobile);
    }

    /** Changing the withdrawal account needs an SMS code when user/info reported need_code 1. */
    private void recheck(User u, Backend.Req r) {
        if (u.needCode == 1) useCode(u.mobile, r.s("code"));
    }

    private static void pwd(Backend.Req r) {
        refuse(r.s("pwd").length() < 6 || r.s("pwd").length() > 32, "密码长度为6-32位");
    }

    /** The user/* calls. */
    Object user(String op, Backend.Req r) throws JSONException {
        String m = r.s("mobile");
        User u = r.user;
        switch (op) {
            case "sendauthcode": {
                User known = byMobile(mobile(r));
                String why = r.s("reason");
                refuse(why.equals("0") && known != null, "该手机号已注册");
                refuse(why.equals("1") && known == null, "该手机号未注册");
                refuse(why.equals("2") && !m.equals(r.user().mobile), "请使用绑定的手机号");
                refuse(why.equals("3") && known != null && known != u, "该手机号已被其他账号绑定");
                StringBuilder code = new StringBuilder();
                for (int n = 4 + rnd.nextInt(3); n > 0; n--) code.append(rnd.nextInt(10));
                codes.put(m, code.toString());
                System.out.println("[backend] SMS code for " + m + ": " + code);
                return o("message", "验证码已发送至" + m.substring(0, 3) + "****" + m.substring(7));
            }
            case "login":
                useCode(mobile(r), r.s("code"));
                return signIn(byMobile(m) != null ? byMobile(m) : create(m, ""));
            case "register": {
                refuse(byMobile(mobile(r)) != null, "该手机号已注册");
                User parent = byInvite(r.s("invite"));
                refuse(parent == null && !r.s("invite").isEmpty(), "邀请码不存在");
                pwd(r);
                useCode(m, r.s("code"));
                u = create(m, "");
                join(u, parent);
                return signIn(u);
            }
            case "resetpwd":
                u = byMobile(mobile(r));
                refuse(u == null, "该手机号未注册");
                pwd(r);
                useCode(m, r.s("code"));
                return u.token.isEmpty() ? signIn(u) : info(u);
            case "wxlogin2": {
                String openid = r.s("openid");
                refuse(openid.isEmpty(), "微信授权失败，请重试");
                User w = find(x -> x.openid.equals(openid));
                if (r.i("type") == 2) {
                    u = r.user();
                    refuse(w != null && w != u, "该微信已绑定其他账号");
                    u.openid = openid;
                    return info(u);
                }
                if (w == null) {
                    w = create("", r.s("name"));
                    w.openid = openid;
                    if (r.s("avatar").startsWith("http")) w.avatar = r.s("avatar");
                }
                return signIn(w).put("need_bindmobile", w.mobile.isEmpty() ? 1 : 0);
            }
        }
        u = r.user();
        switch (op) {
            case "info": return info(u);
            case "bindmobile":
                refuse(byMobile(mobile(r)) != null && byMobile(m) != u, "该手机号已被其他账号绑定");
                useCode(m, r.s("code"));
                u.mobile = m;
                return info(u).put("message", "绑定成功");
            case "bindalipay":
                refuse(r.s("alipay").isEmpty() || r.s("realname").length() < 2, "请填写支付宝账号和真实姓名");
                recheck(u, r);
                u.alipay = r.s("alipay");
                u.realname = r.s("realname");
                if (!r.s("id_number").isEmpty()) u.idNumber = r.s("id_number");
                return o("alipay", u.alipay, "realname", u.realname, "id_number", u.idNumber);
            case "bindbankno":
                refuse(!r.s("bank_no").matches("\\d{12,19}"), "银行卡号不正确");
                refuse(r.s("bank_name").length() < 2 || r.s("bank_id").length() < 15, "请填写姓名和身份证号码");
                recheck(u, r);
                u.bankNo = r.s("bank_no");
                u.bankName = r.s("bank_name");
                u.bankId = r.s("bank_id");
                return o("bank_no", u.bankNo, "bank_name", u.bankName, "bank_id", u.bankId);
            case "modifynick":
                refuse(r.s("nickname").isEmpty() || r.s("nickname").length() > 20, "昵称长度为1-20个字");
                u.nickname = r.s("nickname");
                return o("nickname", u.nickname);
            case "modifyjdplus":
                u.jdPlus = onOff(r.i("jd_plus"));
                return o("jd_plus", u.jdPlus);
            case "modifyrecomstatus":
                u.recomStatus = onOff(r.i("recom_status"));
                return o("recom_status", u.recomStatus);
            case "updateavatar": {
                byte[] img;
                try {
                    img = Base64.getUrlDecoder().decode(r.s("unsign_base64"));
                } catch (IllegalArgumentException e) {
                    img = new byte[0];
                }
                refuse(img.length == 0 || !r.s("unsign_ext").matches("[a-z]{3,4}"), "图片上传失败");
                String name = u.uid + "-" + (avatars.size() + 1) + "." + r.s("unsign_ext");
                avatars.put(name, img);
                return o("avatar", u.avatar = "@/img/u/" + name);
            }
            case "delaccount": {
                int uid = u.uid;
                users.remove(uid);
                orders.removeIf(x -> x.optInt("uid") == uid);
                return o();
            }
            case "profit":
                return panel(u).put("balance", u.balance).put("total", total(u))
                        .put("today_payment_nums", String.valueOf(estimate(u, day(0), Long.MAX_VALUE, true)))
                        .put("today_estimate", String.valueOf(estimate(u, day(0), Long.MAX_VALUE, false)))
                        .put("yesterday_payment_nums", String.valueOf(estimate(u, day(1), day(0), true)))
                        .put("yesterday_estimate", String.valueOf(estimate(u, day(1), day(0), false)));
            case "orderlist": {
                int type = r.i("type");
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject x : ordersOf(u)) {
                    int st = x.optInt("order_status"), paid = x.optInt("settlement_status");
                    if (x.optBoolean("hidden") || type == 1 && st != 1 || type == 2 && paid != 1 || type == -1 && st != -1
                            || type == -2 && (st != 2 || paid == 1) || !any(r.s("is_pdd"), x.optString("is_pdd"))
                            || !any(r.s("owner"), x.optString("owner"))
                            || !x.optString("order_no").contains(r.s("input")) && !x.optString("title").contains(r.s("input"))) continue;
                    l.add(x);
                }
                return o("list", page(l, r.i("page")));
            }
            case "hideorder":
                for (JSONObject x : ordersOf(u)) {
                    if (x.optString("id").equals(r.s("id"))) return o("id", x.put("hidden", true).get("id"));
                }
                throw new Fail("订单不存在");
            case "orderfind":
                for (JSONObject x : orders) {
                    if (!x.optString("order_no").equals(r.s("order"))) continue;
                    refuse(x.optInt("uid") == u.uid, "该订单已在您的订单列表中");
                    refuse(x.optInt("uid") != 0, "该订单已被其他用户找回");
                    x.put("uid", u.uid);
                    return o("order_no", x.get("order_no"));
                }
                throw new Fail("未找到该订单，请确认订单号或稍后再试");
            case "settlementlist": return settlements(u, r.i("page"));
            case "incomelist": return o("list", page(u.incomes, r.i("page")));
            case "tixianlist": return o("list", page(u.withdrawals, r.i("page")));
            case "fanslist": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject f : u.fans) if (f.optInt("sons") == (r.s("sons").isEmpty() ? 1 : r.i("sons"))) l.add(f);
                return o("list", page(l, r.i("page")));
            }
            case "withdraw": return withdraw(u, r);
            case "duihuan": {
                Integer amount = redeem.get(r.s("code").toUpperCase());
                refuse(amount == null || amount < 0, amount == null ? "兑换码无效" : "该兑换码已被使用");
                redeem.put(r.s("code").toUpperCase(), -amount);
                income(u, 1, "兑换码奖励", amount, now());
                return o("msg", "兑换成功，余额增加¥" + yuan(amount));
            }
            case "alipayurl": {
                JSONArray plans = shop.cfg.getJSONArray("vip");
                for (int i = 0; i < plans.length(); i++) {
                    JSONArray p = plans.getJSONArray(i);
                    if (!p.getString(0).equals(r.s("tag"))) continue;
                    String no = "VIP" + u.uid + "T" + System.currentTimeMillis();
                    return o("order_info", "app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=" + no + "&subject=" + p.get(1)
                            + "&total_amount=" + yuan(p.getInt(2)));
                }
                throw new Fail("请选择会员套餐");
            }
        }
        throw new Fail(404, "接口不存在");
    }

    /** A filter value: empty or "-1" matches anything. */
    private static boolean any(String want, String have) {
        return want.isEmpty() || want.equals("-1") || want.equals(have);
    }

    private static int onOff(int v) {
        refuse(v != 1 && v != 2, "参数错误");
        return v;
    }

    private void join(User u, User parent) throws JSONException {
        if (parent == null) return;
        u.parent = parent;
        fan(parent, u.nickname, u.mobile, 1);
        fan(parent.parent, u.nickname, u.mobile, 2);
    }

    /** Settled orders grouped by month of settlement, newest first, a page of orders at a time. */
    private JSONObject settlements(User u, int page) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : ordersOf(u)) if (x.optInt("settlement_status") == 1) l.add(x);
        l.sort((a, b) -> Long.compare(b.optLong("settlement_at"), a.optLong("settlement_at")));
        JSONArray groups = new JSONArray(), rows = page(l, page);
        JSONObject g = o("title", "");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject x = rows.getJSONObject(i);
            String title = new SimpleDateFormat("yyyy年MM月").format(new Date(x.getLong("settlement_at") * 1000));
            if (!g.getString("title").equals(title)) groups.put(g = o("title", title, "total", "0", "list", new JSONArray()));
            g.getJSONArray("list").put(x);
            g.put("total", String.valueOf(g.getInt("total") + x.getInt("expect")));
        }
        return o("data", groups);
    }

    private JSONObject withdraw(User u, Backend.Req r) throws JSONException {
        int fen, min = shop.cfg.getJSONObject("config").getInt("withdraw_min");
        try {
            fen = new BigDecimal(r.s("amount")).movePointRight(2).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Fail("请输入正确的提现金额");
        }
        refuse(fen < min * 100, "最低提现金额为" + min + "元");
        refuse(fen > u.balance, "余额不足");
        boolean bank = r.i("is_bank") == 1;
        refuse(bank ? u.bankNo.isEmpty() : u.alipay.isEmpty(), bank ? "请先绑定银行卡" : "请先绑定支付宝");
        String to = bank ? "提现到银行卡" : "提现到支付宝";
        income(u, 2, to, fen, now());
        u.withdrawals.add(0, o("title", to + "（审核中）", "time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "amount", "¥" + yuan(fen)));
        return o("balance", u.balance, "msg2", "提现申请已提交，预计1-3个工作日到账");
    }

    private static JSONArray page(List<JSONObject> l, int page) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * Shop.PAGE; i < l.size() && a.length() < Shop.PAGE; i++) a.put(new JSONObject(l.get(i).toString()));
        return a;
    }

    /** goodsinfo/detail: the goods as this user sees it; a signed-in view records a visit. */
    JSONObject detail(JSONObject g, User u) throws JSONException {
        String id = g.getString("tb_id");
        boolean vip = u != null && u.level == 2;
        if (u != null) {
            u.visits.remove(id);
            u.visits.put(id, now());
        }
        JSONObject info = shop.info(g);
        JSONArray similar = new JSONArray();
        for (JSONObject x : shop.goods) if (x != g && x.get("is_pdd").equals(g.get("is_pdd"))) similar.put(x.get("tb_id"));
        return o("info", info, "small_images", info.get("small_images"), "isfavorite", u != null && u.favs.containsKey(id) ? 1 : 0,
                "similarList", similar, "paid_vip_title", vip ? "超级会员专享奖励" : "开通超级会员 多赚¥" + yuan(g.getInt("expect")), "paid_vip_title_color", "#D81B60",
                "paid_vip_tips", vip ? "" : "去开通", "paid_vip_link", vip ? "" : "@/page/supervip");
    }

    /** index/favorite: adds (1) or removes (-1) one or several comma-joined goods. */
    JSONObject favorite(Backend.Req r) throws JSONException {
        User u = r.user();
        String[] ids = r.s("tb_id").split(","), kinds = (r.s("is_pdds") + r.s("is_pdd")).split(",");
        int add = r.i("favorite");
        refuse(add != 1 && add != -1, "参数错误");
        for (int i = 0; i < ids.length; i++) {
            String id = shop.find(ids[i], i < kinds.length && !kinds[i].isEmpty() ? Integer.parseInt(kinds[i].trim()) : 0).getString("tb_id");
            if (add == 1) u.favs.put(id, now());
            else u.favs.remove(id);
        }
        return o("favorite", add == 1 ? 1 : 0);
    }

    /** Favourites or visits, newest first, as goods cards (visits with lastvisit); page echoed. */
    JSONObject goodsList(Map<String, Long> ids, int page, boolean visits) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            for (JSONObject g : shop.goods) if (g.get("tb_id").equals(e.getKey())) l.add(0, shop.card(g).put("lastvisit", visits ? e.getValue() : null));
        }
        return o("list", page(l, page), "page", Math.max(page, 1));
    }

    /** GET /auth/{tb|pdd}/{uid}: the authorisation page the app opens; it marks the user authorised. */
    String[] authorise(String path) {
        String[] p = path.split("/");
        User u = p.length == 2 && p[1].matches("\\d{1,9}") ? users.get(Integer.parseInt(p[1])) : null;
        if (u == null || !p[0].matches("tb|pdd")) return null;
        if (p[0].equals("tb")) u.tbStatus = 1;
        else u.pddStatus = 1;
        return new String[]{"授权成功", "已完成" + (p[0].equals("tb") ? "淘宝" : "拼多多") + "授权，请返回APP"};
    }

    /** A purchase the stand-in can't take (Alipay answers unpaid here): a test's own call makes the user a paid VIP. */
    void paidVip(String mobile) {
        byMobile(mobile).level = 2;
    }

    byte[] avatar(String name) {
        return avatars.get(name);
    }
}
