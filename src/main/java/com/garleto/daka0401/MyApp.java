/*
 * Holds process-wide state for the app. onCreate records the screen and status bar size, tracks
 * every activity through lifecycle callbacks, pre-initialises UMConfigure, and starts the SDKs
 * only if the agreement flag is already stored. The agreement flag, review status and last copied
 * word live in the private "common" SharedPreferences file, reached through context(). context()
 * needs onCreate to have set instance first. The image loader is built lazily around one
 * BitmapCache, which looks in memory, then in the disk cache, and writes new bitmaps to both.
 * back2Home walks the activity list to close every screen except MainActivity.
 */
package com.garleto.daka0401;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garleto.daka0401.activity.MainActivity;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: the shared context and screen size, the agreement flag, the SDK start once the
 * terms are accepted, the live activities, the image loader with its memory and disk caches, and
 * the startup notice that index/config hands over.
 */
public class MyApp extends Application {
    public static final String APP_LOGOUT = "com.garleto.daka0401.APP_LOGOUT";
    /** The market channel. */
    public static String CHANNEL = "official";
    /**
     * Screen size in pixels, read once in onCreate from the display metrics; 0 until then.
     */
    public static int width;
    public static int height;
    public static int statusBarHeight;

    // The pending startup notice from index/config, shown once by BaseActivity.firstnotice().
    public static String window_Title;
    public static String window_SubTitle;
    public static String window_Message;
    public static String window_Lbutton;
    public static String window_Lopen;
    public static String window_Llink;
    public static String window_LNlink;
    public static String window_Rbutton;
    public static String window_Ropen;
    public static String window_Rlink;
    public static String window_RNlink;

    /** Live activities, oldest first; read from timer threads too. */
    public static final List<Activity> activities = new CopyOnWriteArrayList<>();

    /**
     * Set in onCreate; every static helper dereferences it, so none may run before
     * Application.onCreate.
     */
    private static MyApp instance;
    private TbkImageLoader imageLoader;
    private DiskLruCache diskLruCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything below can reach context(), including sdkInit.
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // getIdentifier returns 0 when the platform dimen is absent. The check then leaves
        // statusBarHeight at 0 instead of throwing Resources.NotFoundException.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(id);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Adding on create and removing on destroy keeps the list in creation order,
                // holding only activities not yet destroyed.
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        // preInit runs on every start, but full init waits for the stored flag. A first launch
        // skips sdkInit here because agreement() defaults to false.
        UMConfigure.preInit(this, getString(R.string.umeng_appkey), CHANNEL);
        if (agreement()) {
            sdkInit();
        }
    }

    /** Starts the SDKs; only once the terms are accepted. */
    public void sdkInit() {
        UMConfigure.init(this, getString(R.string.umeng_appkey), CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
        NetUtils.getOaid();
    }

    /** Back to the main tabs: every other screen closes, and MainActivity starts if none is open. */
    public static void back2Home() {
        boolean hasMain = false;
        // MainActivity instances are kept; every other activity is finished, so several
        // MainActivity instances would all survive.
        for (Activity activity : activities) {
            if (activity instanceof MainActivity) {
                hasMain = true;
            } else {
                activity.finish();
            }
        }
        if (!hasMain) {
            // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start an activity from it.
            context().startActivity(new Intent(context(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static Context context() {
        return instance.getApplicationContext();
    }

    private static SharedPreferences common() {
        return context().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    public static boolean agreement() {
        return common().getBoolean("agreement", false);
    }

    /** 2 while the app is in review; LoadingActivity stores it from index/config. */
    public static int review_status() {
        // Returns 1 until a value has been stored.
        return common().getInt("review_status", 1);
    }

    public static String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    /** The app's own last clipboard copy, which the clipboard search skips. */
    public static void setLastWord(String word) {
        common().edit().putString("last_word", word).apply();
    }

    public static String getLastWord() {
        return common().getString("last_word", "");
    }

    public static void delLastWord() {
        common().edit().remove("last_word").apply();
    }

    /** The disk cache behind the image loader; opened again after a clear. May be null. */
    public static synchronized DiskLruCache diskLruCache() {
        if (instance.diskLruCache == null || instance.diskLruCache.isClosed()) {
            try {
                instance.diskLruCache = DiskLruCache.open(new File(context().getCacheDir(), "images"), 1, 1, 50L * 1024 * 1024);
            } catch (IOException e) {
                TbkLog.e("MyApp", "diskLruCache:" + e.getMessage());
                instance.diskLruCache = null;
            }
        }
        return instance.diskLruCache;
    }

    /**
     * Built once, so the whole process shares one Volley RequestQueue and one BitmapCache.
     */
    public static synchronized TbkImageLoader imageLoader() {
        if (instance.imageLoader == null) {
            instance.imageLoader = new TbkImageLoader(Volley.newRequestQueue(context()), new BitmapCache());
        }
        return instance.imageLoader;
    }

    /** A Volley ImageLoader that keeps its cache at hand. */
    public static class TbkImageLoader extends ImageLoader {
        /**
         * Kept so callers can reach the same cache the loader uses, through imageCache().
         */
        private final BitmapCache cache;

        TbkImageLoader(RequestQueue queue, BitmapCache cache) {
            super(queue, cache);
            this.cache = cache;
        }

        public BitmapCache imageCache() {
            return cache;
        }
    }

    /** Bitmaps in memory, written through to the disk cache as PNG. */
    public static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        /**
         * A single thread runs disk writes one at a time, in submission order.
         */
        private final Executor diskWriter = Executors.newSingleThreadExecutor();

        BitmapCache() {
            // The budget is one eighth of the heap limit, in bytes, because sizeOf counts bytes.
            // For example, a 256 MiB maxMemory gives 33,554,432 bytes.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // For example, a 100 × 100 ARGB_8888 bitmap counts 40,000 bytes against the budget.
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            Bitmap bitmap = get(url);
            DiskLruCache disk = diskLruCache();
            if (bitmap == null && disk != null) {
                try {
                    // The URL is hashed with Utils.md5 to form the disk key, because DiskLruCache
                    // accepts only short keys of lowercase letters, digits, '_' and '-'.
                    DiskLruCache.Snapshot snapshot = disk.get(Utils.md5(url));
                    if (snapshot != null) {
                        InputStream in = snapshot.getInputStream(0);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (bitmap != null) {
                            // A disk hit is promoted into memory so the next lookup for the URL
                            // skips decoding.
                            put(url, bitmap);
                        }
                    }
                } catch (IOException e) {
                    TbkLog.e("MyApp", "getBitmap:" + e.getMessage());
                }
            }
            return bitmap;
        }

        /** In memory at once; the disk copy is written off the main thread. */
        @Override
        public void putBitmap(final String url, final Bitmap bitmap) {
            // The memory copy is stored at once so the loader can serve it immediately; the disk
            // copy follows later.
            put(url, bitmap);
            final DiskLruCache disk = diskLruCache();
            if (disk != null) {
                diskWriter.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // edit returns null while another edit of the same key is open, and
                            // that write is then skipped.
                            DiskLruCache.Editor editor = disk.edit(Utils.md5(url));
                            if (editor != null) {
                                OutputStream out = editor.newOutputStream(0);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                // commit publishes the entry, and flush writes the journal so the
                                // entry survives a process restart.
                                editor.commit();
                                disk.flush();
                            }
                        } catch (IOException | IllegalStateException e) {
                            TbkLog.e("MyApp", "putBitmap:" + e.getMessage());
                        }
                    }
                });
            }
        }
    }
}
