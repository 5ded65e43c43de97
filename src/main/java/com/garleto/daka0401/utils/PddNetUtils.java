/*
 * Fetches a product web page for a goods id and pulls the image gallery array out of the JSON
 * assigned to window.rawData in its HTML. requestGet does the blocking HTTP GET and regex
 * extraction, and streamToString reads the response body. Every failure ends as a null return
 * rather than an exception.
 */
package com.garleto.daka0401.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PddNetUtils {

    /**
     * Get请求
     */
    public static JSONArray requestGet( String goods_id) {
        // Stays null unless the page, the regex match and the whole
        // store.initDataObj.goods.detailGallery path are all present.
        JSONArray array = null;
        HttpURLConnection conn = null;
        try {
            // goods_id is appended as given, without URL encoding.
            URL url = new URL("https://mobile.yangkeduo.com/goods.html?goods_id=" + goods_id);
            conn = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts are 5000 ms each, so a stalled server makes the call
            // fail and return null instead of hanging.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(true);
            conn.setRequestMethod("GET");

            conn.connect();
            //得到响应码
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including redirects that are not followed, only logs and
            // returns null.
            if (responseCode == 200) {
                //获取返回的数据
                InputStream inputStream = conn.getInputStream();
                String result = streamToString(inputStream);

                // Captures the object literal after "window.rawData =" up to the first "};".
                // Because "." excludes newlines, the object must sit on one line, as in
                // window.rawData = {"store":{...}};.
                String pattern = "window\\.rawData[\\s]*\\=[\\s]*(\\{.*?\\});";
                Pattern r = Pattern.compile(pattern);
                // Prefixing "" turns a null body into the text "null", which fails to match, so
                // the method returns null instead of throwing.
                Matcher m = r.matcher("" + result);
                if (m.find()) {
                    String rawData = m.group(1);
                    if (!TextUtils.isEmpty(rawData)) {
                        // If the lazy match stops at a "};" inside the JSON, parsing throws, the
                        // catch below handles it, and null is returned.
                        JSONObject json = new JSONObject(rawData);
                        JSONObject store = json.optJSONObject("store");
                        if (store != null) {
                            JSONObject initDataObj = store.optJSONObject("initDataObj");
                            if (initDataObj != null) {
                                JSONObject goods = initDataObj.optJSONObject("goods");
                                if (goods != null) {
                                    // optJSONArray gives null when detailGallery is missing or not
                                    // an array.
                                    array = goods.optJSONArray("detailGallery");
                                    TbkLog.e("PddNetUtils", "Get方式请求成功，result--->" + array.toString());
                                }
                            }
                        }


                    }
                }

            } else {
                TbkLog.e("PddNetUtils", "Get方式请求失败");
            }
        } catch (Exception e) {
            // Any failure, whether network, malformed URL or JSON, is printed and leaves array as
            // set so far, usually null.
            e.printStackTrace();
        } finally {
            //关闭连接
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The connection is already disconnected here; the caller gets either the gallery array or
        // null.
        return array;
    }

    /**
     * 将输入流转化为String 型
     *
     * @param is
     * @return
     */
    private static String streamToString(InputStream is) {
        // Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
        // charset. It closes the input stream on success and returns null on any read error.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 将输入流转移到内存输出流中
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            // 将内存流转换为字符串返回
            return new String(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
