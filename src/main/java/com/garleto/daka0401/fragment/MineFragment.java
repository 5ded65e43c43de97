/*
 * Shows the user's profile, balance and three panel figures from the "user" SharedPreferences, and
 * sends taps on the screen's buttons to other activities. Views are looked up once per created
 * view in initView, and updateUserInfoView then redraws them from the stored values. Whenever the
 * fragment resumes or is unhidden, the stored values are drawn first. userinfoApi then fetches
 * fresh data, which NetUtils.storeUserInfo saves before the screen is redrawn. Most buttons check
 * for an access token and send a user without one to Reg2Activity. The orders, fans-view and
 * earnings buttons also require a stored level of 2.
 */
package com.garleto.daka0401.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.DuihuanActivity;
import com.garleto.daka0401.activity.EarningsActivity;
import com.garleto.daka0401.activity.FansActivity;
import com.garleto.daka0401.activity.InviteActivity;
import com.garleto.daka0401.activity.OrdersActivity;
import com.garleto.daka0401.activity.Reg2Activity;
import com.garleto.daka0401.activity.ServiceActivity;
import com.garleto.daka0401.activity.SettingActivity;
import com.garleto.daka0401.activity.SupervipActivity;
import com.garleto.daka0401.activity.VisitActivity;
import com.garleto.daka0401.activity.WebActivity;
import com.garleto.daka0401.activity.WithdrawalActivity;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomNetworkImageView;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.NetUtils;
import com.garleto.daka0401.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so every button wired in initView shares the one onClick,
 * which tells them apart by view id.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled by initView during onActivityCreated, before onResume first redraws them.
     */
    private CustomNetworkImageView avatarView;
    private TextView nickTv;
    private TextView balanceTv;

    private View loginView;
    private View unloginView;

    /**
     * Shown together with loginView when a token is stored, and hidden with it otherwise.
     */
    private View overview;
    /**
     * The three panel value and label texts, filled from the stored "panel" JSON string.
     */
    private TextView panel_0_value_tv;
    private TextView panel_1_value_tv;
    private TextView panel_2_value_tv;
    private TextView panel_0_text_tv;
    private TextView panel_1_text_tv;
    private TextView panel_2_text_tv;

    /**
     * Hidden by noticeStatus on each refresh, and also by its own dismiss button.
     */
    private View notice_box;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fresh layout is inflated each time; the views in it are looked up later, in initView,
        // not here.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the first onResume, so the view fields exist when updateUserInfoView first
        // uses them.
        initView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment switched by show and hide gets no onResume, so becoming visible again runs
        // the same refresh as onResume.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The stored values are drawn first so the screen fills at once; the server reply then
            // redraws it.
            updateUserInfoView();
            userinfoApi();
            noticeStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so values saved while another activity was in
        // front are shown on return.
        updateUserInfoView();
        userinfoApi();
        noticeStatus();
    }

    private void noticeStatus() {
        // The box is hidden on every refresh, whatever state it was in before.
        notice_box.setVisibility(View.GONE);
    }

    private void initView() {
        // Skipped when the fragment is not attached. getView is non-null here because this runs
        // from onActivityCreated, after onCreateView returned the layout.
        if (!isAdded()) { return; }

        View view = getView();
        avatarView = view.findViewById(R.id.avatarView);
        nickTv = view.findViewById(R.id.nickTv);
        balanceTv = view.findViewById(R.id.balanceTv);
        loginView = view.findViewById(R.id.loginView);
        unloginView = view.findViewById(R.id.unloginView);

        overview = view.findViewById(R.id.overview);
        panel_0_value_tv = view.findViewById(R.id.panel_0_value);
        panel_1_value_tv = view.findViewById(R.id.panel_1_value);
        panel_2_value_tv = view.findViewById(R.id.panel_2_value);
        panel_0_text_tv = view.findViewById(R.id.panel_0_text);
        panel_1_text_tv = view.findViewById(R.id.panel_1_text);
        panel_2_text_tv = view.findViewById(R.id.panel_2_text);

        notice_box = view.findViewById(R.id.notice_box);

        avatarView.setOnClickListener(this);
        view.findViewById(R.id.notice_box_dismiss).setOnClickListener(this);
        view.findViewById(R.id.openNotice).setOnClickListener(this);
        view.findViewById(R.id.mine_withdraw).setOnClickListener(this);
        view.findViewById(R.id.loginBtn).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_0).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_1).setOnClickListener(this);
        view.findViewById(R.id.earningsBox_2).setOnClickListener(this);
        view.findViewById(R.id.faq_btn).setOnClickListener(this);
        view.findViewById(R.id.quan_btn).setOnClickListener(this);
        view.findViewById(R.id.visit_btn).setOnClickListener(this);
        view.findViewById(R.id.service_btn).setOnClickListener(this);
        view.findViewById(R.id.orders_box).setOnClickListener(this);
        view.findViewById(R.id.fans_box).setOnClickListener(this);
        view.findViewById(R.id.invite_box).setOnClickListener(this);
        view.findViewById(R.id.my_fans_view).setOnClickListener(this);

        NetworkImageView bannerView = view.findViewById(R.id.bannerView);
        // The banner shows a bundled image resource; no image URL is set on it here.
        bannerView.setDefaultImageResId(R.mipmap.vipbanner);
        bannerView.setOnClickListener(this);
    }

    /*********
     * 更新用户资料显示
     */
    private void updateUserInfoView() {
        // Bails out when detached, because the userinfoApi reply can arrive after the fragment has
        // left.
        if (!isAdded()) {
            return;
        }

        // The login state shown here comes from the stored "accesstoken" value. An empty or
        // missing value shows unloginView and hides both the login area and the overview.
        SharedPreferences sp = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        String token = sp.getString("accesstoken", "");
        if (!TextUtils.isEmpty(token)) {
            loginView.setVisibility(View.VISIBLE);
            overview.setVisibility(View.VISIBLE);
            unloginView.setVisibility(View.GONE);
        } else {
            loginView.setVisibility(View.GONE);
            overview.setVisibility(View.GONE);
            unloginView.setVisibility(View.VISIBLE);
        }

        String avatar = sp.getString("avatar", "");
        // The default and error images are set before setImageUrlCircle runs, and that call is
        // made only for a non-empty avatar.
        avatarView.setDefaultImageResId(R.mipmap.default_avatar);
        avatarView.setErrorImageResId(R.mipmap.default_avatar);
        if (!TextUtils.isEmpty(avatar)) {
            avatarView.setImageUrlCircle(avatar);
        }

        String nickname = sp.getString("nickname", "");
        if (!TextUtils.isEmpty(nickname)) {
            nickTv.setText(nickname);
        } else {
            // An empty or missing nickname shows this fixed placeholder text.
            nickTv.setText("木有名字");
        }

        // The balance is stored as an int and formatted by Utils.convertMax2Point; a missing value
        // goes through it as 0.
        int balance = sp.getInt("balance", 0);
        balanceTv.setText("¥ " + Utils.convertMax2Point(balance));

        // All six panel texts come from one stored JSON string. optString gives "" for any missing
        // key, and JSON that fails to parse is logged and leaves the previous texts in place.
        String panel = sp.getString("panel", "");
        if (!TextUtils.isEmpty(panel)) {
            try {
                JSONObject panelJson = new JSONObject(panel);
                panel_0_text_tv.setText(panelJson.optString("panel_0_text"));
                panel_1_text_tv.setText(panelJson.optString("panel_1_text"));
                panel_2_text_tv.setText(panelJson.optString("panel_2_text"));

                panel_0_value_tv.setText(panelJson.optString("panel_0_value"));
                panel_1_value_tv.setText(panelJson.optString("panel_1_value"));
                panel_2_value_tv.setText(panelJson.optString("panel_2_value"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*****************
     * 个人信息
     */
    protected void userinfoApi() {
        // Without a token no request is sent, and the locally stored view stays as drawn.
        if (TextUtils.isEmpty(NetUtils.accesstoken())) { return; }

        ContentValues params = new ContentValues();

        apiAsyncTask = new ApiAsyncTask();
        apiAsyncTask.execute(NetUtils.API_INFO, params, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, String msg, JSONObject json) {
                // Only a 200 reply is stored and redrawn; any other code is ignored without a
                // message, leaving the cached values on screen.
                if (code == 200) {
                    // 存储用户基本数据
                    NetUtils.storeUserInfo(json);
                    updateUserInfoView();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (!isAdded() && activity == null) {
            return;
        }

        // The banner opens SupervipActivity with no token check.
        if (v.getId() == R.id.bannerView) {
            activity.startActivity(new Intent(activity, SupervipActivity.class));
        } else if (v.getId() == R.id.openNotice) {
            // Opens the app's system settings page through JumpUtils.
            JumpUtils.toAppSettingActivity(getActivity());
        } else if (v.getId() == R.id.notice_box_dismiss) {
            notice_box.setVisibility(View.GONE);
        } else if (v.getId() == R.id.loginBtn) {
            startActivity(new Intent(getActivity(), Reg2Activity.class));
        } else if (v.getId() == R.id.mine_withdraw) {
            // 进入提现界面
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                activity.startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                // With a token, the stored mobile decides the next step. With no mobile, the bind
                // flow starts through Utils.openShanYanBind and nothing else happens. Otherwise a
                // stored withdraw_url opens in WebActivity, and without one WithdrawalActivity
                // opens.
                SharedPreferences spUser = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                String mobile = spUser.getString("mobile", "");
                String alipay = spUser.getString("alipay", "");
                String id_number = spUser.getString("id_number", "");
                int need_id = spUser.getInt("need_id", 0);
                String withdraw_url = spUser.getString("withdraw_url", "");

                if (TextUtils.isEmpty(mobile)) {
                    Utils.openShanYanBind(activity);
                    return;
                }

                if (!TextUtils.isEmpty(withdraw_url)) {
                    Intent mineIntent = new Intent(activity, WebActivity.class);
                    mineIntent.putExtra("title", "用户提现");
                    mineIntent.putExtra("url", withdraw_url);
                    activity.startActivity(mineIntent);
                } else {
                    activity.startActivity(new Intent(activity, WithdrawalActivity.class));
                }
            }
        } else if (v.getId() == R.id.setting) {
            // 个人资料设置
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                startActivity(new Intent(activity, SettingActivity.class));
            }
        } else if (v.getId() == R.id.my_fans_view) {
            // 我的粉丝
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                // Only level 2 reaches EarningsActivity. Any other stored level, including a
                // missing one read as 0, goes to SupervipActivity.
                SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                int level = sp.getInt("level", 0);
                if (level == 2) {
                    startActivity(new Intent(activity, EarningsActivity.class));
                } else {
                    startActivity(new Intent(activity, SupervipActivity.class));
                }
            }
        } else if (v.getId() == R.id.earningsBox_0 || v.getId() == R.id.earningsBox_1 || v.getId() == R.id.earningsBox_2) {
            // 我的收益
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                // The same level gate as the fans view: level 2 opens EarningsActivity, and every
                // other level opens SupervipActivity.
                SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                int level = sp.getInt("level", 0);
                if (level == 2) {
                    startActivity(new Intent(activity, EarningsActivity.class));
                } else {
                    startActivity(new Intent(activity, SupervipActivity.class));
                }
            }
        } else if (v.getId() == R.id.faq_btn) {
            // 常见问题
            SharedPreferences sp = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
            // The FAQ needs no login. Its URL comes from the "config" preferences and is passed on
            // even when empty.
            String url = sp.getString("faq_url", "");
            Intent faqIntent = new Intent(activity, WebActivity.class);
            faqIntent.putExtra("title", "常见问题");
            faqIntent.putExtra("url", url);
            activity.startActivity(faqIntent);
        } else if (v.getId() == R.id.quan_btn) {
            // 兑换中心
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                startActivity(new Intent(activity, DuihuanActivity.class));
            }
        } else if (v.getId() == R.id.visit_btn) {
            // 我的足迹
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                startActivity(new Intent(activity, VisitActivity.class));
            }
        } else if (v.getId() == R.id.service_btn) {
            // 联系客服
            activity.startActivity(new Intent(activity, ServiceActivity.class));
        } else if (v.getId() == R.id.orders_box) {
            // 我的订单
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                activity.startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                // Orders also need level 2; below that, SupervipActivity opens instead of
                // OrdersActivity.
                SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                int level = sp.getInt("level", 0);
                if (level == 2) {
                    activity.startActivity(new Intent(activity, OrdersActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, SupervipActivity.class));
                }
            }
        } else if (v.getId() == R.id.fans_box) {
            // 我的粉丝
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                activity.startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                // Fans and invite need only a token, with no level check.
                activity.startActivity(new Intent(activity, FansActivity.class));
            }
        } else if (v.getId() == R.id.invite_box) {
            // 邀请好友
            if (TextUtils.isEmpty(NetUtils.accesstoken())) {
                activity.startActivity(new Intent(activity, Reg2Activity.class));
            } else {
                activity.startActivity(new Intent(activity, InviteActivity.class));
            }
        }
    }
}
