/*
 * Binds a JSONArray of income entries into adapter_income rows, one per array element;
 * onBindViewHolder passes the element at the row position to ListHolder.setData, which shows its
 * note, creation time and a signed amount.
 */
package com.garleto.daka0401.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.ListHolder> {

    private JSONArray list;
    public IncomeAdapter(JSONArray list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_income, parent, false);
        return new ListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        // The tag keeps the row position for any click handling on the item view.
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
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder {
        TextView title_tv;
        TextView time_tv;
        TextView amount_tv;

        ListHolder(@NonNull View view) {
            super(view);

            title_tv = view.findViewById(R.id.title_tv);
            time_tv = view.findViewById(R.id.time_tv);
            amount_tv = view.findViewById(R.id.amount_tv);
        }

        void setData(JSONObject info) {
            String title = info.optString("note");
            title_tv.setText(title);

            time_tv.setText(dateFormat(info.optLong("created_at")));

            // Only type 1 gets a plus sign; every other type, including a missing one read as 0,
            // is shown with a minus.
            int type=info.optInt("type");
            if(type==1){
                // amount is read as a string and handed to Utils.convert2Point for display.
                amount_tv.setText("+ ¥ " + Utils.convert2Point(info.optString("amount")));
            }else{
                amount_tv.setText("- ¥ " + Utils.convert2Point(info.optString("amount")));
            }

        }

        String dateFormat(long date) {
            TbkLog.d("dateFormat", "dateFormat：" + date);
            // created_at is in seconds, scaled to milliseconds, e.g. 90 becomes 90000, and then
            // formatted in the default time zone.
            Date dat = new Date(date * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
            return sdf.format(dat);
        }

    }
}
