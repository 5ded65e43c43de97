/*
 * Shows settlement records as an expandable list. Each element of the JSON array is a group with a
 * title and a total, and its list array holds the group's child orders. The position-based lookups
 * getGroup and getChild feed getGroupView and getChildView. Those two reuse recycled views through
 * holders kept in the view tag, format amounts with Utils.convert2Point and format second-based
 * timestamps with dateFormat.
 */
package com.garleto.daka0401.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Must be non-null, and every group object must carry a list array, because the count and
     * child lookups call length and optJSONObject on them directly.
     */
    private JSONArray data;

    public SettlementAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getGroupCount() {
        return data.length();
    }

    @Override
    public int getChildrenCount(int section) {
        return data.optJSONObject(section).optJSONArray("list").length();
    }

    @Override
    public Object getGroup(int section) {
        return data.optJSONObject(section);
    }

    @Override
    public Object getChild(int section, int row) {
        return data.optJSONObject(section).optJSONArray("list").optJSONObject(row);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions: group ids are unique among groups, child ids only within their
        // group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        // A view is inflated only when none is offered for reuse. Its holder is stored in the tag
        // so later reuses skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settlement_group, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.title_tv = convertView.findViewById(R.id.title_tv);
            viewHolder.total_tv = convertView.findViewById(R.id.total_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // This local shadows the data field and holds only the group object.
        JSONObject data = (JSONObject) getGroup(groupPosition);
        viewHolder.title_tv.setText(data.optString("title"));
        viewHolder.total_tv.setText("¥ " + Utils.convert2Point(data.optString("total")));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_settlement, parent, false);
            viewHolder = new ChildViewHolder();
            viewHolder.title_tv = convertView.findViewById(R.id.title_tv);
            viewHolder.profit_tv = convertView.findViewById(R.id.profit_tv);
            viewHolder.created_at_tv = convertView.findViewById(R.id.created_at_tv);
            viewHolder.settement_at_tv = convertView.findViewById(R.id.settement_at_tv);
            viewHolder.amount_tv = convertView.findViewById(R.id.amount_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        JSONObject data = (JSONObject) getChild(groupPosition, childPosition);
        viewHolder.title_tv.setText(data.optString("title"));
        viewHolder.profit_tv.setText("¥ " + Utils.convert2Point(data.optString("expect")));
        // Both dates come from second-based fields; a missing field reads as 0 and is still
        // formatted.
        viewHolder.created_at_tv.setText("创建日期" + dateFormat(data.optLong("order_created_at")));
        viewHolder.settement_at_tv.setText("结算日期" + dateFormat(data.optLong("settlement_at")));
        viewHolder.amount_tv.setText("订单金额¥" + Utils.convert2Point(data.optString("payment_amount")));
        return convertView;
    }

    /**
     * Multiplies by 1000 because the stored values are seconds, then formats month-day hour:minute
     * with a new formatter on each call.
     */
    private String dateFormat(long time) {
        TbkLog.d("dateFormat", "dateFormat：" + time);
        Date date = new Date(time * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE);
        return dateFormat.format(date);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class GroupViewHolder {
        TextView title_tv;
        TextView total_tv;
    }

    static class ChildViewHolder {
        TextView title_tv;
        TextView profit_tv;
        TextView created_at_tv;
        TextView settement_at_tv;
        TextView amount_tv;
    }
}
