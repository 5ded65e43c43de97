/*
 * Renders a JSONArray of product records as RecyclerView rows, with an optional header view that,
 * once set, takes adapter position 0 and moves every record down by one. getItemViewType,
 * onCreateViewHolder, onBindViewHolder and getItemCount all check mHeaderView, so the header
 * offset must be applied the same way everywhere: binding reads record position - 1 and the select
 * button is tagged with that record index, while the row's own tag keeps the raw adapter position.
 * ListHolder.setData picks a platform badge, sales line, commission or subsidy line, coupon and
 * price lines from the record's fields. The select listener is attached when a holder is created
 * and the video listener when it is bound, so each must be set before that step to reach a row.
 */
package com.garleto.daka0401.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.ListHolder> implements View.OnClickListener {

    /**
     * Held by reference and read on every bind and count.
     */
    private JSONArray datas;
    /**
     * When true, each non-header row shows item_select wired to mSelectClickListener, and the
     * video button stays hidden.
     */
    private boolean xuanpin;
    /**
     * 1 switches the commission line to the tlj subsidy value; any other value shows the expect
     * field.
     */
    private int type = 0;

    /**
     * When true, rows use the adapter_goods2 layout and a struck-through original price; when
     * false, adapter_goods and a platform-labelled price.
     */
    private boolean search;

    private static final int TYPE_HEADER = 0;  //说明有headerView

    private static final int TYPE_NORMAL = 1;  //说明是正常Item

    /**
     * Null means no header; when set, this one shared view is returned for position 0 and is never
     * inflated or bound.
     */
    private View mHeaderView;

    public GoodsAdapter(JSONArray datas) {
        this.datas = datas;
        this.xuanpin = false;
        search = true;
    }

    public GoodsAdapter(JSONArray datas, int type) {
        this.datas = datas;
        this.xuanpin = false;
        search = true;
        this.type = type;
    }

    public GoodsAdapter(JSONArray datas, boolean xuanpin) {
        // Runs the plain constructor first, then overrides xuanpin.
        this(datas);
        this.xuanpin = xuanpin;

    }

    public void setSearch(boolean search) {
    }

    private OnRecycItemClickListener mItemClickListener ;
    @Override
    public void onClick(View v) {
        if (null != mItemClickListener) {
            // The tag is the raw adapter position from onBindViewHolder, so with a header the
            // listener receives the record index plus one.
            mItemClickListener.onItemClick((int)v.getTag());
        }
    }

    public void setItemClickListener(OnRecycItemClickListener itemClickListener){
        this.mItemClickListener = itemClickListener;
    }

    private View.OnClickListener mSelectClickListener;
    public void setSelectClickListener(View.OnClickListener onClickListener) {
        this.mSelectClickListener = onClickListener;
    }

    public void refreshLevel() {
    }

    private View.OnClickListener mVideoClickListener;
    public void setVideoClickListener(View.OnClickListener videoClickListener) {
        this.mVideoClickListener = videoClickListener;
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
        // The header holder wraps the existing view, so the header skips inflation and the child
        // lookups.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ListHolder(mHeaderView);
        } else {
            View view;
            if (search) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_goods2, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_goods, parent, false);
            }

            //给子条目设置点击事件
            view.setOnClickListener(this);

            return new ListHolder(view);
        }


    }

    @Override
    public void onBindViewHolder(@NonNull ListHolder holder, int position) {
        // This raw adapter position is what onClick passes to the item listener.
        holder.itemView.setTag(position);

        if (mHeaderView == null) {
            JSONObject info = datas.optJSONObject(position);
            holder.setData(info, search, position);
        } else {
            //正常情况下获取info的方法
            if (position >= 1) {
                JSONObject info = datas.optJSONObject(position - 1);
                holder.setData(info, search, position);
            }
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
        TextView title;
        TextView priceTv;
        TextView endpriceTv;
        TextView coupon;
        NetworkImageView pictureView;
        View couponView;
        View item_select;

        TextView volume, expect;
        TextView seller;
        TextView seller_icon;
        View videoBtn;

        ListHolder(@NonNull View view) {
            super(view);

            // Lookups are skipped for the header, leaving every field null, which is why
            // onBindViewHolder never calls setData for position 0.
            if (view == mHeaderView) {
                return;
            }

            title = view.findViewById(R.id.title);
            priceTv = view.findViewById(R.id.price);
            endpriceTv = view.findViewById(R.id.endprice);
            coupon = view.findViewById(R.id.coupon);
            volume = view.findViewById(R.id.volume);
            expect = view.findViewById(R.id.expect);
            seller = view.findViewById(R.id.seller);
            seller_icon = view.findViewById(R.id.seller_icon);
            videoBtn = view.findViewById(R.id.video);
            pictureView = view.findViewById(R.id.picture);
            couponView = view.findViewById(R.id.couponView);

            // The select listener is attached here, once per holder, so setSelectClickListener
            // reaches only holders created after it is called.
            item_select = view.findViewById(R.id.item_select);
            //如果是选品状态
            if (xuanpin) {
                item_select.setVisibility(View.VISIBLE);
                //给选中按钮设置点击事件
                item_select.setOnClickListener(mSelectClickListener);
            } else {
                item_select.setVisibility(View.GONE);
            }

        }

        String dateFormat(long date) {
            TbkLog.d("dateFormat", "dateFormat：" + date);
            Date dat = new Date(date * 1000);
            // Shorter month-day pattern for the last-visit line; the input is in seconds, scaled
            // to milliseconds and shown in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE);
            return sdf.format(dat);
        }

        void setData(JSONObject info, boolean search, int position) {

            // The leading space is a placeholder character that the badge ImageSpan covers at
            // index 0.
            SpannableString spannableString = new SpannableString(" " + info.optString("title"));

            // The select button carries the record index rather than the adapter position, so with
            // a header, adapter position 3 gives tag 2.
            if (mHeaderView == null) {
                item_select.setTag(position);
            } else {
                item_select.setTag(position - 1);
            }

            int pdd = info.optInt("is_pdd", 0);
            int badgeRes;
            // is_pdd picks the badge; 0 and any unlisted code, e.g. 5, both fall back to the
            // is_tmall choice.
            switch (pdd) {
                case 0:
                    boolean istmail = info.optInt("is_tmall", 0) == 1;
                    badgeRes = istmail ? R.mipmap.tmail2 : R.mipmap.taobao2;
                    break;
                case 1:
                    badgeRes = R.mipmap.pdd2;
                    break;
                case 2:
                    badgeRes = R.mipmap.jd2;
                    break;
                case 3:
                    badgeRes = R.mipmap.wph2;
                    break;
                case 4:
                    badgeRes = R.mipmap.sn2;
                    break;
                case 7:
                    badgeRes = R.mipmap.dy;
                    break;
                default:
                    boolean istma = info.optInt("is_tmall", 0) == 1;
                    badgeRes = istma ? R.mipmap.tmail2 : R.mipmap.taobao2;
                    break;
            }

            Drawable drawable = MyApp.context().getResources().getDrawable(badgeRes);
            // An ImageSpan draws nothing for a drawable without bounds, so it is sized to its
            // intrinsic dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span;

            // ALIGN_CENTER exists only from API 29, so older devices use baseline alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER);
            } else {
                span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            }
            // Only the first character, the placeholder space, is covered, leaving the title text
            // as it is.
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(spannableString);

            pictureView.setErrorImageResId(R.mipmap.default_box);
            pictureView.setDefaultImageResId(R.mipmap.default_box);
            String url = info.optString("picture");
            TbkLog.e("GoodsAdapter", "GoodsAdapter:" + position);
            // An empty URL clears the bitmap directly; otherwise a load starts only when the URL
            // differs from the one kept in the tag, so rebinding the same record does not reload
            // it.
            if (TextUtils.isEmpty(url)) {
                pictureView.setImageBitmap(null);
            } else if (!url.equals(pictureView.getTag())) {
                pictureView.setImageUrl(url, MyApp.imageLoader());
            }
            // Records the last bound URL, empty included, for the comparison above on the next
            // bind.
            pictureView.setTag(url);

            // The button shows only outside xuanpin mode, with a video listener set and a
            // non-empty video_url.
            if (!xuanpin && mVideoClickListener != null && !TextUtils.isEmpty(info.optString("video_url"))) {
                videoBtn.setVisibility(View.VISIBLE);
            } else {
                videoBtn.setVisibility(View.GONE);
            }
            // The URL rides on the button's tag so the shared listener can tell which record was
            // tapped.
            videoBtn.setTag(info.optString("video_url"));
            videoBtn.setOnClickListener(mVideoClickListener);

            // Priority is last-visit time, then note, then show_volume, then a count built from
            // volume; each branch sets colour and size again because a recycled row keeps whatever
            // the previous record left.
            if (!TextUtils.isEmpty(info.optString("lastvisit"))) {
                volume.setTextColor(Color.parseColor("#A2A2A2"));
                volume.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                long last = info.optLong("lastvisit");
                volume.setText("上次浏览：" + dateFormat(last));
            } else if (!TextUtils.isEmpty(info.optString("note"))) {
                volume.setTextColor(Color.parseColor("#FF2020"));
                volume.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                volume.setText(info.optString("note"));
            } else {
                volume.setTextColor(Color.parseColor("#A2A2A2"));
                volume.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                if (!TextUtils.isEmpty(info.optString("show_volume"))) {
                    volume.setText(info.optString("show_volume"));
                } else {
                    int v = info.optInt("volume");
                    String s = "月销量 ";
                    // A different label prefix is used when is_pdd is 2.
                    if (pdd == 2) {
                        s="评论数 ";
                    }
                    // From 100000 up, whole ten-thousands come from integer division, e.g. 123456
                    // gives 12万; from 10000 to 99999, one decimal is kept, e.g. 12345 gives 1.2万;
                    // smaller counts are shown as they are.
                    if (v >= 100000) {
                        volume.setText(s + (v / 10000) + "万");
                    } else if (v >= 10000) {
                        // The format follows the default locale, and one fraction digit with
                        // HALF_EVEN rounding turns 12500 / 10000.0 = 1.25 into 1.2.
                        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                        format.setMaximumFractionDigits(1);
                        volume.setText(s + format.format(v / 10000.0) + "万");
                    } else {
                        volume.setText(s + v);
                    }
                }
            }

            if (type == 1) {
                expect.setText("补贴：¥" + Utils.convert2Point(info.optInt("tlj")));
            } else {
                expect.setText("预估佣金：¥" + Utils.convert2Point(info.optInt("expect")));
            }


            int value = info.optInt("coupon_value");

            String coupon_desc = info.optString("coupon_desc");
            // A coupon_desc containing 折券 takes precedence over coupon_value and is shown with
            // that text shortened to 折; otherwise a positive coupon_value is shown in yuan, and
            // with neither the coupon block is hidden.
            if (!TextUtils.isEmpty(coupon_desc) && coupon_desc.contains("折券")) {
                coupon_desc = coupon_desc.replace("折券", "折");
                coupon.setText(coupon_desc);
                couponView.setVisibility(View.VISIBLE);
            } else if (value > 0) {
                coupon.setText(Utils.convertMax2Point(value) + "元");
                couponView.setVisibility(View.VISIBLE);
            } else {
                couponView.setVisibility(View.GONE);
            }
            // Selection state comes from the record's selected flag, so it carries over when rows
            // are recycled; a missing flag shows unselected.
            item_select.setSelected(info.optBoolean("selected"));
            // seller and seller_icon can be missing from the inflated layout, hence the null
            // checks; empty values fall back to fixed placeholder text.
            if (seller != null) {
                seller.setText(info.optString("seller"));
                if(TextUtils.isEmpty(info.optString("seller"))){
                    seller.setText("未知");
                }else{
                    seller.setText(info.optString("seller"));
                }
            }
            if (seller_icon != null) {
                if(TextUtils.isEmpty(info.optString("shop_type"))){
                    seller_icon.setText("店铺");
                }else {
                    seller_icon.setText(info.optString("shop_type"));
                }
            }
            int price = info.optInt("price");
            int endprice = info.optInt("endprice");
            endpriceTv.setText("¥" + Utils.convertMax2Point(endprice));
            // In search mode, the original price is shown struck through only when it differs from
            // endprice; when the two are equal, the line is blanked.
            if (search) {
                if (price == endprice)
                    priceTv.setText("");
                else {
                    priceTv.setText("¥" + Utils.convertMax2Point(info.optInt("price")));
                    priceTv.setPaintFlags(priceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else {
                // Otherwise the price gets a platform label chosen by is_pdd, and any unlisted
                // code gets the last, default label.
                if (info.optInt("is_pdd", 0) == 4) {
                    priceTv.setText("苏宁价 ¥" + Utils.convertMax2Point(price));
                } else if (info.optInt("is_pdd", 0) == 3) {
                    priceTv.setText("唯品会价 ¥" + Utils.convertMax2Point(price));
                } else if (info.optInt("is_pdd", 0) == 2) {
                    priceTv.setText("京东价 ¥" + Utils.convertMax2Point(price));
                } else if (info.optInt("is_pdd", 0) == 1) {
                    priceTv.setText("拼多多价 ¥" + Utils.convertMax2Point(price));
                } else if (info.optInt("is_pdd", 0) == 7) {
                    priceTv.setText("抖音价 ¥" + Utils.convertMax2Point(price));
                }else{
                    priceTv.setText("淘宝价 ¥" + Utils.convertMax2Point(price));
                }
            }

        }

    }
}
