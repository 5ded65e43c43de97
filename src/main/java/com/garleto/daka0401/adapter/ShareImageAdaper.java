/*
 * Lists a product's share images, each with a selection mark. Tapping a row toggles its position
 * in the selected set, and select_all selects every position. When a link is supplied, position 0
 * shows a generated share picture instead of its URL. ListHolder.setData looks that picture up in
 * the image cache under ShareActivity.SHARE_PIC_PATH, or asks Utils.sharePicView to build it and
 * then stores it. A tag on the image view keyed by R.string.pic_chooser records which kind of
 * content a holder shows, so a late callback paints only views still bound to position 0.
 */
package com.garleto.daka0401.adapter;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.ShareActivity;
import com.garleto.daka0401.utils.BitmapUtils;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareImageAdaper extends RecyclerView.Adapter<ShareImageAdaper.ListHolder> implements View.OnClickListener {
    private JSONArray datas;
    private JSONObject item;
    private String link;

    /**
     * Positions chosen for sharing. The set starts with position 0, and getSelected returns this
     * same set, so callers see later toggles.
     */
    private ArraySet<Integer> selected;

    public ShareImageAdaper(JSONArray array, JSONObject product, String url) {
        this.datas = array;
        this.selected = new ArraySet<>();
        this.selected.add(0);
        this.item = product;
        this.link = url;
    }

    public ArraySet<Integer> getSelected() {
        return selected;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_share_image, parent, false);
        view.setOnClickListener(this);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setData(position, datas.optString(position));
    }

    @Override
    public int getItemCount() {
        return null != datas ? datas.length() : 0;
    }

    class ListHolder extends RecyclerView.ViewHolder {
        NetworkImageView imageView;
        ImageButton item_selector;
        View is_qrpic;

        ListHolder(@NonNull View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            item_selector = view.findViewById(R.id.item_selector);
            // A non-clickable child does not consume the tap, so the tap reaches the row view and
            // the adapter's onClick.
            item_selector.setClickable(false);
            is_qrpic = view.findViewById(R.id.is_qrpic);
        }

        void setData(int position, String url) {
            if (selected.contains(position)) {
                item_selector.setSelected(true);
            } else {
                item_selector.setSelected(false);
            }
            // Same value that onBindViewHolder sets; onClick reads it as the position to toggle.
            itemView.setTag(position);
            // The first image becomes the generated share picture when a link is present
            if (position == 0 && !TextUtils.isEmpty(link)) {
                is_qrpic.setVisibility(View.VISIBLE);
                // Marks this view as showing the generated picture; the asynchronous callback
                // checks this mark before painting.
                imageView.setTag(R.string.pic_chooser, "1");
                Bitmap bitmap2 = null;
                if (!TextUtils.isEmpty(ShareActivity.SHARE_PIC_PATH)) {
                    bitmap2 = MyApp.imageLoader().imageCache().getBitmap(ShareActivity.SHARE_PIC_PATH);
                }
                // A null URL cancels any pending network load, so it cannot replace the generated
                // bitmap. A layout pass then shows the default image, so the bitmap is set as that
                // too.
                imageView.setImageUrl(null, MyApp.imageLoader());

                if (bitmap2 == null) {
                    // Builds the share picture from the product, this image's URL and the link;
                    // the callback may run after the holder has been rebound.
                    Utils.sharePicView(item, url, link, new Utils.ImageListener() {
                        @Override
                        public void onBitmapReceive(Bitmap bitmap) {
                            // From API 30 the bitmap goes to the gallery and its URI is kept in
                            // ShareActivity. Earlier versions write it to a file named by
                            // SHARE_PIC_PATH under Utils.filePath and have it scanned, but only
                            // when that name is set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ShareActivity.SHARE_PIC_URI = Utils.saveImageToGallery(bitmap);
                            } else {
                                if (!TextUtils.isEmpty(ShareActivity.SHARE_PIC_PATH)) {
                                    File f = new File(Utils.filePath(), ShareActivity.SHARE_PIC_PATH);
                                    BitmapUtils.toFile(bitmap, f);
                                    ShareActivity.scanFile(f);
                                }
                            }
                            if (!TextUtils.isEmpty(ShareActivity.SHARE_PIC_PATH)) {
                                // Caching under the same key lets the next bind of position 0 take
                                // the else branch instead of generating the picture again.
                                MyApp.imageLoader().imageCache().putBitmap(ShareActivity.SHARE_PIC_PATH, bitmap);
                            }

                            // Skips painting when the view has been rebound to another position,
                            // whose tag is then "2".
                            if ("1".equals(imageView.getTag(R.string.pic_chooser))) {
                                imageView.setDefaultImageBitmap(bitmap);
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } else {
                    TbkLog.e("ShareImageAdaper", "ShareImageAdaper:bitmap2 != null," + (imageView.getTag(R.string.pic_chooser)));

                    if ("1".equals(imageView.getTag(R.string.pic_chooser))) {
                        TbkLog.e("ShareImageAdaper", "ShareImageAdaper:bitmap2 != null,setImageBitmap," + (imageView.getTag(R.string.pic_chooser)));
                        imageView.setDefaultImageBitmap(bitmap2);
                        imageView.setImageBitmap(bitmap2);
                    }
                }
            } else {
                is_qrpic.setVisibility(View.GONE);
                imageView.setTag(R.string.pic_chooser, "2");
                // Clears a generated bitmap that a recycled view may still hold as its default, so
                // it is not shown as the placeholder here while the URL loads.
                imageView.setDefaultImageBitmap(null);
                imageView.setImageUrl(url, MyApp.imageLoader());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the key for toggling: tapping row 2 once adds 2, and tapping it again removes
        // 2.
        Integer tag = (Integer) v.getTag();
        if (this.selected.contains(tag)) {
            this.selected.remove(tag);
        } else {
            this.selected.add(tag);
        }
        // Rebinding every row refreshes every selection mark. It also rebinds position 0, which
        // finds its picture in the cache once it has been generated.
        notifyDataSetChanged();
    }

    public void select_all() {
        this.selected.clear();
        // Clearing first drops positions beyond the current count, such as the initial 0 when the
        // list is empty.
        for (int i = 0; i < getItemCount(); i++) {
            this.selected.add(i);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
