// Stand-in for the app's server (the real one is not available): a small HTTP server on 127.0.0.1
// that answers the app's /api/ calls from state kept in memory, and serves its images and pages.
// Used by tests (start, url, stop, codeFor, paidVip, updateLevel) and by hand (main).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
    /** The update level index/config reports: 0 none, 1 optional, 2 forced. */
    public volatile int updateLevel = Integer.getInteger("backend.update.level", 0);
    /** Every /api/ call, oldest first, as its path and form values; paths in down answer 500 as a server in trouble. */
    public final List<Map.Entry<String, Map<String, String>>> requests = new CopyOnWriteArrayList<>();
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final Shop shop = new Shop();
    private final Accounts acc = new Accounts(shop);

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0: any free one). */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last sent to the mobile and not used yet, or null. */
    public synchronized String codeFor(String mobile) {
        return acc.codes.get(mobile);
    }

    /** Makes the signed-up user a paid VIP (level 2), as only a purchase would; for tests. */
    public synchronized void paidVip(String mobile) {
        acc.paidVip(mobile);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8808).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), type = "text/html; charset=utf-8";
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] page = null;
            byte[] body = null;
            if (path.startsWith("/api/")) {
                requests.add(Map.entry(path.substring(5), p));
                body = answer(path.substring(5), p).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/img/")) {
                body = path.startsWith("/img/u/") ? acc.avatar(path.substring(7)) : Shop.read(path.substring(1));
                type = URLConnection.guessContentTypeFromName(path);
            } else if (path.matches("/(page|privacy|html)/.+")) {
                page = shop.page(path.substring(path.startsWith("/page/") ? 6 : 1));
            } else if (path.startsWith("/index/sh/")) {
                page = shop.description(path.substring(10), p);
            } else if (path.startsWith("/auth/")) {
                synchronized (this) {
                    page = acc.authorise(path.substring(6));
                }
            }
            if (page != null) {
                body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h3>" + page[0]
                        + "</h3><p>" + page[1] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The envelope: code 200 with data, or another code with a message for the user. */
    synchronized JSONObject answer(String path, Map<String, String> p) {
        int code = 200;
        String msg = "success";
        Object data = new JSONObject();
        try {
            if (down.contains(path)) throw new Fail(500, "服务器繁忙，请稍后再试");
            data = route(path, new Req(p, acc.byToken(p.get("accesstoken"))));
            msg = data instanceof JSONObject ? ((JSONObject) data).optString("message", msg) : msg;
        } catch (Fail f) {
            code = f.code;
            msg = f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            msg = "服务器繁忙，请稍后再试";
        }
        try {
            return Shop.o("code", code, "msg", msg, "data", abs(data, url().replace("api/", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object route(String path, Req r) throws JSONException {
        String group = path.replaceAll("/.*", ""), op = path.substring(group.length() + (path.contains("/") ? 1 : 0));
        Integer platform = Shop.GROUPS.get(group);
        if (group.equals("user")) return acc.user(op, r);
        if (platform != null && op.matches("list2?|homelist|similarlist")) return shop.list(op.equals("homelist") ? -1 : platform, r, r.i("sort"));
        if (platform != null && op.matches("goodsinfo|detail")) return acc.detail(shop.find(r.s("tb_id"), platform), r.user);
        if (platform != null && op.matches("share|tljshare")) return shop.share(shop.find(r.s("tb_id"), platform), r.user(), op.equals("tljshare"));
        switch (path) {
            case "index/config": return shop.config(updateLevel);
            case "index/home": return shop.home(r.i("sort"));
            case "index/recommendslist": return shop.recommends(r.i("page"));
            case "index/subjectlink": return shop.subject(r.s("subject"), r);
            case "index/checkword": return new JSONObject(shop.cfg.getJSONObject("words").optString(r.s("word"), "{}"));
            case "index/shoplink": return shop.shoplink(r.s("shop_id"));
            case "search/search": return shop.search(r);
            case "index/favorite": return acc.favorite(r);
            case "index/favoritelist": return acc.goodsList(r.user().favs, r.i("page"), false);
            case "index/visitlist": return acc.goodsList(r.user().visits, r.i("page"), true);
            case "index/visitlistclear":
                r.user().visits.clear();
                return new JSONObject();
        }
        throw new Fail(404, "接口不存在");
    }

    /** Turns the data's "@/..." strings into addresses on this server. */
    private static Object abs(Object v, String base) throws JSONException {
        if (v instanceof String && ((String) v).startsWith("@/")) return base + ((String) v).substring(2);
        if (v instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                ((JSONObject) v).put(k, abs(((JSONObject) v).get(k), base));
            }
        }
        for (int i = 0; v instanceof JSONArray && i < ((JSONArray) v).length(); i++) ((JSONArray) v).put(i, abs(((JSONArray) v).get(i), base));
        return v;
    }

    /** A request's form values and the signed-in user (null without a valid accesstoken). */
    static class Req {
        final Map<String, String> p;
        final Accounts.User user;

        Req(Map<String, String> p, Accounts.User user) {
            this.p = p;
            this.user = user;
        }

        String s(String k) {
            return p.getOrDefault(k, "").trim();
        }

        int i(String k) {
            return s(k).matches("-?\\d{1,9}") ? Integer.parseInt(s(k)) : 0;
        }

        Accounts.User user() {
            if (user == null) throw new Fail(1004, "请先登录");
            return user;
        }
    }

    static void refuse(boolean refused, String msg) {
        if (refused) throw new Fail(msg);
    }

    /** A refused request: its code (1000 unless given) and the message the app shows. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(1000, msg);
        }
    }
}
