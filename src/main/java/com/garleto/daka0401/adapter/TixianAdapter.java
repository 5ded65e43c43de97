/*
 * Displays a JSON array of entries as a plain RecyclerView list. Each row shows the title, time
 * and amount strings of its object exactly as stored, with no formatting and no click handling in
 * the adapter.
 */
package com.garleto.daka0401.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TixianAdapter extends RecyclerView.Adapter<TixianAdapter.ListHolder> {
    /**
     * May be null, which yields an empty list.
     */
    private JSONArray list;

    public TixianAdapter(JSONArray array) {
        this.list = array;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_income, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return null != list ? list.length() : 0;
    }


    class ListHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        TextView time_tv;
        TextView amount_tv;

        ListHolder(@NonNull View itemView) {
            super(itemView);
            title_tv = itemView.findViewById(R.id.title_tv);
            time_tv = itemView.findViewById(R.id.time_tv);
            amount_tv = itemView.findViewById(R.id.amount_tv);
        }

        /**
         * optString returns an empty string for a missing key, so absent fields leave blank text
         * instead of failing.
         */
        void setData(JSONObject item) {
            title_tv.setText(item.optString("title"));
            time_tv.setText(item.optString("time"));
            amount_tv.setText(item.optString("amount"));
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
