/*
 * Callback that reports a clicked list item by its index.
 */
package com.garleto.daka0401.utils;

public interface OnRecycItemClickListener {
    void onItemClick(int idx);
}
