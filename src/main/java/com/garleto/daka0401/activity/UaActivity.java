/*
 * Shows a bundled HTML asset as styled text with a back button. onCreate picks the asset from the
 * "assets" intent extra, reads it as UTF-8, swaps a fixed default app name for the name MyApp
 * reports, converts the HTML to spans and sets it on the text view; onClick closes the screen.
 */
package com.garleto.daka0401.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UaActivity extends Activity implements View.OnClickListener {
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ua);
        textView = findViewById(R.id.textView);
        AssetManager assetManager = getAssets();
        // A missing or empty extra falls back to privacy.html, so launching without the extra
        // still shows that asset.
        String assetName = getIntent().getStringExtra("assets");
        if(TextUtils.isEmpty(assetName)){
            assetName = "privacy.html";
        }
        try {
            InputStream privacy = assetManager.open(assetName);
            // The buffer is sized from available() and filled by a single read before decoding.
            byte[] buffer = new byte[privacy.available()];
            privacy.read(buffer);
            privacy.close();
            String s = new String(buffer, StandardCharsets.UTF_8);
            String appName = MyApp.getAppName();
            // Substitute the default app name in the asset text with the current one
            if(!appName.contains("花生返利")) {
                s = s.replace("花生返利", appName);
            }
            Spanned spanned;
            // FROM_HTML_MODE_LEGACY needs API 24 (N); older devices use the one-argument overload.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
            }else{
                spanned=  Html.fromHtml(s);
            }
            textView.setText(spanned);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        } catch (IOException e) {
            e.printStackTrace();
        }
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }
}
