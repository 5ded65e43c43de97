/*
 * Binds a JSONArray of follower records into rows inflated from adapter_fans, one row per array
 * element. onBindViewHolder takes the element at the row position, and ListHolder.setData copies
 * its nickname, avatar URL, registration time and display mobile into the row's views. The array
 * is kept as passed and read on every bind, so its length at that moment decides the row count.
 */
package com.garleto.daka0401.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.TbkLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ListHolder> {

    private JSONArray list;
    public FansAdapter(JSONArray list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fans, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        // The tag keeps the row position so click handling on the item view can read it back; this
        // adapter attaches no click listener itself.
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        // A null array is treated as empty, giving zero rows.
        return list != null ? list.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so one id can point at a different record after the
        // array changes.
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {
        TextView name_tv;
        TextView time_tv;
        TextView mobile_tv;
        NetworkImageView avatarView;

        ListHolder(@NonNull View view) {
            super(view);

            avatarView = view.findViewById(R.id.avatarView);
            name_tv = view.findViewById(R.id.name_tv);
            time_tv = view.findViewById(R.id.time_tv);
            mobile_tv = view.findViewById(R.id.mobile_tv);
        }

        void setData(JSONObject info) {
            String nickname = info.optString("ori_nickname");
            name_tv.setText(nickname);

            // Both placeholders are set before setImageUrl so a recycled row shows the default
            // avatar while loading and on failure, not the previous row's picture.
            avatarView.setErrorImageResId(R.mipmap.default_avatar);
            avatarView.setDefaultImageResId(R.mipmap.default_avatar);
            avatarView.setImageUrl(info.optString("picture"), MyApp.imageLoader());

            // reg_at is read as seconds; a missing key reads as 0.
            time_tv.setText(dateFormat(info.optLong("reg_at")));

            String mobile = info.optString("show_mobile");
            mobile_tv.setText(mobile);
        }

        String dateFormat(long date) {
            TbkLog.d("dateFormat", "dateFormat：" + date);
            // Seconds are scaled to the milliseconds Date expects, e.g. 90 becomes 90000;
            // formatting then uses the device's default time zone.
            Date dat = new Date(date * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
            return sdf.format(dat);
        }

    }
}
