/*
 * Extends Volley's NetworkImageView. After setImageUrlCircle, every non-null bitmap it is given is
 * drawn through a circular RoundedBitmapDrawable; otherwise it draws like the plain view.
 */
package com.garleto.daka0401.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;

/** A NetworkImageView that can also show its picture cropped to a circle, as for avatars. */
public class CustomNetworkImageView extends NetworkImageView {

    /**
     * Set by setImageUrlCircle and never cleared, so later loads into this view are still drawn as
     * circles.
     */
    private boolean circle;

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads url through the app's image loader and draws the bitmap as a circle. */
    public void setImageUrlCircle(String url) {
        circle = true;
        // circle is set before loading starts, so a bitmap already in the cache is rounded as
        // well.
        super.setImageUrl(url, MyApp.imageLoader());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap, which clears the view, goes to super because RoundedBitmapDrawable needs
        // a bitmap.
        if (circle && bm != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
            drawable.setCircular(true);
            setImageDrawable(drawable);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
