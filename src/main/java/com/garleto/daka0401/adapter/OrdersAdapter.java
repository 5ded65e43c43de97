/*
 * Renders a JSON array of order records as a RecyclerView list, one row per object.
 * onCreateViewHolder makes each row view report taps to the adapter. The adapter forwards the row
 * position, stored in the view tag by onBindViewHolder, to the registered
 * OnRecycItemClickListener. ListHolder.setData fills a row from its object: an icon spliced into
 * the title, order number, note, picture, the order's relation to uid, tag, date, amount and
 * reward text. The copy button carries its order number in its own tag, and ListHolder.onClick
 * puts that number on the clipboard.
 */
package com.garleto.daka0401.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ListHolder> implements View.OnClickListener {
    /**
     * Order objects read by position; may be null, in which case the list shows no rows.
     */
    private JSONArray list;
    /**
     * Id of the current user, compared with each order's parent and grandpa fields; must not be
     * null, since setData calls equals on it.
     */
    private String uid;
    /**
     * Optional; row taps are ignored while it is null.
     */
    private OnRecycItemClickListener mItemClickListener;

    public OrdersAdapter(JSONArray array, String uid) {
        this.list = array;
        this.uid = uid;
    }

    @NonNull
    @Override
    public ListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_orders, parent, false);
        // The adapter handles taps for every row, so it must read the position from the tag set at
        // bind time rather than from the view itself.
        view.setOnClickListener(this);
        return new ListHolder(view);
    }

    public void setItemClickListener(OnRecycItemClickListener listener){
        this.mItemClickListener=listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        // Rebinding refreshes the tag, so a recycled view reports the position it currently shows.
        holder.itemView.setTag(position);
        holder.setData(list.optJSONObject(position), position);
    }

    @Override
    public int getItemCount() {
        return null != list ? list.length() : 0;
    }

    @Override
    public void onClick(View v) {
        if (null != mItemClickListener){
            // The cast relies on onBindViewHolder having stored an Integer position in the tag.
            mItemClickListener.onItemClick((Integer) v.getTag());
        }
    }

    @Override
    public long getItemId(int position) {
        TbkLog.e("OrdersAdapter", "OrdersAdapter:" + position);
        return position;
    }

    class ListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        NetworkImageView picture;
        TextView titleTv;
        TextView source_tag;
        TextView create_at;
        TextView spendTv;
        TextView awardTv;
        TextView order_no_tv;
        TextView note_tv;
        TextView order_tag;
        /**
         * Copy button; its tag holds the order number to copy, or an empty string.
         */
        View cp_btn;

        ListHolder(@NonNull View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
            titleTv = itemView.findViewById(R.id.titleTv);
            source_tag = itemView.findViewById(R.id.source_tag);
            create_at = itemView.findViewById(R.id.create_at);
            spendTv = itemView.findViewById(R.id.spendTv);
            awardTv = itemView.findViewById(R.id.awardTv);
            order_no_tv = itemView.findViewById(R.id.order_no_tv);
            cp_btn = itemView.findViewById(R.id.cp_btn);
            note_tv = itemView.findViewById(R.id.note_tv);
            order_tag=itemView.findViewById(R.id.order_tag);

        }

        void setData(JSONObject obj, long index) {
            String title = "";
            // The leading space is a placeholder character that the icon ImageSpan replaces, so
            // the title text starts right after the icon.
            SpannableString span = new SpannableString(" " + obj.optString("title"));
            int resid = R.mipmap.dy;

            title = "" + obj.optString("title");
            // Pick the platform icon shown in front of the title
            if (!title.startsWith("[抖音]")) {
                // Traced by is_pdd: 6 or 56, 5, 4, 3, 2 and 1 each pick their own icon, while 7
                // keeps the default dy icon, as does any title starting with the bracketed prefix.
                // Any other value falls through to is_tmall. For example, is_pdd 0 with is_tmall 1
                // gives tmail2, is_pdd 0 with is_tmall 0 gives taobao2, and is_pdd 9 with is_tmall
                // 0 gives others2. A missing is_pdd reads as 0.
                if (obj.optInt("is_pdd") == 6||obj.optInt("is_pdd") == 56) {
                    resid = R.mipmap.elek;
                } else if (obj.optInt("is_pdd") == 5) {//美团卡券
                    resid = R.mipmap.mtk;
                } else if (obj.optInt("is_pdd") == 4) {//苏宁
                    resid = R.mipmap.sn2;
                } else if (obj.optInt("is_pdd") == 3) {//唯品会
                    resid = R.mipmap.wph2;
                } else if (obj.optInt("is_pdd") == 2) {//京东
                    resid = R.mipmap.jd2;
                } else if (obj.optInt("is_pdd") == 1) {//拼多多
                    resid = R.mipmap.pdd2;
                } else if (obj.optInt("is_pdd") != 7) {
                    if (obj.optInt("is_tmall", 0) == 1) {//天猫
                        resid = R.mipmap.tmail2;
                    } else if (obj.optInt("is_pdd", 0) == 0) {//淘宝
                        resid = R.mipmap.taobao2;
                    } else {
                        resid = R.mipmap.others2;
                    }
                }
            }

            // Bounds must be set before the drawable is wrapped in an ImageSpan, which sizes the
            // span from them; here the icon keeps its intrinsic size.
            Drawable drawable = MyApp.context().getResources().getDrawable(resid);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span_drawable = null;
            // ALIGN_CENTER exists only from API 29, so older versions align the icon to the text
            // baseline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                span_drawable = new ImageSpan(drawable, ImageSpan.ALIGN_CENTER);
            } else {
                span_drawable = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            }
            // The span covers index 0 only, the placeholder space, which exists even when the
            // title is empty.
            span.setSpan(span_drawable, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTv.setText(span);

            String order = obj.optString("order_no");
            if (!TextUtils.isEmpty(order)) {
                order_no_tv.setText("订单号 " + order);
                // The tag is set on every bind, to the number or to an empty string, so a recycled
                // row never copies a previous order's number.
                cp_btn.setTag(order);
            } else {
                order_no_tv.setText("    ");
                cp_btn.setTag("");
            }
            cp_btn.setOnClickListener(this);

            String note = obj.optString("note");
            if (!TextUtils.isEmpty(note)) {
                note_tv.setText(note);
            } else {
                note_tv.setText("    ");
            }
            cp_btn.setOnClickListener(this);

            picture.setErrorImageResId(R.mipmap.default_box);
            picture.setDefaultImageResId(R.mipmap.default_box);
            // Appending the row index makes the request URL differ per position, so the same
            // picture at two positions is requested under two different URLs.
            picture.setImageUrl(obj.optString("pic") + "?i=" + index, MyApp.imageLoader());
            // The parent match is checked first, so an order whose parent and grandpa both equal
            // uid gets the first label. The three outcomes also differ in their enabled and
            // selected flags: false/false, true/true and true/false.
            if (uid.equals(obj.optString("parent"))) {
                source_tag.setText("徒弟");
                source_tag.setEnabled(false);
                source_tag.setSelected(false);
            } else if (uid.equals(obj.optString("grandpa"))) {
                source_tag.setText("徒孙");
                source_tag.setEnabled(true);
                source_tag.setSelected(true);
            } else {
                source_tag.setText("自己");
                source_tag.setEnabled(true);
                source_tag.setSelected(false);
            }

            String tag = obj.optString("tag");
            if (!TextUtils.isEmpty(tag)) {
                order_tag.setText(tag);
                order_tag.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE removes the tag's space from the row when the order
                // has no tag.
                order_tag.setVisibility(View.GONE);
            }

            // Times are seconds since the epoch. A positive settlement_at is shown with its own
            // label. Otherwise the creation time is shown with the other label, even when it is 0
            // or missing.
            long createtime = obj.optLong("settlement_at");
            if (createtime > 0) {
                create_at.setText("收货时间 " + dateFormat(createtime));
            } else {
                createtime = obj.optLong("order_created_at");
                create_at.setText("下单时间 " + dateFormat(createtime));
            }
            spendTv.setText("消费金额：¥" + Utils.convert2Point(obj.optString("payment_amount")));

            // An order_status of -1 takes precedence over settlement status, and such an order
            // shows its label with no amount. Otherwise settlement_status 1 picks the paid label
            // and any other value the estimate label, both showing the expect amount.
            if (obj.optInt("order_status") == -1) {
                awardTv.setText("失效订单");
            } else if (obj.optInt("settlement_status") == 1) {
                awardTv.setText("已发奖励：¥" + Utils.convert2Point(obj.optString("expect")));
            } else {
                awardTv.setText("奖励预估：¥" + Utils.convert2Point(obj.optString("expect")));
            }
        }

        /**
         * Converts seconds to milliseconds and formats month, day, hour and minute in the device's
         * default time zone, building a new formatter on each call.
         */
        String dateFormat(long time) {
            TbkLog.d("dateFormat", "dateFormat：" + time);
            Date date = new Date(time * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE);
            return dateFormat.format(date);
        }

        @Override
        public void onClick(View v) {
            // Handles the copy button only, whose tag setData always fills with a String. An empty
            // tag or a missing clipboard service shows the failure toast.
            ClipboardManager clipboardManager = (ClipboardManager) MyApp.context().getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboardManager) {
                if (!TextUtils.isEmpty((String) v.getTag())) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("订单号", v.getTag() + ""));
                    MyToast.Toast("复制成功");
                } else {
                    MyToast.Toast("复制失败");
                }

            } else {
                MyToast.Toast("复制失败");
            }
        }
    }
}
