/*
 * Shows a JSONArray of image records as rows from adapter_image, with an optional header view
 * taking position 0 so each record sits one adapter position later. ListHolder.setData loads the
 * image from url, adding https: to protocol-relative values, or else from pic, and rescales the
 * view height from the record's width and height against MyApp.width to keep the aspect ratio.
 */
package com.garleto.daka0401.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageAdaper extends RecyclerView.Adapter<ImageAdaper.ListHolder> {

    private JSONArray datas;

    private static final int TYPE_HEADER = 0;  //说明有headerView

    private static final int TYPE_NORMAL = 1;  //说明是正常Item

    private View mHeaderView;

    public ImageAdaper(JSONArray datas) {
        this.datas = datas;
    }

    /**
     * 给HeaderView提供的set方法
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // Reports a row appearing at position 0 so the existing rows shift down.
        notifyItemInserted(0);
    }

    /**
     * 复写getItemViewType
     */
    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null) {
            return TYPE_NORMAL;
        }
        if (position == 0) {
            //第一个item应该加载Header
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            // The header holder wraps the existing view; its constructor skips the lookup, so
            // imageView stays null for it.
            return new ListHolder(mHeaderView);
        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_image, parent, false);
            return new ListHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);

        if (mHeaderView == null) {
            JSONObject info = datas.optJSONObject(position);
            holder.setData(info);
        } else {
            //正常情况下获取info的方法
            JSONObject info = datas.optJSONObject(position - 1);
            // At position 0 this reads index -1, which optJSONObject answers with null; setData
            // then returns at once for the header holder, before touching that record.
            holder.setData(info);
        }
    }

    @Override
    public int getItemCount() {
        if (mHeaderView == null) {   //当Header为Null时，就正常Count
            return datas != null ? datas.length() : 0;
        }
        return datas != null ? datas.length() + 1 : 1;
        //datas数量+1，为什么返回1，因为是当datas为null情况下，实际返回1，是返回出mHeader，方至于为什么空出来的地方为什么会有HeaderView，因为最开始空出来了
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {
        NetworkImageView imageView;

        ListHolder(@NonNull View view) {
            super(view);
            if (view == mHeaderView) return;

            imageView = view.findViewById(R.id.imageView);
        }

        void setData(JSONObject info) {
            // Guards the header holder, whose imageView is null and whose record is null at
            // position 0.
            if (itemView == mHeaderView) return;

            String url = info.optString("url");

            if (!TextUtils.isEmpty(url)) {

                // A URL starting with // has no scheme, so https: is added before it goes to the
                // loader.
                if (url.startsWith("//")) {
                    url = "https:" + url;
                }

                imageView.setImageUrl(url, MyApp.imageLoader());

                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Scales the height to the screen width while keeping the aspect ratio. For
                // example, width 1080 and a 750x1000 image give 1080*1000/750 = 1440. Multiplying
                // first keeps integer precision; without a width the height stays as laid out. The
                // cast requires the view's parent in adapter_image to be a LinearLayout.
                if (info.optInt("width") > 0) {
                    ll.height = MyApp.width * info.optInt("height") / info.optInt("width");
                    imageView.setLayoutParams(ll);
                }

            } else {
                // The pic fallback uses the URL as given and resizes only when a size object with
                // a width is present.
                url = info.optString("pic");
                if (!TextUtils.isEmpty(url)) {
                    imageView.setImageUrl(url, MyApp.imageLoader());

                    JSONObject size = info.optJSONObject("size");
                    // Requiring width > 0 also keeps the division below from dividing by zero.
                    if (size != null && size.optInt("width") > 0) {
                        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        ll.height = MyApp.width * size.optInt("height") / size.optInt("width");
                        imageView.setLayoutParams(ll);
                    }
                }
            }
        }

    }

}
