/*
 * Callback that reports a clicked video by its url string.
 */
package com.garleto.daka0401.utils;

public interface OnVideoItemClickListener {
    void onVideoClick(String url);
}
