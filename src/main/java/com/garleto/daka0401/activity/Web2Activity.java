/*
 * Shows a web page, taken with its title from the "url" and "title" extras, in a WebView with
 * scripts, storage and file access turned on, and hands the activity itself to page scripts under
 * the name dknative. Taps on web links are checked for an item id in a detail.htm or item.htm
 * address and sent to DetailTbActivity; links with any other scheme are dropped. A touch listener
 * records where the finger is, so that a long press on an image can open a save popup near that
 * spot. Saving first checks storage permission, and the permission callbacks restart the same
 * save. pageUrl is written when a page starts loading and read by accessToken.
 */
package com.garleto.daka0401.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.ItemLongClickedPopWindow;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own back-button listener and EasyPermissions callback, so permission results come
 * back to onPermissionsGranted here.
 */
public class Web2Activity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks
{

    protected WebView webView;
    /**
     * Comes from the "url" extra and is null when the extra or the intent is missing; it is loaded
     * unchanged at the end of onCreate.
     */
    protected String url;
    /**
     * Set on titleTv only when non-empty; otherwise the layout's own text stays.
     */
    protected String title;
    protected TextView titleTv;
    // The page in the view, read by the bridge's thread.
    private volatile String pageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        if (intent != null)
        {
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
        }
        titleTv = findViewById(R.id.titleTv);
        if (!TextUtils.isEmpty(title))
        {
            titleTv.setText(title);
        }
        Log.e("Web2Activity", "Web2Activity:" + url);
        findViewById(R.id.back_btn).setOnClickListener(this);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //是否允许访问启用定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowContentAccess(true);//允许在WebView中访问内容URL（Content Url）
        webSettings.setDomStorageEnabled(true);


        String cacheDirPath = getApplication().getCacheDir().getAbsolutePath();
        //设置缓存大小
        webSettings.setAppCacheMaxSize(1024 * 1024 * 128);
        //设置缓存路径
        webSettings.setAppCachePath(cacheDirPath);
        //开启缓存功能
        webSettings.setAppCacheEnabled(true);


        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //允许通过file URL加载的Js代码读取其他的本地文件
        webSettings.setAllowFileAccessFromFileURLs(true);
        //允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // 开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);


        webSettings.setUseWideViewPort(true);//支持viewport
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Every method marked @JavascriptInterface (accessToken, login) becomes callable by page
        // scripts through this name; those calls arrive on a background thread, not the UI thread.
        webView.addJavascriptInterface(this, "dknative");

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Recorded before the new page's scripts run, so accessToken judges the page by
                // the address being loaded.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.e("shouldOverrideUrl", "shouldOverrideUrlLoading:" + url);
                // Only web links are handled; any other scheme returns true, so the view neither
                // loads it nor passes it on.
                if (url.startsWith("http://") || url.startsWith("https://"))
                {
                    //如果是淘宝的宝贝转入
                    String tbId = getSatisfyStr(url, "\\/detail\\.htm\\?.*?id\\=([0-9]+)");
                    if (TextUtils.isEmpty(tbId))
                    {
                        tbId = getSatisfyStr(url, "\\/item\\.htm\\?.*?id\\=([0-9]+)");
                    }
                    Log.e("Web2Activity", "Web2Activity:" + url);
                    if (!TextUtils.isEmpty(tbId))
                    {
                        // A found id opens the native detail screen instead, and returning true
                        // stops the WebView from loading the link.
                        Intent intent = new Intent(Web2Activity.this, DetailTbActivity.class);
                        intent.putExtra("tb_id", tbId);
                        startActivity(intent);
                        return true;
                    } else
                    {

                        // Other web links go to the default handling, which lets the WebView load
                        // them itself.
                        return super.shouldOverrideUrlLoading(view, url);

                    }
                } else
                    return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Cancelling stops any load whose certificate check fails instead of going on past
                // the error.
                handler.cancel();
            }

        });

        // The listener only records coordinates and never consumes the event, so scrolling and the
        // long-click listener below still work.
        webView.setOnTouchListener(listener);
        webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {

                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                // Only image hits open the popup; for anything else, returning false keeps the
                // default long-press behaviour.
                if (result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE)
                {
                    itemLongClickedPopWindow = new ItemLongClickedPopWindow(Web2Activity.this, WebView.HitTestResult.IMAGE_TYPE, Utils.dp2px(120f), Utils.dp2px(50f));
                    itemLongClickedPopWindow.getView(R.id.item_longclicked_saveImage).setOnClickListener(poplistener);
                    // For IMAGE_TYPE hits, getExtra holds the image address; it is stored because
                    // the save may only run later, after a permission grant.
                    saveImgUrl = result.getExtra();
                    // Moves the popup 60dp, half its 120dp width, to the left of the touch so it
                    // centres on the finger, and clamps it at 0; e.g. a press at x 100 with 60dp
                    // equal to 180px gives -80, which becomes 0.
                    int x = downX - Utils.dp2px(60f);
                    itemLongClickedPopWindow.showAtLocation(v, Gravity.TOP | Gravity.LEFT, x > 0 ? x : 0, downY + 10);
                    return true;
                }
                //注意此处返回true那么长点击将不会有弹出上下文菜单
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(this.url);
    }

    /**
     * Returns capture group 1 of the first case-insensitive match, so keyRegex must contain a
     * group; returns null for null or empty text, and an empty string for an empty regex or when
     * nothing matches.
     */
    private String getSatisfyStr(String text, String keyRegex)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }
        if (keyRegex == null || keyRegex.isEmpty())
        {
            return "";
        }
        String result = "";
        Pattern pattern = Pattern.compile(keyRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find())
        {
            result = matcher.group(1);
        }

        return result;
    }

    private ItemLongClickedPopWindow itemLongClickedPopWindow;
    View.OnClickListener poplistener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (itemLongClickedPopWindow != null)
            {
                itemLongClickedPopWindow.dismiss();
                // The request code 0xFF is never checked afterwards, so onPermissionsGranted saves
                // for any grant.
                if (EasyPermissions.hasPermissions(Web2Activity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    saveImageTask();
                } else
                {
                    EasyPermissions.requestPermissions(Web2Activity.this, "保存图片需要访问您的存储卡", 0xFF, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

            }
        }
    };
    /**
     * Address of the last long-pressed image, shared by the popup handler and saveImageTask.
     */
    private String saveImgUrl = "";

    private void saveImageTask()
    {

        // Volley's ImageLoader may call onResponse first right away with a null bitmap and again
        // once the image has loaded, so a null bitmap just waits for the next call.
        MyApp.imageLoader().get(saveImgUrl, new ImageLoader.ImageListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                MyToast.Toast("保存失败");
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer resp, boolean isImmediate)
            {

                Bitmap bitmap = resp.getBitmap();
                if (bitmap == null) return;
                // From Android 11 on, the bitmap goes through Utils.saveImageToGallery, where null
                // means failure; older versions write a PNG file directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {

                    if (Utils.saveImageToGallery(bitmap, "QR") == null)
                    {
                        MyToast.Toast("保存失败");
                    } else
                    {
                        MyToast.Toast("保存成功");
                    }
                } else
                {
                    // The name comes from the address hash, so saving the same image again reuses
                    // the same name; a negative hash gives names like QR-12345.png.
                    String pname= "QR"+ saveImgUrl.hashCode()+ ".png";
                    Log.e("pname", "pname:" +pname);
                    File file = new File(Utils.filePath(), pname);
                    if (BitmapUtils.toFile(bitmap, file))
                    {
                        //通知系统相册刷新
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                        // The media scanner reads file paths only, on every version.
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        // Asks the media scanner to index the new file so that galleries can show
                        // it.
                        sendBroadcast(intent);
                        MyToast.Toast("保存成功");
                    } else
                    {
                        MyToast.Toast("保存失败");
                    }
                }
            }

        });

    }


    /**
     * Last touch position in view pixels, updated on every touch event and read when a long press
     * places the popup.
     */
    private int downX;
    private int downY;
    View.OnTouchListener listener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            downX = (int) event.getX();
            downY = (int) event.getY();
            // Reports the touch as a click so that accessibility click handling matches this
            // custom listener.
            v.performClick();
            // false时不消费,即继续向下传递
            return false;
        }
    };


    @Override
    public void onClick(View view)
    {
        // Only the back button is registered with this listener, and it closes the page.
        if (view.getId() == R.id.back_btn)
        {
            finish();
        }
    }


    /**
     * Other pages get an empty string, never null, so scripts can test the result's length.
     */
    @JavascriptInterface
    public String accessToken()
    {
        // Only the app's own pages get the token, not other sites loaded in this view.
        return pageUrl.startsWith(Utils.HTML_HOST) ? NetUtils.accesstoken() : "";
    }


    /**
     * Runs on the bridge's background thread, so the login screen is started through
     * runOnUiThread.
     */
    @JavascriptInterface
    public void login()
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Web2Activity.this, Reg2Activity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Resumes the save that the popup asked for, using the saveImgUrl set by the long press.
        saveImageTask();
    }

    /**
     * A refusal ends the save silently, with no message shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {

    }
}
