/*
 * Sends signed, form-encoded POST requests to the app's backend and keeps the client-side state
 * those requests need: a cached access token, a device identifier, and the stored user and config
 * responses. doPost checks the user agreement and connectivity, then appends fixed client fields
 * plus the token, UTDID and device ID. It signs them with an HMAC-SHA1 over the sorted pairs,
 * posts them, and parses the reply as JSON, turning every failure into a ToastException. The
 * device ID comes from getDeviceId, which prefers an OAID that getOaid fetches on a background
 * thread and otherwise uses a hashed Android ID that getAndroid2Id persists. storeUserInfo and
 * storeConfig replace the "user" and "config" preference files with fields from a response, and
 * the remaining helpers save a bitmap to the gallery, render a QR code and snapshot a view.
 */
package com.garleto.daka0401.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.garleto.daka0401.MyApp;
import com.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; its cached fields live for the process and are filled lazily by the
 * first request or by the identifier lookups.
 */
public class NetUtils {

    // The API base; the system property api.url points it at another server.
    static final String basicUrl = System.getProperty("api.url", "https://backend.example/api/");

    /**
     * In-memory copy of the token from the "user" preferences. It stays null until accesstoken()
     * finds a non-empty stored value or storeUserInfo sets it, and accesstoken2null resets it to
     * null.
     */
    private static String accesstoken;
    /**
     * UTDID read on the first doPost and reused by later requests for the rest of the process.
     */
    private static String utdid;
    /**
     * Device ID last sent. doPost refreshes it only while it is empty or equal to the placeholder
     * from getDeviceId, so once a real ID is cached it stays fixed for the process even if an OAID
     * arrives later.
     */
    private static String deviceId;
    /**
     * Every endpoint is built from basicUrl when the class initialises, so setting api.url after
     * that has no effect on these constants.
     */
    public static final String API_SEND_CODE = basicUrl + "user/sendauthcode";
    public static final String API_REG = basicUrl + "user/register";
    public static final String API_LOGIN = basicUrl + "user/login";
    public static final String API_WXLOGIN = basicUrl + "user/wxlogin2";
    public static final String API_RESET_PWD = basicUrl + "user/resetpwd";
    public static final String API_BIND_MOBILE = basicUrl + "user/bindmobile";
    public static final String API_BIND_ALIPAY = basicUrl + "user/bindalipay";
    public static final String API_BIND_BANKNO = basicUrl + "user/bindbankno";
    public static final String API_UPDATE_AVATAR = basicUrl + "user/updateavatar";
    public static final String API_MODIFY_NICK = basicUrl + "user/modifynick";
    public static final String API_MODIFY_RECOM_STATUS = basicUrl + "user/modifyrecomstatus";
    public static final String API_MODIFY_JDPULS = basicUrl + "user/modifyjdplus";
    public static final String API_BIND_PUSH = basicUrl + "user/binddevicetoken";
    public static final String API_HIDEORDER = basicUrl + "user/hideorder";
    public static final String API_DUIHUAN = basicUrl + "user/duihuan";
    public static final String API_WITHDRAW = basicUrl + "user/withdraw";
    public static final String API_INFO = basicUrl + "user/info";
    public static final String API_ORDERLIST = basicUrl + "user/orderlist";
    public static final String API_SETTLEMENT_LIST = basicUrl + "user/settlementlist";
    public static final String API_TIXIAN_LIST = basicUrl + "user/tixianlist";
    public static final String API_INCOME_LIST = basicUrl + "user/incomelist";
    public static final String API_JOIN = basicUrl + "user/join";
    public static final String API_FANS_LIST = basicUrl + "user/fanslist";
    public static final String API_DELACCOUNT = basicUrl + "user/delaccount";
    public static final String API_ORDER_FIND = basicUrl + "user/orderfind";
    public static final String API_SHYLOGIN_MOBILE = basicUrl + "user/shymobilelogin";
    public static final String API_SHYBIND_MOBILE = basicUrl + "user/shybindmobile";
    public static final String API_PROFIT = basicUrl + "user/profit";
    public static final String API_ALI_URL = basicUrl + "user/alipayurl";
    public static final String API_CHECKWORD = basicUrl + "index/checkword";
    public static final String API_CONFIG = basicUrl + "index/config";
    public static final String API_LIST = basicUrl + "index/list";
    public static final String API_LIST2 = basicUrl + "index/list2";
    public static final String API_HOME = basicUrl + "index/home";
    public static final String API_HOME_LIST = basicUrl + "index/homelist";
    public static final String API_RECOMMEND_LIST = basicUrl + "index/recommendslist";
    public static final String API_SUBJECT = basicUrl + "index/subjectlink";
    public static final String API_TLJSHARE = basicUrl + "index/tljshare";
    public static final String API_FAVORITE = basicUrl + "index/favorite";
    public static final String API_FAVORITE_LIST = basicUrl + "index/favoritelist";
    public static final String API_SHOP_LINK = basicUrl + "index/shoplink";
    public static final String API_VISIT_LIST = basicUrl + "index/visitlist";
    public static final String API_VISIT_LIST_CLEAR = basicUrl + "index/visitlistclear";
    public static final String API_LOCAL_SEARCH_LIST = basicUrl + "index/localsearch";

    public static final String API_SEARCH_LIST = basicUrl + "search/search";

    public static final String API_DY_LIST = basicUrl + "dy/list";
    public static final String API_DY_INFO = basicUrl + "dy/detail";
    public static final String API_DY_SHARE = basicUrl + "dy/share";

    public static final String API_SN_LIST = basicUrl + "sn/list";
    public static final String API_SN_INFO = basicUrl + "sn/detail";
    public static final String API_SN_SHARE = basicUrl + "sn/share";

    public static final String API_JD_LIST = basicUrl + "jd/list";
    public static final String API_JD_SM_LIST = basicUrl + "jd/similarlist";
    public static final String API_JD_INFO = basicUrl + "jd/detail";
    public static final String API_JD_SHARE = basicUrl + "jd/share";

    public static final String API_PDD_LIST = basicUrl + "pdd/list";
    public static final String API_PDD_INFO = basicUrl + "pdd/detail";
    public static final String API_PDD_SHARE = basicUrl + "pdd/share";

    public static final String API_WPH_LIST = basicUrl + "wph/list";
    public static final String API_WPH_SM_LIST = basicUrl + "wph/similarlist";
    public static final String API_WPH_INFO = basicUrl + "wph/detail";
    public static final String API_WPH_SHARE = basicUrl + "wph/share";

    public static final String API_GOODS_INFO = basicUrl + "index/goodsinfo";
    public static final String API_SHARE = basicUrl + "index/share";

    /**
     * Sent as the app_key field of every request and therefore also part of the signed text.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Key for the HMAC-SHA1 in generateSignature; the server needs the same secret to check
     * auth_signature.
     */
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Raw Android ID as read from settings; getAndroid2Id fills it only when no hash is already
     * stored in preferences.
     */
    public static String android2Id;
    /**
     * Hashed Android ID carrying the "ANDROID3ID-" prefix, used by getDeviceId when no OAID is
     * known.
     */
    private static String android2Id_md5;

    /**
     * OAID carrying an "OAID-" prefix, set from preferences by getOaid or later by one of the
     * background lookup threads.
     */
    private static String oaid;


    /**
     * Milliseconds, applied separately to connecting and to reads, so a slow request can take
     * longer than 8 s in total.
     */
    private final static int DEFAULT_SOCKET_TIMEOUT = 8000;

    /**
     * Reported to the server as the notice_enable field on each request.
     */
    public static boolean isNotificationEnable() {
        return NotificationManagerCompat.from(MyApp.context()).areNotificationsEnabled();
    }

    /**
     * Blocks on network I/O, so it must run off the main thread. There, Android throws
     * NetworkOnMainThreadException, which the generic catch below turns into a request-error
     * toast. Returns the parsed JSON body or throws ToastException. Caller keys that clash with
     * the common fields added below are overwritten.
     */
    public static JSONObject doPost(String target, ContentValues paramMap) throws ToastException {
        // Nothing is sent and no device data is gathered until the user has accepted the
        // agreement.
        if (!MyApp.agreement()) {
            throw new ToastException("未同意用户协议");
        }
        if (!isNetworkAvailable()) {
            throw new ToastException("网络不可用");
        }
        // A null map is allowed and yields a request carrying only the common fields.
        if (paramMap == null) {
            paramMap = new ContentValues();
        }
        StringBuilder response = new StringBuilder();
        paramMap.put("app_key", APP_KEY);
        paramMap.put("auth_nonce", UUID.randomUUID().toString());
        String app_version;
        // The version name comes from the package manager; if the package lookup fails, "0.0.1" is
        // sent instead.
        try {
            PackageManager manager = MyApp.context().getPackageManager();
            PackageInfo info = manager.getPackageInfo(MyApp.context().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            app_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_version = "0.0.1";
        }
        paramMap.put("app_version", app_version);
        paramMap.put("bundle_id", MyApp.CHANNEL);
        paramMap.put("os_version", Build.VERSION.RELEASE);
        paramMap.put("BRAND", Build.BRAND);
        paramMap.put("MANUFACTURER", Build.MANUFACTURER);
        paramMap.put("platform", "2");

        paramMap.put("subject_enable", "1");

        paramMap.put("api_version", "20250709");
        // 1 when the app may post notifications, -1 otherwise.
        if (isNotificationEnable()) {
            paramMap.put("notice_enable", "1");
        } else {
            paramMap.put("notice_enable", "-1");
        }
        // The token field is left out entirely for signed-out users, so the signature covers only
        // the fields actually sent.
        if (!TextUtils.isEmpty(accesstoken())) {
            paramMap.put("accesstoken", accesstoken());
        }
        // String concatenation turns the lookup result into text, so the map never holds a Java
        // null for this field.
        if (TextUtils.isEmpty(utdid)) {
            utdid = "" + UTDevice.getUtdid(MyApp.context());
        }
        paramMap.put("UTDID", "" + utdid);
        // Retries the lookup while the ID is missing or still the placeholder, so a request made
        // after consent, or after the OAID arrives, sends a real ID.
        if (TextUtils.isEmpty(deviceId) || "IMEI-OAID-ANDROID2ID-NONE".equals(deviceId)) {
            deviceId = "" + getDeviceId();
        }
        paramMap.put("device_id", "" + deviceId);
        // Unix time in seconds. Together with the random auth_nonce above, it makes each signed
        // request distinct.
        paramMap.put("auth_timestamp", "" + (System.currentTimeMillis() / 1000));
        // Must be the last field added. generateSignature covers the map as it stands now, so a
        // field put after this line would be sent but not covered by the signature.
        paramMap.put("auth_signature", generateSignature(paramMap));

        HttpURLConnection httpConn = null;
        DataOutputStream out = null;
        BufferedReader reader = null;
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        URL url;
        try {
            url = new URL(target);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
            httpConn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);
            httpConn.setInstanceFollowRedirects(true);
            // Matches the body format built below, which is key=value pairs joined by "&".
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.connect();
            out = new DataOutputStream(httpConn.getOutputStream());
            StringBuilder content = new StringBuilder();
            Set<Map.Entry<String, Object>> valueSet = paramMap.valueSet();
            // Each key and value is URL-encoded as UTF-8 and followed by "&"; entries whose value
            // is null are skipped.
            for (Map.Entry<String, Object> entry : valueSet) {
                if (entry.getValue() != null) {
                    String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                    String value = URLEncoder.encode("" + entry.getValue(), "UTF-8");
                    content.append(key).append("=").append(value).append("&");
                }
            }
            // Drops the trailing "&". The content is never empty because the common fields are
            // always present. For example, {a=1, b=x y} becomes "a=1&b=x+y&" and then "a=1&b=x+y".
            content.deleteCharAt(content.length() - 1);
            TbkLog.d("api", "url=>" + target);
            out.writeBytes(content.toString());
            out.flush();
            // Closed here so the body is complete before the response code is requested; the close
            // in the finally block only matters when an exception skipped this one.
            out.close();
            int code = httpConn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is reported as an HTTP error
            // that carries the code.
            if (code != 200) {
                throw new ToastException("HTTP错误码：" + code);
            }
            is = httpConn.getInputStream();
            inputStreamReader = new InputStreamReader(is);
            reader = new BufferedReader(inputStreamReader);
            String readLine;
            // Lines are joined without separators, which does not change JSON content because raw
            // newlines there can only be whitespace between tokens.
            while ((readLine = reader.readLine()) != null) {
                response.append(readLine);
            }
        } catch (ToastException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new ToastException("HTTP请求超时");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ToastException("HTTP请求错误");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (httpConn != null)
                httpConn.disconnect();
        }
        // An empty or non-JSON body, or a top-level JSON array, falls through to the format-error
        // toast.
        try {
            return new JSONObject(response.toString());
        } catch (JSONException ignored) {
        }
        throw new ToastException("返回值格式错误");
    }

    /**
     * Lazily loads the token from the "user" preferences. An empty stored value leaves the field
     * null, so the next call reads the preferences again. Returns null for a signed-out user.
     */
    public static String accesstoken() {
        if (accesstoken == null) {
            SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
            String accesstoken = sharedPreferences.getString("accesstoken", "");
            if (!TextUtils.isEmpty(accesstoken)) {
                NetUtils.accesstoken = accesstoken;
            }
        }
        return accesstoken;
    }

    /**
     * Clears every key in the "user" preferences, not just the token, which removes all data
     * written by storeUserInfo; then it drops the cached token.
     */
    public static void accesstoken2null() {
        SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        accesstoken = null;
    }

    /**
     * True as soon as any network reports CONNECTED. False when the connectivity service is
     * unavailable, the list is null, or no entry is connected.
     */
    private static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MyApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            //noinspection deprecation
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the ID in this order: OAID, stored Android ID hash, then a freshly computed hash.
     * Returns the placeholder string when consent is missing or none is available, which doPost
     * treats as a cue to try again on the next request.
     */
    private static String getDeviceId() {
        // 用户未同意协议，不获取设备号
        if (!MyApp.agreement()) {
            return "IMEI-OAID-ANDROID2ID-NONE";
        }
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else {
            if (!TextUtils.isEmpty(android2Id_md5)) {
                return android2Id_md5;
            } else {
                // Fills android2Id_md5 as a side effect, from preferences or settings; it stays
                // empty when no Android ID can be read.
                getAndroid2Id();
                if (!TextUtils.isEmpty(android2Id_md5)) {
                    return android2Id_md5;
                }
            }
        }
        return "IMEI-OAID-ANDROID2ID-NONE";
    }

    /**
     * Returns the lowercase hex HMAC-SHA1 of the sorted key=value pairs, 40 characters long, or an
     * empty string if the Mac cannot be set up.
     */
    private static String generateSignature(ContentValues params) {
        // 提取所有的请求参数
        HashMap<String, String> attr_map = new HashMap<>();
        Set<Map.Entry<String, Object>> valueSet = params.valueSet();
        for (Map.Entry<String, Object> entry : valueSet) {
            // Values are turned into text with "" + value, as the request body also does, so the
            // signed text uses the same value strings that are sent.
            attr_map.put(entry.getKey(), "" + entry.getValue());
        }

        // 对请求参数按升序进行排序
        Object[] attr_key = attr_map.keySet().toArray();
        // Keys sort as strings in natural order, so uppercase keys such as BRAND and UTDID come
        // before lowercase ones like app_key.
        Arrays.sort(attr_key);

        // The text starts with "&" and every pair also ends with "&"; keys beginning with "unsign"
        // are left out. For {b=2, a=1} the signed text is "&a=1&b=2&".
        StringBuilder request_str = new StringBuilder("&");
        for (int i = 0; i < attr_key.length; i++)
            if (!attr_key[i].toString().startsWith("unsign"))
                request_str.append(attr_key[i])
                        .append("=")
                        .append(attr_map.get("" + attr_key[i]))
                        .append("&");
        SecretKeySpec secret_key = new SecretKeySpec(APP_SECRET.getBytes(), "HmacSHA1");
        StringBuilder signature = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secret_key);
            // 计算最终签名
            byte[] bytes = mac.doFinal(request_str.toString().getBytes());
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF makes negative bytes positive, and the 0 pad keeps two digits
                // per byte; for example, byte 0x0A gives "0a" rather than "a".
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    signature.append('0');
                }
                signature.append(hex);
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return signature.toString();
    }

    /**
     * Prefers a hash saved in the "common" preferences. Otherwise it reads the Android ID, stores
     * Utils.md5 of it and caches the prefixed result, so the ID stays the same across launches
     * while those preferences survive.
     */
    public static void getAndroid2Id() {
        Context app = MyApp.context();
        SharedPreferences preferences = app.getSharedPreferences("common", Context.MODE_PRIVATE);
        String ANDROID3ID = preferences.getString("ANDROID3ID", null);
        if (!TextUtils.isEmpty(ANDROID3ID)) {
            NetUtils.android2Id_md5 = "ANDROID3ID-" + ANDROID3ID;
        } else {
            if (TextUtils.isEmpty(android2Id)) {
                NetUtils.android2Id = Settings.System.getString(MyApp.context().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // If the settings lookup returns nothing, android2Id_md5 is left unchanged and
            // getDeviceId falls back to the placeholder.
            if (!TextUtils.isEmpty(android2Id)) {
                String md5 = Utils.md5(android2Id);
                preferences.edit().putString("ANDROID3ID", md5).apply();
                NetUtils.android2Id_md5 = "ANDROID3ID-" + md5;
            }
        }
    }

    /**
     * Callback shape for delivering an OAID together with its tracking flag, or a failure message.
     */
    public interface OaidCallback {
        void onSuccess(String oaid, boolean enableTracking);

        void onFail(String msg);
    }

    /**
     * Returns at once. A stored OAID is used directly; otherwise one of the two advertising-ID
     * clients is queried on a new thread, so oaid may still be null for requests sent right after
     * this call. Nothing is set when neither client reports an ID as available.
     */
    public static void getOaid() {
        Context app = MyApp.context();
        SharedPreferences preferences = app.getSharedPreferences("common", Context.MODE_PRIVATE);
        String OAID = preferences.getString("OAID", null);
        if (!TextUtils.isEmpty(OAID)) {
            NetUtils.oaid = "OAID-" + OAID;
        } else {
            // The com.huawei.hms client is checked first; the com.hihonor client is used only when
            // the first reports no ID available.
            if (AdvertisingIdClient.isAdvertisingIdAvailable(MyApp.context())) {
                NetUtils.getHuaweiOaid();
            } else if (com.hihonor.ads.identifier.AdvertisingIdClient.isAdvertisingIdAvailable(MyApp.context())) {
                NetUtils.getHonorOaid();
            }
        }
    }

    /**
     * Runs the blocking ID lookup on its own thread. It keeps the ID only when ad tracking is not
     * limited and the ID contains no run of seven zeros, then saves it to preferences so later
     * launches skip the lookup. Failures are only logged.
     */
    private static void getHonorOaid() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.hihonor.ads.identifier.AdvertisingIdClient.Info info = com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(MyApp.context());
                    if (info != null) {
                        // 检索是否启用了广告跟踪。
                        boolean isLimitAdTrackingEnabled = info.isLimit;
                        // 仅在未限制广告跟踪时读取ID。
                        if (!isLimitAdTrackingEnabled) {
                            String id = info.id;
                            if (id != null && !id.contains("0000000")) {
                                SharedPreferences preferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
                                preferences.edit().putString("OAID", id).apply();
                                NetUtils.oaid = "OAID-" + id;
                                TbkLog.e("oaid", "getOaid:oaid=" + NetUtils.oaid);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 如果无法连接或该过程由于其他原因失败，则会引发错误。
                    TbkLog.e("oaid", "getOaid:oaid error:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Same flow as getHonorOaid, but through the other client, which exposes the flag and ID
     * through accessor methods instead of fields.
     */
    private static void getHuaweiOaid() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MyApp.context());
                    if (info != null) {
                        // 检索是否启用了广告跟踪。
                        boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                        // 仅在未限制广告跟踪时读取ID。
                        if (!isLimitAdTrackingEnabled) {
                            String id = info.getId();
                            if (id != null && !id.contains("0000000")) {
                                SharedPreferences preferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
                                preferences.edit().putString("OAID", id).apply();
                                NetUtils.oaid = "OAID-" + id;
                                TbkLog.e("oaid", "getOaid:oaid=" + NetUtils.oaid);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 如果无法连接或该过程由于其他原因失败，则会引发错误。
                    TbkLog.e("oaid", "getOaid:oaid error:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Replaces the whole "user" preference file with fields from a user-info response; keys
     * missing from obj are stored as "" or 0 by optString and optInt. The same statement writes
     * the access token to the cache field, keeping accesstoken() in step with the stored value.
     * Exceptions are swallowed, and apply() writes to disk asynchronously.
     */
    public static void storeUserInfo(JSONObject obj) {
        try {
            JSONArray jsonArray;
            SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Because clear() is part of the same edit, keys absent from this response do not
            // survive from an earlier user.
            editor.clear();
            editor.putString("uid", obj.optString("uid"));
            editor.putString("nickname", obj.optString("nickname"));
            editor.putString("mobile", obj.optString("mobile"));
            editor.putString("id_number", obj.optString("id_number"));
            editor.putString("withdraw_url", obj.optString("withdraw_url"));
            editor.putInt("tb_status", obj.optInt("tb_status"));
            editor.putInt("pdd_status", obj.optInt("pdd_status"));
            editor.putString("pdd_auth_url", obj.optString("pdd_auth_url"));
            editor.putString("pdd_auth_h5url", obj.optString("pdd_auth_h5url"));
            editor.putString("tb_auth_url", obj.optString("tb_auth_url"));
            editor.putInt("need_id", obj.optInt("need_id"));
            editor.putInt("need_code", obj.optInt("need_code"));
            editor.putString("wx_bind", obj.optString("wx_bind"));
            editor.putInt("jd_plus", obj.optInt("jd_plus"));
            editor.putInt("recom_status", obj.optInt("recom_status"));
            editor.putInt("balance", obj.optInt("balance"));
            editor.putInt("total", obj.optInt("total"));
            editor.putInt("sons_num", obj.optInt("sons_num"));
            editor.putInt("level", obj.optInt("level"));
            editor.putInt("is_paid_vip", obj.optInt("is_paid_vip"));
            editor.putInt("paid_vip_expire_at", obj.optInt("paid_vip_expire_at"));
            editor.putString("bank_no", obj.optString("bank_no"));
            editor.putString("bank_name", obj.optString("bank_name"));
            editor.putString("bank_id", obj.optString("bank_id"));
            editor.putString("alipay", obj.optString("alipay"));
            editor.putString("realname", obj.optString("realname"));
            editor.putInt("enable_alipay", obj.optInt("enable_alipay"));
            editor.putInt("enable_bank", obj.optInt("enable_bank"));
            editor.putString("avatar", obj.optString("avatar"));
            editor.putString("accesstoken", accesstoken = obj.optString("accesstoken"));
            editor.putInt("current_month_estimate", obj.optInt("current_month_estimate"));
            editor.putInt("last_month_estimate", obj.optInt("last_month_estimate"));
            editor.putInt("today_estimate", obj.optInt("today_estimate"));
            editor.putString("invitecode", obj.optString("invitecode"));
            editor.putString("invite_url", obj.optString("invite_url"));
            editor.putString("invite_title", obj.optString("invite_title"));
            editor.putString("invite_desc", obj.optString("invite_desc"));
            // Arrays and the panel object are saved as JSON text only when present; after the
            // clear above, an absent one leaves no key at all.
            jsonArray = obj.optJSONArray("invite_pics");
            if (jsonArray != null) {
                editor.putString("invite_pics", jsonArray.toString());
            }
            editor.putString("code_invite_url", obj.optString("code_invite_url"));
            editor.putString("code_invite_title", obj.optString("code_invite_title"));
            editor.putString("code_invite_desc", obj.optString("code_invite_desc"));
            jsonArray = obj.optJSONArray("code_invite_pics");
            if (jsonArray != null) {
                editor.putString("code_invite_pics", jsonArray.toString());
            }
            JSONObject panel = obj.optJSONObject("panel");
            if (panel != null) {
                editor.putString("panel", panel.toString());
            }
            editor.apply();
        } catch (Exception ignored) {
        }
    }


    /**
     * Replaces the "config" preference file with the server configuration; missing strings become
     * "" and missing numbers 0. The nested update object is flattened into the version, level,
     * link and desc keys.
     */
    public static void storeConfig(JSONObject obj) {
        SharedPreferences config = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.clear();
        editor.putString("qa_lab", obj.optString("qa_lab"));
        editor.putString("qa_id", obj.optString("qa_id"));
        editor.putString("qa_url", obj.optString("qa_url"));
        editor.putInt("review_status", obj.optInt("review_status"));
        editor.putInt("shy_status", obj.optInt("shy_status"));
        editor.putInt("withdraw_min", obj.optInt("withdraw_min"));
        editor.putString("share_title", obj.optString("share_title"));
        editor.putString("share_desc", obj.optString("share_desc"));
        editor.putString("invite_rule", obj.optString("invite_rule"));
        editor.putString("tixian_rule", obj.optString("tixian_rule"));
        editor.putString("service_wx_num", obj.optString("service_wx_num"));
        editor.putString("service_wx_mp", obj.optString("service_wx_mp"));
        editor.putString("service_wx_q", obj.optString("service_wx_q"));
        editor.putString("supervip_url", obj.optString("supervip_url"));
        editor.putString("explain_url", obj.optString("explain_url"));
        editor.putString("faq_url", obj.optString("faq_url"));
        editor.putString("order_faq", obj.optString("order_faq"));
        editor.putString("order_faq_url", obj.optString("order_faq_url"));
        editor.putString("vip_one_year", obj.optString("vip_one_year"));
        editor.putString("vip_two_year", obj.optString("vip_two_year"));
        editor.putString("vip_three_year", obj.optString("vip_three_year"));
        JSONArray jsonArray = obj.optJSONArray("classifies");
        if (jsonArray != null) {
            editor.putString("classifies", jsonArray.toString());
        }
        jsonArray = obj.optJSONArray("pdd_classifies");
        if (jsonArray != null) {
            editor.putString("pdd_classifies", jsonArray.toString());
        }
        jsonArray = obj.optJSONArray("jd_classifies");
        if (jsonArray != null) {
            editor.putString("jd_classifies", jsonArray.toString());
        }
        editor.putString("notice", obj.optString("notice"));
        editor.putString("notice2", obj.optString("notice2"));
        editor.putString("notice3", obj.optString("notice3"));
        JSONObject update = obj.optJSONObject("update");
        if (update != null) {
            editor.putString("version", update.optString("version"));
            editor.putInt("level", update.optInt("level"));
            editor.putString("link", update.optString("link"));
            editor.putString("desc", update.optString("desc"));
        } else {
            editor.remove("version");
            editor.remove("level");
            editor.remove("link");
            editor.remove("desc");
        }
        editor.apply();
    }


    /**
     * 把bitmap以jpg格式保存至手机
     *
     * @param bitmap 传入一张Bitmap
     * @return 是否成功保存
     */
    public static boolean saveImageToDCIM(Bitmap bitmap) {
        // The file lives under Utils.filePath() and is named by the current time in milliseconds.
        File imageFile = new File(Utils.filePath(), System.currentTimeMillis() + ".jpg");
        // 判断文件是否已经存在，存在则删除
        if (imageFile.exists()) {
            imageFile.delete();
        }
        TbkLog.e("saveImageToDCIM", "saveImageToDCIM:" + imageFile.getName());
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // 压缩bitmap写入outStream
            boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();
            // 插入系统相册
            MediaStore.Images.Media.insertImage(MyApp.context().getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null);
            // 发送一条图片被添加的广播
            Uri uri = Uri.fromFile(imageFile);
            MyApp.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return compress;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 生成二维码位图
     *
     * @param content String字符串，即解析二维码的内容
     * @param width   位图宽度
     * @param height  位图高度
     * @return 返回一个宽为width、高为height的Bitmap，编码失败时返回null
     */
    public static Bitmap generateQRBitmap(String content, int width, int height) {
        //设置二维码各项参数
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        //定义字符编码
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        //调整纠错等级，ZXing二维码支持7%、15%、25%、30%四个纠错等级，纠错信息同样存储在二维码中，纠错等级越高，纠错信息占用的空间越大。
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

        try {
            //开始利用二维码数据创建Bitmap图片，码点设为黑（0），其余设为白（0xFFFFFFFF）
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major pixel buffer: (x, y) sits at index y * width + x, so in a 200-wide image
            // the pixel (3, 2) is index 403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0;
                    } else {
                        pixels[y * width + x] = Color.WHITE;
                    }
                }
            }
            // The stride equals width, matching the indexing above; RGB_565 has no alpha channel,
            // which is enough for a black-and-white code.
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Draws the view onto a white background in a new ARGB_8888 bitmap of its current size. The
     * view must already have a non-zero width and height, since createBitmap rejects zero sizes.
     * The layout call places it at the origin before drawing.
     */
    public static Bitmap loadBitmapFromView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        v.layout(0, 0, w, h);
        v.draw(c);
        return bmp;
    }
}
