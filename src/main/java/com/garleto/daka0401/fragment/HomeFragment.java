/*
 * Runs the home screen: one home request fills a header view (banner carousel, picture tiles, up
 * to ten subject icons, one recommended item) and the first page of a goods list shown in a
 * RecyclerView, with the header at adapter position 0. Later pages come from homeListApi when the
 * list is scrolled to its end, and the sort tabs restart the list at page 1. The fields page, sort
 * and requestSerial are shared by both requests so that only the newest list reply lands in list.
 * A Timer advances the banner pager every five seconds by posting to the main-thread handler, and
 * touching a banner stops and restarts it through START and STOP messages. Every click goes
 * through onClick, which decodes the tag strings set on tiles and banners or checks view ids.
 */
package com.garleto.daka0401.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.garleto.daka0401.MyApp;
import com.garleto.daka0401.R;
import com.garleto.daka0401.activity.Detail2Activity;
import com.garleto.daka0401.activity.DetailNewActivity;
import com.garleto.daka0401.activity.DetailTbActivity;
import com.garleto.daka0401.activity.RecommendsActivity;
import com.garleto.daka0401.activity.VideoActivity;
import com.garleto.daka0401.adapter.GoodsAdapter;
import com.garleto.daka0401.utils.ApiAsyncTask;
import com.garleto.daka0401.utils.CustomDialog;
import com.garleto.daka0401.utils.JumpUtils;
import com.garleto.daka0401.utils.MyToast;
import com.garleto.daka0401.utils.OnRecycItemClickListener;
import com.garleto.daka0401.utils.TbkLog;
import com.garleto.daka0401.utils.Utils;
import com.garleto.daka0401.utils.NetUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for tabs, tiles, icons and banners, and as the touch listener for
 * banner pages, so one onClick and one onTouch must tell all of these apart.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    protected View view;
    /**
     * Drives the banner auto-advance; startTimer replaces it and onDestroyView or a STOP message
     * cancels it.
     */
    protected Timer timer;
    protected TimerTask task;
    protected ViewPager bannersViewPager;
    protected BannersAdapter bannersAdapter;
    /**
     * Pages of the banner pager in display order; with two or more banners it holds two extra
     * copies, so its size is the banner count plus 2.
     */
    protected ArrayList<View> bannerViews = new ArrayList<>();
    protected JSONArray banners,classifies;
    protected JSONArray subjects;
    /**
     * Raw JSON for the five picture tiles, kept from the last successful home reply.
     */
    protected JSONObject left,right,left2,right2,mid2;
    protected String recommend_lab;
    protected ApiAsyncTask homeTask,homeListTask;
    /**
     * The same instance is handed to GoodsAdapter and is only cleared and appended in place, never
     * reassigned, so list index i is adapter position i + 1 (the header takes position 0).
     */
    protected JSONArray list = new JSONArray();
    protected JSONArray recommends = new JSONArray();
    /**
     * Next page number for homeListApi: 1 means clear and restart, 2 or more means append, and -1
     * means the last reply was empty, so no more pages are requested.
     */
    private int page = 1;
    /**
     * Sent as "sort" with both requests; tabs 0 to 3 set it to 0, 1, 6 and 5.
     */
    private int sort = 0;
    // Counts list requests (home and homelist), so that only the latest one's list is taken.
    private int requestSerial = 0;
    protected RecyclerView recyclerView;
    protected LinearLayout indicators;
    protected View subjectLine2,line2,sort_view;
    /**
     * One dot per real banner (not counting the copies), rebuilt by tag_init.
     */
    protected View[] indicatorViews;
    protected View headerView;
    /**
     * Ten subject slots: 0 to 4 are the first row and 5 to 9 the second row inside subjectLine2.
     */
    protected NetworkImageView icons[];
    protected TextView labs[];
    protected View tab_0,tab_1,tab_2,tab_3,to_top_btn;
    protected NetworkImageView leftView,rightView,left2View,right2View,mid2View;

    /**
     * Message codes for HomeFragmentHandler: START restarts the banner timer, STOP cancels it.
     */
    protected static final int START = 10000001;
    protected static final int STOP = 10000002;
    /**
     * Created in onActivityCreated on the main thread, so posts from the Timer thread and
     * START/STOP messages run their view work there.
     */
    protected Handler handler;

    protected GoodsAdapter adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Only inflates the layout; views are looked up in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TbkLog.e("HomeFragment","HomeFragment:onCreateView");
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TbkLog.e("HomeFragment","HomeBaseFragment:HomeFragment:onActivityCreated");

        // Must exist before startTimer, whose task posts next() through it.
        handler = new HomeFragmentHandler(this);

        // The arrays must be allocated before initHeaderView fills them with header views.
        icons = new NetworkImageView[10];
        labs = new TextView[10];

        view = getView();
        sort_view = view.findViewById(R.id.sort_view);
        line2 = view.findViewById(R.id.line2);
        tab_0 = view.findViewById(R.id.tab_0);
        // tab_0 stands for sort 0, the field's starting value, so it starts selected.
        tab_0.setSelected(true);
        tab_1 = view.findViewById(R.id.tab_1);
        tab_2 = view.findViewById(R.id.tab_2);
        tab_3 = view.findViewById(R.id.tab_3);
        tab_0.setOnClickListener(this);
        tab_1.setOnClickListener(this);
        tab_2.setOnClickListener(this);
        tab_3.setOnClickListener(this);
        to_top_btn = view.findViewById(R.id.to_top_btn);
        to_top_btn.setOnClickListener(this);

        //实例化SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        //实例化 RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        // Must run before the adapter is built, because headerView is handed to it.
        initHeaderView();

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter takes the list instance itself, so later in-place edits plus notify calls
        // are all it needs.
        adapter = new GoodsAdapter(list);
        adapter.setHeaderView(headerView);
        adapter.setItemClickListener(new OnRecycItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position 0 is the header, so goods start at 1 and are read from list at position
                // - 1; e.g. position 3 opens list item 2.
                if (position > 0) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        JSONObject item = list.optJSONObject(position - 1);
                        // An "is_pdd" of 0 (or missing) opens DetailTbActivity; any other value
                        // opens DetailNewActivity and passes the value on as "isPdd".
                        int isPdd = item.optInt("is_pdd", 0);
                        if (isPdd == 0) {
                            Intent intent = new Intent(activity, DetailTbActivity.class); //定义intent切换activity
                            intent.putExtra("data", item.toString());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, DetailNewActivity.class); //定义intent切换activity
                            intent.putExtra("data", item.toString());
                            intent.putExtra("isPdd", isPdd);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        adapter.setVideoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent(activity, VideoActivity.class);
                // The video link comes from the clicked view's tag, turned into a string; an
                // untagged view gives "null".
                intent.putExtra("video", "" + v.getTag());
                startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);

        // The first advance happens five seconds later, by which time the home reply may have
        // filled the pager.
        startTimer();

        // Loads header and first list page; initPullRefresh then wires pull-to-refresh and
        // load-more to the same requests.
        homeApi();
        initPullRefresh();
    }

    /**
     * The lifecycle overrides from here to onCreate only call super and log, except onDestroyView,
     * which also cancels the timer.
     */
    @Override
    public void onStart() {
        super.onStart();
        TbkLog.e("HomeFragment","HomeFragment:onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        TbkLog.e("HomeFragment","HomeFragment:onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        TbkLog.e("HomeFragment","HomeFragment:onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        TbkLog.e("HomeFragment","HomeFragment:onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TbkLog.e("HomeFragment","HomeFragment:onDestroyView");
        // onActivityCreated starts a new timer when the view comes back.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TbkLog.e("HomeFragment","HomeFragment:onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TbkLog.e("HomeFragment","HomeFragment:onDetach");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        TbkLog.e("HomeFragment","HomeFragment:onAttachContext");
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        TbkLog.e("HomeFragment","HomeFragment:onAttachActivity");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TbkLog.e("HomeFragment","HomeFragment:onCreate");
    }

    /**
     * Cancelling first keeps at most one timer running; a fresh Timer is made because a cancelled
     * one cannot be scheduled again.
     */
    protected void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it only checks conditions here and
                // leaves view work to the handler.
                if(!isVisible()) {
                    return;
                }
                // Advances only while MyApp.activities holds exactly one entry; otherwise the tick
                // is skipped and the next one checks again.
                if (MyApp.activities.size() == 1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
                }
            }
        };
        // First run after 5000 ms, then every 5000 ms until cancelled.
        timer.schedule(task, 5000, 5000);
    }

    /**
     * Fetches the whole home payload for the current sort; used on first load and on
     * pull-to-refresh.
     */
    protected void homeApi() {
        ContentValues data = new ContentValues();
        data.put("sort", sort);
        // Taking a new serial makes any in-flight homeListApi reply stale, so it will be dropped.
        final int serial = ++requestSerial;
        homeTask = new ApiAsyncTask();
        homeTask.execute(NetUtils.API_HOME, data, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, @NonNull String ret_msg, JSONObject data) {
                        // Stops the pull-to-refresh spinner whether or not the request succeeded.
                        swipeRefreshLayout.setRefreshing(false);
                        if (code == 200) {
                            // The home response carries the first page of the list itself, so the
                            // next homeListApi call must ask for page 2. A sort tab chosen since
                            // then has asked for its own first page, so this list is not taken.
                            if (serial == requestSerial) {
                                // Setting 2 also lifts a -1 end marker left by homeListApi, so
                                // load-more works again after a refresh.
                                page = 2;
                            }
                            // The header parts below are applied even when a newer list request is
                            // pending; only the list itself is gated by the serial.
                            banners = data.optJSONArray("banner");
                            left = data.optJSONObject("left");
                            right = data.optJSONObject("right");
                            left2 = data.optJSONObject("left2");
                            right2 = data.optJSONObject("right2");
                            mid2 = data.optJSONObject("mid2");
                            // The label is kept in recommend_lab as well, because the more button
                            // passes it to RecommendsActivity as its title.
                            TextView recom_goods_lab = headerView.findViewById(R.id.recom_goods_lab);
                            recommend_lab = data.optString("recommend_lab");
                            recom_goods_lab.setText(recommend_lab);
                            recommends = data.optJSONArray("recommend");
                            showRecommends();
                            subjects = data.optJSONArray("subjects");
                            // More than five subjects need the second row; e.g. seven subjects
                            // show subjectLine2, fill slots 0 to 6 and hide 7 to 9.
                            int subjects_length = subjects.length();
                            if (subjects_length > 5) {
                                subjectLine2.setVisibility(View.VISIBLE);
                            } else {
                                subjectLine2.setVisibility(View.GONE);
                            }
                            // Subjects beyond the ten slots are not shown; each slot's index is
                            // also the subjects index onClick uses.
                            for (int i = 0;i < HomeFragment.this.icons.length;i++) {
                                if (i < subjects_length) {
                                    HomeFragment.this.icons[i].setVisibility(View.VISIBLE);
                                    HomeFragment.this.labs[i].setVisibility(View.VISIBLE);
                                    HomeFragment.this.icons[i].setDefaultImageResId(R.mipmap.default_cbox);
                                    HomeFragment.this.icons[i].setErrorImageResId(R.mipmap.default_cbox);
                                    HomeFragment.this.icons[i].setImageUrl(subjects.optJSONObject(i).optString("pic"), MyApp.imageLoader());
                                    // Icons carry no tag; onClick matches them by identity against
                                    // icons before it reads tags.
                                    HomeFragment.this.icons[i].setOnClickListener(HomeFragment.this);
                                    HomeFragment.this.labs[i].setText(subjects.optJSONObject(i).optString("subject"));
                                } else {
                                    HomeFragment.this.icons[i].setVisibility(View.GONE);
                                    HomeFragment.this.labs[i].setVisibility(View.GONE);
                                }
                            }
                            if (serial == requestSerial) {
                                // Replaces the whole list and rebinds everything, since the first
                                // page is new data rather than an append.
                                Utils.clearJSONArray(list);
                                Utils.appendJSONArray(data.optJSONArray("list"), list);
                                adapter.notifyDataSetChanged();
                            }

                            // Kept for the "#classify#" tags decoded in onClick, which index into
                            // this array.
                            classifies = data.optJSONArray("classify");
                            showBanners();

                            // Each tile's tag encodes its click action. A non-empty "subject"
                            // gives "#subject#<subject>", handled in onClick through subjectApi.
                            // Otherwise the tag is "#banner#<url>", passed to JumpUtils.jump. The
                            // prefix lengths (9 and 8) are what onClick strips, so the prefixes
                            // must not change on their own.
                            leftView.setImageUrl(left.optString("picture"), MyApp.imageLoader());
                            // The same subject-or-url choice is repeated for all five tiles and
                            // for each banner page in showBanners.
                            String subject = left.optString("subject");
                            if (TextUtils.isEmpty(subject)) {
                                leftView.setTag("#banner#" + left.optString("url"));
                            } else {
                                leftView.setTag("#subject#" + subject);
                            }
                            leftView.setOnClickListener(HomeFragment.this);
                            rightView.setImageUrl(right.optString("picture"), MyApp.imageLoader());
                            subject = right.optString("subject");
                            if (TextUtils.isEmpty(subject)) {
                                rightView.setTag("#banner#" + right.optString("url"));
                            } else {
                                rightView.setTag("#subject#" + subject);
                            }
                            rightView.setOnClickListener(HomeFragment.this);
                            left2View.setImageUrl(left2.optString("picture"), MyApp.imageLoader());
                            subject = left2.optString("subject");
                            if (TextUtils.isEmpty(subject)) {
                                left2View.setTag("#banner#" + left2.optString("url"));
                            } else {
                                left2View.setTag("#subject#" + subject);
                            }
                            left2View.setOnClickListener(HomeFragment.this);
                            right2View.setImageUrl(right2.optString("picture"), MyApp.imageLoader());
                            subject = right2.optString("subject");
                            if (TextUtils.isEmpty(subject)) {
                                right2View.setTag("#banner#" + right2.optString("url"));
                            } else {
                                right2View.setTag("#subject#" + subject);
                            }
                            right2View.setOnClickListener(HomeFragment.this);
                            mid2View.setImageUrl(mid2.optString("picture"), MyApp.imageLoader());
                            subject = mid2.optString("subject");
                            if (TextUtils.isEmpty(subject)) {
                                mid2View.setTag("#banner#" + mid2.optString("url"));
                            } else {
                                mid2View.setTag("#subject#" + subject);
                            }
                            mid2View.setOnClickListener(HomeFragment.this);
                        } else {
                            // On failure the header and list keep their previous contents; only a
                            // toast shows the message.
                            MyToast.Toast(ret_msg);
                        }
                    }
                }
        );
    }

    /**
     * Shows only the first entry of recommends in the header card, or hides the card when there is
     * none.
     */
    private void showRecommends() {
        if (recommends == null || recommends.length() == 0) {
            headerView.findViewById(R.id.recom_goods).setVisibility(View.GONE);
            return;
        }
        headerView.findViewById(R.id.recom_goods).setVisibility(View.VISIBLE);
        JSONObject item = recommends.optJSONObject(0);
        ViewGroup view = headerView.findViewById(R.id.recom_goods_01);
        view.setOnClickListener(HomeFragment.this);
        NetworkImageView picture = view.findViewById(R.id.picture);
        picture.setErrorImageResId(R.mipmap.default_box);
        picture.setDefaultImageResId(R.mipmap.default_box);
        picture.setImageUrl(item.optString("picture"), MyApp.imageLoader());
        TextView title = view.findViewById(R.id.title);
        // The leading space is a placeholder that the ImageSpan below draws over (characters 0 to
        // 1), putting a store icon before the title.
        SpannableString spannableString = new SpannableString(" " + item.optString("title"));
        int img_res = R.mipmap.taobao2;
        // An "is_tmall" of 1 picks the second icon; any other value keeps the first.
        if (item.optInt("is_tmall", 0) == 1) {
            img_res = R.mipmap.tmail2;
        }
        Drawable d = MyApp.context().getResources().getDrawable(img_res);
        // An ImageSpan needs explicit bounds to be drawn; the intrinsic size keeps the icon at its
        // natural size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);
        TextView volume = view.findViewById(R.id.volume);
        int volume_int = item.optInt("volume", 0);
        // From 100000 up the count is shown in units of 10000 by integer division, e.g. 123456
        // gives "月销 12万".
        if (volume_int >= 100000) {
            volume.setText("月销 " + volume_int / 10000 + "万");
        } else if (volume_int >= 10000) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(); //获取实例
            df.setMaximumFractionDigits(1);
            volume.setText("月销 " + df.format(volume_int / 10000.0) + "万");
        } else {
            volume.setText("月销 " + volume_int);
        }
        TextView endprice = view.findViewById(R.id.endprice);
        endprice.setText("¥" + Utils.convertMax2Point(item.optInt("endprice")));
        TextView price = view.findViewById(R.id.price);
        price.setText("淘宝价 ¥" + Utils.convertMax2Point(item.optInt("price")));
        TextView expect = view.findViewById(R.id.expect);
        expect.setText("补贴：¥" + Utils.convert2Point(item.optInt("tlj")));
        TextView coupon = view.findViewById(R.id.coupon);
        ViewGroup couponView = view.findViewById(R.id.couponView);
        // A missing coupon reads as 0, which hides the coupon view.
        int coupon_value = item.optInt("coupon_value");
        if (coupon_value > 0) {
            coupon.setText(Utils.convertMax2Point(coupon_value) + "元");
            couponView.setVisibility(View.VISIBLE);
        } else {
            couponView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one page of goods for the current sort; page 1 replaces the list, later pages
     * append.
     */
    protected void homeListApi() {
        // -1 marks the end of the list; homeApi or a sort tab resets page before loading again.
        if (page == -1) {
            return;
        }
        ContentValues data = new ContentValues();
        data.put("sort", sort);
        data.put("page", page);
        // Taking a new serial makes any older home or list reply stale; a repeated load-more while
        // one is pending asks for the same page again, and only the newer reply is used.
        final int serial = ++requestSerial;
        homeListTask = new ApiAsyncTask();
        homeListTask.execute(NetUtils.API_HOME_LIST, data, new ApiAsyncTask.OnApiListener() {
            @Override
            public void completionHandler(int code, @NonNull String ret_msg, JSONObject data) {
                // A reply to an older request (a sort tab, refresh or second load-more came after
                // it) is dropped; the latest request's reply follows.
                if (serial != requestSerial) {
                    return;
                }
                if (code == 200) {
                    // This local shadows the field, which is why the field is always reached as
                    // HomeFragment.this.list below.
                    JSONArray list = data.optJSONArray("list");
                    // page is read after the reply arrives; a tab click in between takes a new
                    // serial, so this reply is dropped before it gets here.
                    if (HomeFragment.this.page == 1) {
                        Utils.clearJSONArray(HomeFragment.this.list);
                    }
                    int first = HomeFragment.this.list.length();
                    // Appends keyed on "tb_id". The inserted range is counted from the list
                    // lengths before and after, so it covers only what was actually added, and
                    // starts one further on for the header row at adapter position 0.
                    Utils.appendJSONArray(list, HomeFragment.this.list, "tb_id");
                    // Appending to an empty list is rebound in full instead of with a range
                    // insert.
                    if (first == 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // E.g. 20 items before and 10 new after keying on "tb_id" gives
                        // notifyItemRangeInserted(21, 10).
                        int count = HomeFragment.this.list.length() - first;
                        adapter.notifyItemRangeInserted(first + 1, count);
                    }
                    // After a sort change the view jumps to the first goods row (position 1) and
                    // places it 37 dp below the top edge.
                    if (HomeFragment.this.page == 1) {
                        recyclerView.scrollToPosition(1);
                        mLayoutManager.scrollToPositionWithOffset(1, Utils.dp2px(37));
                    }
                    // Paging goes by the reply's own length, not by how many items survived the
                    // "tb_id" append, so a reply made only of duplicates still advances the page.
                    if (list.length() > 0) {
                        HomeFragment.this.page++;
                    } else {
                        HomeFragment.this.page = -1;
                    }
                } else {
                    // On failure page stays as it was, so the next load-more asks for the same
                    // page again.
                    MyToast.Toast(ret_msg);
                }
            }
        });
    }

    /**
     * Wires pull-to-refresh to homeApi and load-more to homeListApi, and toggles the sort bar and
     * back-to-top button by scroll position.
     */
    private void initPullRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // adapter.refreshLevel() is called before the new request; homeApi then reloads
                // the header and the first list page.
                adapter.refreshLevel();
                homeApi();
            }

        });

        // lastVisibleItem is kept between callbacks, because onScrollStateChanged needs the value
        // seen during the last scroll.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Past adapter position 4 the sort bar (sort_view and line2) shows above the list;
                // scrolling back hides it.
                if (lastVisibleItem > 4) {
                    line2.setVisibility(View.VISIBLE);
                    sort_view.setVisibility(View.VISIBLE);
                } else {
                    line2.setVisibility(View.GONE);
                    sort_view.setVisibility(View.GONE);
                }
                // Past adapter position 6 the back-to-top button shows.
                if (lastVisibleItem > 6) {
                    to_top_btn.setVisibility(View.VISIBLE);
                } else {
                    to_top_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only once scrolling stops with the adapter's last position in view;
                // page -1 inside homeListApi makes this a no-op at the end.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == adapter.getItemCount()) {
                    //加载更多
                    homeListApi();
                }
            }
        });
    }

    /**
     * Static, holding the fragment only through a WeakReference, so queued messages do not keep
     * the fragment reachable.
     */
    private static class HomeFragmentHandler extends Handler{
        private WeakReference<HomeFragment> homeFragment;
        HomeFragmentHandler(HomeFragment fragment) {
            this.homeFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            HomeFragment fragment = this.homeFragment.get();
            switch (msg.what) {
                // START goes through startTimer, which replaces any running timer, so the next
                // advance comes a full five seconds later.
                case START:
                    TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:START");
                    fragment.startTimer();
                    break;
                // STOP only cancels; no timer runs until a START arrives.
                case STOP:
                    TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:STOP");
                    if (fragment.timer != null) {
                        fragment.timer.cancel();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Called on the main thread from the timer task to move the banner pager one page forward.
     */
    private void next() {
        int next = 1;
        // With two or more banners the pager holds banner count + 2 pages; one banner or none
        // gives a count of 1 or 0 and nothing moves.
        if (bannersAdapter.getCount() > 1) {
            int position = bannersViewPager.getCurrentItem();
            // With 3 banners (5 pages): from page 4, the copy of the first, it moves to 2; from
            // page 3, the real last, it moves back to 1; from any other page it moves to position
            // + 1.
            if (position == bannersAdapter.getCount() - 1) {
                next = 2;
            } else if (position == bannersAdapter.getCount() - 2) {
                next = 1;
            } else {
                next = position + 1;
            }
            bannersViewPager.setCurrentItem(next);
        }
    }

    /**
     * Builds the list header once: looks up the banner pager, tiles and subject slots, sizes the
     * boxes from screen width, and attaches the pager adapter.
     */
    protected void initHeaderView() {

        // Inflated without a parent; the adapter gets the view through setHeaderView.
        headerView = LayoutInflater.from(MyApp.context()).inflate(R.layout.fragment_home_header, null);

        bannersViewPager = headerView.findViewById(R.id.banners);
        indicators = headerView.findViewById(R.id.indicators);
        View more_btn = headerView.findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);
        // Placeholder and error images are set before any URL arrives, so tiles show them until
        // the home reply loads.
        leftView = headerView.findViewById(R.id.leftView);
        leftView.setDefaultImageResId(R.mipmap.default_left_right);
        leftView.setErrorImageResId(R.mipmap.default_left_right);
        rightView = headerView.findViewById(R.id.rightView);
        rightView.setDefaultImageResId(R.mipmap.default_left_right);
        rightView.setErrorImageResId(R.mipmap.default_left_right);
        left2View = headerView.findViewById(R.id.left2View);
        left2View.setDefaultImageResId(R.mipmap.default_activity2);
        left2View.setErrorImageResId(R.mipmap.default_activity2);
        right2View = headerView.findViewById(R.id.right2View);
        right2View.setDefaultImageResId(R.mipmap.default_activity2);
        right2View.setErrorImageResId(R.mipmap.default_activity2);
        mid2View = headerView.findViewById(R.id.mid2View);
        mid2View.setDefaultImageResId(R.mipmap.default_activity2);
        mid2View.setErrorImageResId(R.mipmap.default_activity2);

        RelativeLayout bannerBox = headerView.findViewById(R.id.bannerBox);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)bannerBox.getLayoutParams();
        // Integer maths on MyApp.width; e.g. width 1080 and dp2px(10) returning 30 gives (1080 -
        // 60 - 2) * 138 / 375 + 2 = 374 + 2 = 376.
        layoutParams.height = (MyApp.width - Utils.dp2px(10) * 2 - 2) * 138 / 375 + 2;
        bannerBox.setLayoutParams(layoutParams);

        LinearLayout subjectBox = headerView.findViewById(R.id.subjectBox);
        layoutParams = (LinearLayout.LayoutParams)subjectBox.getLayoutParams();
        // E.g. width 1080 gives 1080 * 107 / 375 = 308 (integer division); subject2Box below gives
        // 1080 * 134 / 375 = 385.
        layoutParams.height = MyApp.width * 107 / 375;
        subjectBox.setLayoutParams(layoutParams);
        LinearLayout subject2Box = headerView.findViewById(R.id.subject2Box);
        layoutParams = (LinearLayout.LayoutParams)subject2Box.getLayoutParams();
        layoutParams.height = MyApp.width * 134 / 375;
        subject2Box.setLayoutParams(layoutParams);

        // subjectLine2 wraps the second row, slots 5 to 9; homeApi shows it only for more than
        // five subjects.
        subjectLine2 = headerView.findViewById(R.id.subjectLine2);
        // Slot order must match the subjects array order, because homeApi and onClick both use the
        // slot index as the subjects index.
        icons[0] = headerView.findViewById(R.id.icon1);
        icons[1] = headerView.findViewById(R.id.icon2);
        icons[2] = headerView.findViewById(R.id.icon3);
        icons[3] = headerView.findViewById(R.id.icon4);
        icons[4] = headerView.findViewById(R.id.icon5);
        labs[0] = headerView.findViewById(R.id.lab1);
        labs[1] = headerView.findViewById(R.id.lab2);
        labs[2] = headerView.findViewById(R.id.lab3);
        labs[3] = headerView.findViewById(R.id.lab4);
        labs[4] = headerView.findViewById(R.id.lab5);

        icons[5] = headerView.findViewById(R.id.icon21);
        icons[6] = headerView.findViewById(R.id.icon22);
        icons[7] = headerView.findViewById(R.id.icon23);
        icons[8] = headerView.findViewById(R.id.icon24);
        icons[9] = headerView.findViewById(R.id.icon25);
        labs[5] = headerView.findViewById(R.id.lab21);
        labs[6] = headerView.findViewById(R.id.lab22);
        labs[7] = headerView.findViewById(R.id.lab23);
        labs[8] = headerView.findViewById(R.id.lab24);
        labs[9] = headerView.findViewById(R.id.lab25);

        // bannerViews is still empty here; showBanners fills it and sets the adapter again.
        bannersAdapter = new BannersAdapter();
        bannersViewPager.setAdapter(bannersAdapter);
        // Leaves onPageChangeListener as the pager's only listener, even if initHeaderView runs
        // again for a new view.
        bannersViewPager.clearOnPageChangeListeners();
        bannersViewPager.removeOnPageChangeListener(onPageChangeListener);
        bannersViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * A field initializer, so it is set when the fragment is built, before onActivityCreated
     * registers it.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // indicatorViews stays null until tag_init has run once.
            if (indicatorViews != null) {
                for (int j = 0 ; j < indicatorViews.length ; j++) {
                    indicatorViews[j].setSelected(false);
                }
                if (position == bannerViews.size() + 2) {
                    if (indicatorViews.length > 0) {
                        indicatorViews[0].setSelected(true);
                    }
                } else if (position == 0) {
                    if (bannerViews.size() - 1 < indicatorViews.length) {
                        indicatorViews[bannerViews.size() - 1].setSelected(true);
                    }
                } else if (position - 1 < indicatorViews.length){
                    indicatorViews[position - 1].setSelected(true);
                }
            }

            // Wrap around between the duplicated first and last pages
            if (position < 1 && bannerViews.size() >= 2) {
                // Page 0 copies the last banner, so it jumps without animation to the real last
                // page at size - 2; e.g. with 3 banners, page 0 goes to 3 and page 4 goes to 1.
                bannersViewPager.setCurrentItem(bannerViews.size() - 2, false);
            } else if (position > bannerViews.size() - 2) {
                bannersViewPager.setCurrentItem(1, false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    /**
     * Serves the prebuilt views in bannerViews; each page object is its own view.
     */
    private class BannersAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // bannerViews may have been cleared and rebuilt by showBanners, so a stale position
            // past its end is ignored.
            if ( bannerViews.size() > position) {
                container.removeView(bannerViews.get(position));
            }
        }

        /**
         * finishUpdate, getItemPosition and getPageTitle only delegate to PagerAdapter.
         */
        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        /**
         * The same View objects are reused when showBanners sets the adapter again, so one still
         * attached elsewhere is detached first, which addView requires.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = bannerViews.get(position);
            if (view.getParent() != null)
            {
                ((ViewGroup) (view.getParent())).removeView(view);
            }
            container.addView(view);
            return view;
        }

        /**
         * Identity works because instantiateItem returns the page view itself.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }

    /**
     * Rebuilds the banner pages and dots from banners; homeApi calls it after each successful
     * reply.
     */
    private void showBanners() {
        // New pages are built with getActivity(), so nothing is done when the fragment is not
        // attached.
        if(!isAdded()) {
            return;
        }
        bannerViews.clear();
        // With more than one banner, the last one is prepended and the first one appended for looping
        int count = banners.length() <= 1 ? banners.length() : banners.length() + 2;
        for (int i = 0; i < count; i++) {
            // Maps page i to banner index; e.g. with 3 banners, pages 0 to 4 take banners 2, 0, 1,
            // 2, 0. With one banner or none, page i is banner i.
            int index = banners.length() <= 1 ? i : i == banners.length() + 1 ? 0 : i == 0 ? banners.length() - 1 : i - 1;
            JSONObject item = banners.optJSONObject(index);
            String picture = item.optString("picture");
            NetworkImageView itemView = new NetworkImageView(getActivity());
            itemView.setImageUrl(picture, MyApp.imageLoader());
            itemView.setDefaultImageResId(R.mipmap.default_banner);
            itemView.setErrorImageResId(R.mipmap.default_banner);
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewPager.LayoutParams.MATCH_PARENT;
            itemView.setLayoutParams(layoutParams);
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String subject = item.optString("subject");
            if (TextUtils.isEmpty(subject)) {
                itemView.setTag("#banner#" + item.optString("url"));
            } else {
                itemView.setTag("#subject#" + subject);
            }
            // Banner pages share onClick, which decodes the tag, and onTouch, which pauses the
            // timer while a page is held.
            itemView.setOnClickListener(this);
            itemView.setOnTouchListener(this);
            bannerViews.add(itemView);
        }
        // Setting the adapter again makes the pager drop old pages and build them from the new
        // bannerViews.
        bannersViewPager.setAdapter(bannersAdapter);
        // Starting on page 1, the first real banner, leaves page 0 free as the copy to swipe back
        // onto.
        if (banners.length() > 1) {
            bannersViewPager.setCurrentItem(1, false);
        }

        // Dots are rebuilt afterward, one per banner, with the first selected to match page 1.
        tag_init();
    }

    /**
     * Creates one dot per real banner; radio_selector draws each by its selected state, which
     * onPageSelected updates.
     */
    private void tag_init() {
        indicators.removeAllViews();
        indicatorViews = new View[banners.length()];
        for (int i = 0; i < banners.length(); i++) {
            //循环加入指示球数量
            indicatorViews[i] = new TextView(getActivity());
            // Sizes and margins here are raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
            params.setMargins(15, 5, 15, 5);                                            //四个参数按顺序分别是左上右下
            indicatorViews[i].setLayoutParams(params);
            indicatorViews[i].setBackgroundResource(R.drawable.radio_selector);
            if (i == 0) {
                indicatorViews[i].setSelected(true); //默认第一个球为选中状态
            } else {
                indicatorViews[i].setSelected(false); //非第一个圈为未选中
            }
            indicators.addView(indicatorViews[i]); //把球加入LinearLayout
        }
    }

    private ApiAsyncTask subjectTask;
    /**
     * Resolves a subject name into either an auth dialog or a jump, depending on the reply.
     */
    private void subjectApi(String subject) {
        ContentValues data = new ContentValues();
        data.put("subject", subject);
        subjectTask = new ApiAsyncTask();
        subjectTask.execute(NetUtils.API_SUBJECT, data, new ApiAsyncTask.OnApiListener() {
                    @Override
                    public void completionHandler(int code, @NonNull String ret_msg, JSONObject data) {
                        // Only a reply with code 200 proceeds; the activity is checked first
                        // because the dialog and jumps need it.
                        if (code == 200) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            final String oauth = data.optString("oauth");
                            final String oauth_btn = data.optString("oauth_Button");
                            // A non-empty "oauth_Button" means the reply asks for a dialog;
                            // otherwise its link fields go straight to JumpUtils.jump2.
                            if (!TextUtils.isEmpty(oauth_btn)) {
                                String oauth_title = data.optString("oauth_Title");
                                String oauth_message = data.optString("oauth_Message");
                                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                                builder.setTitle(oauth_title)
                                        .setMessage(oauth_message)
                                ;
                                String sub_title = data.optString("oauth_SubTitle");
                                String oauth_btn2 = data.optString("oauth_Button2");
                                final String oauth2 = data.optString("oauth2");
                                final String oauth2_h5 = data.optString("oauth2_h5");
                                final String oauth2_wx_id = data.optString("oauth2_wx_id");
                                final String oauth2_wx_path = data.optString("oauth2_wx_path");
                                if (!TextUtils.isEmpty(sub_title)) {
                                    builder.setSubTitle(sub_title);
                                }
                                // The second button is added only when "oauth_Button2" is
                                // non-empty.
                                if (!TextUtils.isEmpty(oauth_btn2)) {
                                    builder.setPositiveButton(oauth_btn2, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog can be clicked after the activity has
                                            // begun closing, so both states are checked before
                                            // jumping.
                                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                if (TextUtils.isEmpty(oauth2_h5)) {
                                                    if (oauth2.startsWith("http://") || oauth2.startsWith("https://")) {
                                                        JumpUtils.jump2(activity, oauth2, "", "", oauth2_wx_id, oauth2_wx_path);
                                                    } else {
                                                        JumpUtils.jump2(activity, "", "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                    }
                                                } else {
                                                    JumpUtils.jump2(activity, oauth2_h5, "", oauth2, oauth2_wx_id, oauth2_wx_path);
                                                }
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                }
                                // Labelled with "oauth_Button"; it passes "oauth" to the Utils
                                // auth helper when that value is non-empty, and closes the dialog
                                // either way.
                                builder.setNegativeButton(oauth_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(oauth)) {
                                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                Utils.openTaobaoAuth(activity, oauth);
                                            }
                                        }
                                        dialog.cancel();
                                    }
                                });
                                // The neutral button has an empty label and only closes the
                                // dialog.
                                builder.setNeutralButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();
                            } else {
                                // The "open" value is passed through to JumpUtils.jump2 as its
                                // second argument.
                                String open = data.optString("open");
                                JumpUtils.jump2(activity, data.optString("link"), open, data.optString("link_pdd"), data.optString("link_wx_id"), data.optString("link_wx_path"));
                            }
                        } else {
                            MyToast.Toast(ret_msg);
                        }
                    }
                }
        );
    }

    /**
     * One handler for icons, tagged tiles and banners, and id-based buttons; checks run in this
     * order, and the first match wins.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Icons are matched first, by identity, because they carry no tag; slot i opens subjects
        // entry i.
        for (int i = 0;i < icons.length; i++) {
            if (icons[i] == v) {
                subjectApi(subjects.optJSONObject(i).optString("subject"));
                return;
            }
        }
        // Concatenation turns a missing tag into "null", which matches no prefix and falls through
        // to the id checks.
        String url = "" + v.getTag();
        if (url.startsWith("#subject#")) {
            // 9 and 8 are the lengths of "#subject#" and "#banner#", so only the payload is passed
            // on.
            subjectApi(url.substring(9));
        } else if (url.startsWith("#banner#")) {
            JumpUtils.jump(activity, url.substring(8));
        } else if (url.startsWith("#classify#")) {
            JumpUtils.jump(activity, "tbk://list/classify=" + classifies.optJSONObject(Integer.valueOf(url.substring(10))).optString("classify"));
        } else if (v.getId() == R.id.to_top_btn) {
            recyclerView.scrollToPosition(0);
        } else if (v.getId() == R.id.more_btn) {
            Intent intent = new Intent(activity, RecommendsActivity.class); //定义intent切换activity
            intent.putExtra("title", recommend_lab);
            activity.startActivity(intent);
        } else if (v.getId() == R.id.recom_goods_01) {
            Intent intent = new Intent(activity, Detail2Activity.class); //定义intent切换activity
            intent.putExtra("data", recommends.opt(0).toString());
            activity.startActivity(intent);
        } else if (v.getId() == R.id.tab_0) {
            tab_0.setSelected(true);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            sort = 0;
            page = 1;
            homeListApi();
        } else if (v.getId() == R.id.tab_1) {
            tab_0.setSelected(false);
            tab_1.setSelected(true);
            tab_2.setSelected(false);
            tab_3.setSelected(false);
            sort = 1;
            page = 1;
            homeListApi();
        } else if (v.getId() == R.id.tab_2) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(true);
            tab_3.setSelected(false);
            sort = 6;
            page = 1;
            homeListApi();
        } else if (v.getId() == R.id.tab_3) {
            tab_0.setSelected(false);
            tab_1.setSelected(false);
            tab_2.setSelected(false);
            tab_3.setSelected(true);
            sort = 5;
            page = 1;
            homeListApi();
        }
    }

    /**
     * Pauses banner auto-advance while a finger is down and restarts it with a fresh five-second
     * delay on release or cancel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:onTouch:"+event.getAction());
        // Pause the banner auto-scroll while touched
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:onTouch:ACTION_CANCEL");
                handler.sendEmptyMessage(START);
                break;
            case MotionEvent.ACTION_DOWN:
                TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:onTouch:ACTION_DOWN");
                handler.sendEmptyMessage(STOP);
                break;
            case MotionEvent.ACTION_UP:
                TbkLog.e("HomeFragmentHandler","HomeFragmentHandler:onTouch:ACTION_UP");
                handler.sendEmptyMessage(START);
                break;
            default:
                break;
        }
        // Returning false leaves the event to the view, so the click and pager swipe still work.
        return false;
    }
}
