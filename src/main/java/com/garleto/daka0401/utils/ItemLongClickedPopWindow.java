package com.garleto.daka0401.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.garleto.daka0401.R;

/**
 * The menu shown where a web page element was long-pressed. For an image (type
 * WebView.HitTestResult.IMAGE_TYPE) it offers 保存图片; a touch outside closes it.
 */
public class ItemLongClickedPopWindow extends PopupWindow {

    public ItemLongClickedPopWindow(Context context, int type, int width, int height) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_item_longclicked, null), width, height, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        getView(R.id.item_longclicked_saveImage)
                .setVisibility(type == WebView.HitTestResult.IMAGE_TYPE ? View.VISIBLE : View.GONE);
    }

    public View getView(int id) {
        return getContentView().findViewById(id);
    }
}
