/*
 * Shows a month calendar whose days are marked when they hold diaries, lists the diaries of the
 * selected day, and lets the user open, delete, pin or favorite each one. Calendar callbacks call
 * monthViewDiarySelection to mark the days of a month through one DiaryDao search per day, and
 * call getDiaryList to refill diaryList, the list the inner adapter holds by reference. Row
 * actions in the ViewHolder change local records through the DAOs and edit diaryList in place.
 * When a diary has a nonzero global id they also post the same change to a server through the
 * application's OkHttp client. onCreateView runs initView before initADs, because the delayed
 * banner ad code reads root, myApp and curActivity, which initView and onCreateView set.
 */
package com.dorvimex.riji.UI.Calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.TTAdManagerHolder;
import com.dorvimex.riji.UI.EditDiaryActivity;
import com.dorvimex.riji.UI.Home.MyRecyclerView;
import com.dorvimex.riji.UI.Home.SwipeItemLayout;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.DislikeDialog;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.view.SimpleItemDecoration;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the calendar's select, year-change and month-change events, so the
 * header text and the diary list follow whatever date the calendar reports.
 */
public class CalendarFragment extends Fragment implements CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener, View.OnClickListener {

    private static final String TAG = "CalendarFragment";

    /**
     * Assigned near the end of initView, after the month-day click listener that reads it is
     * attached; that listener only runs on a tap, so the field is set by then.
     */
    CalendarLayout mCalendarLayout;
    TextView mTextMonthDay;
    TextView mTextYear;
    TextView mTextLunar;
    CalendarView mCalendarView;
    RelativeLayout mRelativeTool;
    TextView mTextCurrentDay;
    /**
     * Inflated layout root; every findViewById in this class, including the banner container
     * lookup in initADs, goes through it, so it must be set before initView runs.
     */
    View root;
    TextView describe;
    MyRecyclerView rv_list_diary;
    private MyDiaryListAdapter mDiaryListAdapter;
    /**
     * Year of the currently selected date, kept so a tap on the month-day text can open the year
     * grid at that year.
     */
    private int mYear;
    /**
     * The single list that the adapter shows, shared by reference. getDiaryList clears and refills
     * it in place, and the row handlers remove and re-sort it directly, so it must not be replaced
     * by a new list.
     */
    private List<Diary> diaryList = new ArrayList<>();
    private SendViewModel sendViewModel;
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    private MyApplication myApp;
    ViewGroup bannerContainer;
    /**
     * Host activity, cast in initView; used for window metrics and as the context of the ad
     * dislike dialogs.
     */
    MainActivity curActivity = null; // reference of main activity
    // banner ad
    private TTNativeExpressAd mTTNativeExpressAd = null;
    /**
     * System font scale read in onCreateView; each new ViewHolder uses it to stretch the summary
     * height.
     */
    float fontScale = 1.0F;



    /**
     * Order matters: the font scale is read first so holders created later see it, root is
     * inflated before initView looks up views, and initADs comes last because its delayed task
     * reads fields initView set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fontScale = Util.getFontScale(getContext());
        sendViewModel = ViewModelProviders.of(this).get(SendViewModel.class);
        root = inflater.inflate(R.layout.fragment_calendar, container, false);
        initView();
        initADs();
        return root;
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    /**
     * Returns the header from year-grid mode to month-day mode and reloads the list for the picked
     * date. It does not recompute the month's marks; onMonthChange does that when the visible
     * month changes.
     */
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Undoes the hiding done by the month-day click handler when it opens the year grid.
        mTextLunar.setVisibility(View.VISIBLE);
        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
        mTextYear.setText(String.valueOf(calendar.getYear()));
        mTextLunar.setText(calendar.getLunar());
        // Keeps mYear in step with the selection so the next year-grid open starts at this year.
        mYear = calendar.getYear();
        MyLog.e("onDateSelected", "  -- " + calendar.getYear() +
                "  --  " + calendar.getMonth() +
                "  -- " + calendar.getDay()+"  --  "+isClick + "  --   " + calendar.getScheme());
        // Replaces the list contents with the diaries whose time falls inside this single day.
        getDiaryList(calendar.getYear(), calendar.getMonth(), calendar.getDay());
    }

    /**
     * Sets up the DAOs, the diary list and its adapter, the header views and their listeners, then
     * shows today's marks and diaries. Assumes the host is MainActivity; any other host fails the
     * cast with a ClassCastException.
     */
    protected void initView() {
        curActivity = (MainActivity) getActivity();
        myApp = (MyApplication) curActivity.getApplication();
        diaryDao = new DiaryDao(getContext());
        diaryTrashDao = new DiaryTrashDao(getContext());
        mediaDao = new MediaDao(getContext());
        rv_list_diary = root.findViewById(R.id.rv_list_diary);
        rv_list_diary.addItemDecoration(new SimpleItemDecoration());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_diary.setLayoutManager(linearLayoutManager);
        mDiaryListAdapter = new MyDiaryListAdapter();
        // The adapter is given the same diaryList object, which is why later in-place edits of
        // diaryList show up after a notify call.
        mDiaryListAdapter.setmDiaries(diaryList);
        rv_list_diary.setAdapter(mDiaryListAdapter);
        // Routes touch events on the list to SwipeItemLayout's listener, so the swipe gesture of
        // each row layout is handled.
        rv_list_diary.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getContext()));

        mTextMonthDay = root.findViewById(R.id.tv_month_day);
        mTextYear = root.findViewById(R.id.tv_year);
        mTextLunar = root.findViewById(R.id.tv_lunar);
        mRelativeTool = root.findViewById(R.id.rl_tool);
        mCalendarView = root.findViewById(R.id.calendarView);
        mTextCurrentDay = root.findViewById(R.id.tv_current_day);
        describe = root.findViewById(R.id.describe);

        // First tap on a collapsed calendar only expands it. A tap on an expanded calendar opens
        // the year grid at mYear, hides the lunar and year texts and shows the bare year in the
        // month-day slot until a date is picked again.
        mTextMonthDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCalendarLayout.isExpand()) {
                    mCalendarLayout.expand();
                    return;
                }
                mCalendarView.showYearSelectLayout(mYear);
                mTextLunar.setVisibility(View.GONE);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });

        // Tapping the today block scrolls the calendar back to the current date, which in turn
        // fires the select callback.
        root.findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToCurrent();
            }
        });

        mCalendarLayout = root.findViewById(R.id.calendarLayout);
        // Listeners are attached before the initial header text is set, so the first date
        // selection the calendar reports runs the same update path as a user tap.
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        mTextYear.setText(String.valueOf(mCalendarView.getCurYear()));
        mYear = mCalendarView.getCurYear();
        MyLog.i(TAG, "mTextMonthDay is " + mCalendarView.getCurMonth() + "月" + mCalendarView.getCurDay() + "日");
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月" + mCalendarView.getCurDay() + "日");
        // On first display the lunar slot reads a fixed today label instead of the lunar date;
        // onCalendarSelect replaces it with the real lunar text.
        mTextLunar.setText("今日");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));

        // getDiaryList clears and refills diaryList and rebinds it to the adapter.
        monthViewDiarySelection(mCalendarView.getCurYear(), mCalendarView.getCurMonth());
        getDiaryList(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
    }

    /**
     * Marks every day of the given month that has at least one diary. The day count comes from the
     * month's end timestamp: its DAY_OF_MONTH is the last day, e.g. 30 for April or 29 for
     * February 2024. Then one DAO search runs per day, so a 31-day month costs 31 queries. With
     * diaries on the 3rd and 17th, the map ends with exactly two entries.
     */
    protected void monthViewDiarySelection(int year, int month){
        MyLog.i(TAG, "monthDiarySelection year " + year + ", month " + month);
        Map<String, Calendar> map = new HashMap<>();
        java.util.Calendar calendar = CommonUtil.getCalendarByTimeStamp(CommonUtil.getEndTimeStamp(year, month));
        int days = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        MyLog.i(TAG, "intiData days " + days);
        for(int i = 1; i<=days; ++i){
            // Bounds for day i of the month, produced by the same CommonUtil helpers that
            // getDiaryList uses, so a marked day always lists at least one diary when selected.
            long startTimeStamp = CommonUtil.getStartTimeStamp(year, month, i);
            long endTimeStamp = CommonUtil.getEndTimeStamp(year, month, i);
            // This list is only used to test whether the day has any diary and never reaches the
            // adapter.
            List<Diary> dayDiaries = diaryDao.search(startTimeStamp, endTimeStamp);
            if(dayDiaries != null && dayDiaries.size() > 0){
                // The key is the toString of a calendar with the same date fields, as the calendar
                // library matches scheme entries by that string. Two equal objects are built here,
                // one for the key and one for the value, both in the mark color with the mark
                // text.
                map.put(getSchemeCalendar(year, month, i,0xFFBC13F0, "记").toString(), getSchemeCalendar(year, month, i,0xFFBC13F0, "记"));
            }
        }
        // Replaces all marks at once, so days of a previously shown month lose their marks and an
        // empty map clears every mark.
        mCalendarView.setSchemeDate(map);
    }

    /**
     * Clears diaryList in place, fills it with the diaries whose time lies inside the given day,
     * refreshes the adapter and updates the describe line. With no diaries the line turns into a
     * tappable prompt to write one for that date; otherwise it shows the count, e.g. three diaries
     * give the count text with 3.
     */
    public void getDiaryList(int year, int month, int day){
        MyLog.i(TAG, "getDiaryList");
        diaryList.clear();
        // Builds the DAO on demand when this runs before initView has created it.
        if(diaryDao == null) {
            diaryDao = new DiaryDao(getContext());
        }
        long startTimeStamp = CommonUtil.getStartTimeStamp(year, month, day);
        long endTimeStamp = CommonUtil.getEndTimeStamp(year, month, day);
        List<Diary> dayDiaries = diaryDao.search(startTimeStamp, endTimeStamp);
        MyLog.i(TAG, "getDiaryList search from " + startTimeStamp + ", to"+endTimeStamp + ", return " + dayDiaries.size());
        if(dayDiaries != null) {
            diaryList.addAll(dayDiaries);
        }
        if(diaryList != null) {
            // The list is the same object the adapter already holds, so a full refresh is what
            // makes the new contents appear.
            mDiaryListAdapter.setmDiaries(diaryList);
            mDiaryListAdapter.notifyDataSetChanged();
        }
        if (diaryList.size() == 0) {
            describe.setClickable(true);
            // The HTML font tag colors only the tap word red; month and day are the plain numbers
            // passed in, e.g. 5 and 9.
            describe.setText(Html.fromHtml("无日记，<font color=\"#dd1111\">点击</font>补充"+month+"月"+day+"日日记"));
            // A new listener replaces the previous one on each empty result, so the prompt always
            // targets the most recently loaded date through the captured year, month and day.
            describe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 为所选日期补写日记
                    long creattime = CommonUtil.get2000TimeStamp(year, month, day);
                    // The editor gets the group name, flag 0 and the chosen day's timestamp as
                    // creattime, which is how the new diary is placed on the selected date rather
                    // than today.
                    Intent intent = new Intent(getContext(), EditDiaryActivity.class);
                    intent.putExtra("groupName", "默认日记");
                    intent.putExtra("flag", 0);
                    intent.putExtra("creattime", creattime);
                    startActivity(intent);
                }
            });
        } else {
            // Disables taps on the describe line, so the prompt listener left from an earlier
            // empty day cannot open the editor while diaries are listed.
            describe.setClickable(false);
            describe.setText("共" + diaryList.size() + "条日记");
        }
    }

    /**
     * Builds a calendar-library day that carries a mark color and mark text; only the year, month
     * and day identify which cell gets the mark.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * 隐藏时在再次显示的时候调用
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when the fragment is hidden or shown again, for example after a tab switch.
        super.onHiddenChanged(hidden);
        MyLog.i(TAG, "onHiddenChanged " + hidden);
        // On becoming visible, both the month marks and the day list are reloaded for the
        // still-selected date, because diaries may have been added, edited or deleted while the
        // fragment was hidden.
        if (!hidden) {
            Calendar calendar = mCalendarView.getSelectedCalendar();
            monthViewDiarySelection(calendar.getYear(), calendar.getMonth());
            getDiaryList(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        }
    }

    /**
     * Required by the View.OnClickListener interface; every click in this class is handled by its
     * own anonymous listener or by the ViewHolder instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * 年份改变
     *
     * @param year 改变后的年份
     */
    @Override
    public void onYearChange(int year) {
        // While the year grid scrolls, the month-day slot shows the year being browsed, e.g. 2023.
        mTextMonthDay.setText(String.valueOf(year));
    }

    /**
     * 月份改变
     *
     * @param year  年份
     * @param month 月份
     */
    @Override
    public void onMonthChange(int year, int month) {

        // The header is rebuilt from the calendar's selected date, while the marks use the year
        // and month passed in, i.e. the month now on screen. The diary list is not reloaded here.
        MyLog.e("onMonthChange", "  -- " + year +
                "  --  " + month);
        Calendar calendar = mCalendarView.getSelectedCalendar();
        mTextLunar.setVisibility(View.VISIBLE);
        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
        mTextYear.setText(String.valueOf(calendar.getYear()));
        mTextLunar.setText(calendar.getLunar());
        mYear = calendar.getYear();
        monthViewDiarySelection(year, month);
    }

    //显示日记
    public class MyDiaryListAdapter extends RecyclerView.Adapter<MyDiaryListAdapter.ViewHolder> {

        /**
         * Shadows the fragment's TAG, so log lines from inside the adapter and its holders carry
         * the adapter's name.
         */
        private static final String TAG = "MyDiaryListAdapter";
        /**
         * Starts as an empty list, but setmDiaries in initView replaces it with the fragment's
         * diaryList.
         */
        private List<Diary> mDiaries = new ArrayList<>();
        /**
         * Context of the RecyclerView, captured each time a holder is created and used to inflate
         * rows.
         */
        private Context mContext;

        public MyDiaryListAdapter() {
        }

        /**
         * Stores the reference without copying; the caller must notify the adapter for the change
         * to show.
         */
        public void setmDiaries(List<Diary> mDiaries) {
            this.mDiaries = mDiaries;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it twice.
            mContext = viewGroup.getContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_diary, viewGroup, false);
            return new MyDiaryListAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            // Reads from the adapter's list, which is the fragment's diaryList, so the position
            // index refers to the same entry the click handlers read.
            final Diary diary = mDiaries.get(position);
            // The Diary is stored as the row view's tag so code holding only the view can reach
            // its record.
            viewHolder.itemView.setTag(diary);

            viewHolder.tv_list_title.setText(diary.get_title());
            MyLog.i(TAG, "display diary " + diary.get_riji_global_id()+", title " + diary.get_title() + ", get_content: "+diary.get_content());
            String content = StringUtils.removeMedia(diary.get_content());
            viewHolder.tv_list_summary.setText(content);
            // The stored create time is multiplied by 1000 before formatting, e.g. 1700000000
            // becomes 1700000000000 ms; the L suffix keeps the product in long range.
            viewHolder.tv_list_createtime.setText(CommonUtil.time_long2str(diary.get_create_time()*1000L));
            String onePic = diary.get_onePic();
            // A null first picture hides the image; otherwise Glide loads it scaled to fit, with
            // the view visible again because rows are recycled.
            if(onePic == null){
                viewHolder.tv_list_content_image.setVisibility(View.GONE);
            } else {
                viewHolder.tv_list_content_image.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(onePic).fitCenter().into(viewHolder.tv_list_content_image);
            }

            // set top or un top
            if (!diary.get_top()) {
                // Pinned rows get the unpin label and a separate background; unpinned rows get the
                // pin label, so the swipe button always offers the opposite action.
                viewHolder.tv_list_topuntop.setText("置顶");
                viewHolder.itemView.setBackgroundResource(R.drawable.bg_item_selector);
            } else if(diary.get_top()){
                viewHolder.tv_list_topuntop.setText("取消置顶");
                viewHolder.itemView.setBackgroundResource(R.drawable.bg_top_item_selector);
            }
            if (!diary.get_favorite()) {
                // Same pattern as pinning: the button text offers the opposite of the current
                // favorite state.
                viewHolder.tv_list_favorite.setText("收藏");
            } else if(diary.get_favorite()){
                viewHolder.tv_list_favorite.setText("取消收藏");
            }

            // sync icon
            if (diary.get_synced()) {
                // Both branches set visibility, so a recycled row never keeps an icon from its
                // earlier diary; the same holds for every icon below.
                viewHolder.tv_list_sync.setVisibility(View.VISIBLE);
            } else{
                viewHolder.tv_list_sync.setVisibility(View.GONE);
            }

            // picture icon
            if(mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id()) > 0){
                // The picture and audio icons each cost one MediaDao count query per bind, keyed
                // by the diary's local id.
                viewHolder.tv_list_pic.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_list_pic.setVisibility(View.GONE);
            }

            // audio icon
            if(mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id()) > 0){
                viewHolder.tv_list_audio.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_list_audio.setVisibility(View.GONE);
            }

            // Location counts as missing when either coordinate is exactly 0.0, so a point on the
            // equator or the prime meridian also hides the icon.
            if(diary.get_latitude() == 0.0 || diary.get_longitude() == 0.0){
                viewHolder.tv_list_location.setVisibility(View.GONE);
            } else {
                viewHolder.tv_list_location.setVisibility(View.VISIBLE);
            }

            // Visibility is reset to visible first, because only the five known energy strings
            // choose an icon and every other value hides it.
            viewHolder.tv_list_energy.setVisibility(View.VISIBLE);
            if(diary.get_energy().equals("positiveplus")){
                viewHolder.tv_list_energy.setImageResource(R.drawable.energy_positiveplus);
            } else if(diary.get_energy().equals("positive")){
                viewHolder.tv_list_energy.setImageResource(R.drawable.energy_positive);
            } else if(diary.get_energy().equals("neutral")){
                viewHolder.tv_list_energy.setImageResource(R.drawable.energy_neutral);
            } else if(diary.get_energy().equals("negative")){
                viewHolder.tv_list_energy.setImageResource(R.drawable.energy_negative);
            } else if(diary.get_energy().equals("negativeminus")){
                viewHolder.tv_list_energy.setImageResource(R.drawable.energy_negativeminus);
            } else {
                viewHolder.tv_list_energy.setVisibility(View.GONE);
            }

            // The star badge mirrors the favorite flag shown on the swipe button.
            if(diary.get_favorite()){
                viewHolder.tv_show_favorite.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_show_favorite.setVisibility(View.GONE);
            }

            // The pin badge mirrors the top flag that also picks the row background above.
            if(diary.get_top()){
                viewHolder.tv_show_top.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_show_top.setVisibility(View.GONE);
            }
        }



        /**
         * A null or empty list both count as zero rows.
         */
        @Override
        public int getItemCount() {
            if (mDiaries != null && mDiaries.size() > 0) {
                return mDiaries.size();
            }
            return 0;
        }

        /**
         * Swaps in a new list and posts the full refresh to the RecyclerView's message queue, so
         * it runs after the current layout pass rather than during it.
         */
        public void notifyAllDatas(final List<Diary> diaries, MyRecyclerView recyclerView) {
            mDiaries = diaries;

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * Holds the views of one row and handles both the taps on the row body and the three swipe
         * buttons, and the long press on the row body.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public SwipeItemLayout card_view_diary;
            public TextView tv_list_title, tv_list_summary, tv_list_createtime;
            public ImageView tv_list_content_image, tv_list_pic, tv_list_audio, tv_list_sync, tv_list_location, tv_list_energy;
            public ImageView tv_show_favorite, tv_show_top;
            public Button tv_list_delete, tv_list_topuntop, tv_list_favorite;

            /**
             * Looks up every row view once per holder, so binding only sets values.
             */
            public ViewHolder(View view) {
                super(view);
                card_view_diary = view.findViewById(R.id.card_view_diary);
                tv_list_title = view.findViewById(R.id.tv_list_title);
                tv_list_summary = view.findViewById(R.id.tv_list_summary);
                tv_list_createtime = view.findViewById(R.id.tv_list_createtime);
                tv_list_pic = view.findViewById(R.id.tv_list_pic);
                tv_list_audio = view.findViewById(R.id.tv_list_audio);
                tv_list_sync = view.findViewById(R.id.tv_list_sync);
                tv_list_location= view.findViewById(R.id.tv_list_location);
                tv_list_energy = view.findViewById(R.id.tv_list_energy);
                tv_show_favorite= view.findViewById(R.id.tv_show_favorite);
                tv_show_top = view.findViewById(R.id.tv_show_top);

                tv_list_topuntop = view.findViewById(R.id.topuntop);
                tv_list_delete = view.findViewById(R.id.delete);
                tv_list_favorite = view.findViewById(R.id.favorite);

                tv_list_content_image = view.findViewById(R.id.content_image);

                // Only at a font scale of 1 or more, the summary height is 35sp converted to
                // pixels and multiplied by the scale, e.g. 105 px at a scale of 1.3 gives
                // (int)136.5 = 136. Smaller scales keep the layout's own height.
                if(fontScale >= 1.0F) {
                    ViewGroup.LayoutParams viewParams = tv_list_summary.getLayoutParams();
                    float summaryHeight = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 35, getContext().getResources().getDisplayMetrics());
                    viewParams.height = (int) (summaryHeight * fontScale);
                    tv_list_summary.setLayoutParams(viewParams);
                }

                // The row body opens the diary on tap and offers deletion on long press; the
                // buttons share the same onClick and are told apart by view id.
                View main = view.findViewById(R.id.main);
                main.setOnClickListener(this);

                tv_list_delete.setOnClickListener(this);
                tv_list_favorite.setOnClickListener(this);
                tv_list_topuntop.setOnClickListener(this);

                main.setOnClickListener(this);
                main.setOnLongClickListener(this);
            }

            /**
             * Sizes the button's top compound drawable (index 1) to a square 80 percent of the
             * button's layout width, e.g. a width of 100 gives 80 by 80. The button needs a top
             * drawable and a fixed layout width.
             */
            void setRightButtonPicturePos(Button button) {
                Drawable image = button.getCompoundDrawables()[1];
                MyLog.i(TAG, "setRightButtonPicturePos " + button.getLayoutParams().width + ", " + button.getLayoutParams().height);
                image.setBounds(0, 0, (int)(button.getLayoutParams().width*0.8), (int)(button.getLayoutParams().width*0.8));
                button.setCompoundDrawables(null, image, null, null);
            }

            /**
             * Resolves the tapped diary from diaryList at the holder's current adapter position,
             * then branches on which view was tapped.
             */
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                final Diary diary = diaryList.get(position);
                MyLog.i(TAG, "onClick");
                switch (v.getId()) {
                    // Opens the diary viewer with the Diary put in a Bundle under the key diary,
                    // and the Bundle passed as the data extra; Diary is put with putSerializable,
                    // so it must be Serializable.
                    case R.id.main:
                        Intent intent = new Intent(getContext(), ShowDiaryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("diary", diary);
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                        break;
                    // Deletion to the trash after confirmation. A diary with a nonzero global id
                    // needs a network connection; without one only a notice shows and nothing
                    // changes. Otherwise the server delete is queued and the diary is copied to
                    // the trash, removed locally and removed from the list.
                    case R.id.delete:
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle("提示");
                        dialog.setMessage("确定删除日记至垃圾桶？日记标题: "+diary.get_title());
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyLog.e(TAG, "删除日记 riji_global_id " + diary.get_riji_global_id());
                                // A zero global id marks a diary the server does not know, so only
                                // the local steps run for it.
                                if(diary.get_riji_global_id() != 0){
                                    if(!CommonUtil.isNetworkAvailable(getContext())){
                                        AlertDialog.Builder dialogTip = new AlertDialog.Builder(getContext());
                                        dialogTip.setTitle("提示");
                                        dialogTip.setMessage("需要打开网络连接才能删除"+diary.get_title());
                                        dialogTip.setCancelable(false);
                                        dialogTip.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialogTip.create().show();
                                        // Returning here leaves the diary untouched in the
                                        // database, the trash and the list.
                                        return;
                                    }
                                    // The server request is asynchronous; the local deletion below
                                    // goes ahead without waiting for its result.
                                    webDeleteDiary(diary);
                                }

                                // The copy into the trash is made before the delete, so the record
                                // still exists when it is copied.
                                diaryTrashDao.add(diary);
                                diaryDao.deleteDiary(diary.get_local_id());
                                CommonUtil.showToast(getContext(), "删除成功");
                                // Position is read again when the dialog is confirmed, because
                                // rows may have shifted while the dialog was open.
                                int position = getAdapterPosition();
                                diaryList.remove(position);
                                notifyItemRemoved(position);
                            }
                        });
                        dialog.setNegativeButton("取消", null);
                        dialog.create().show();
                        break;
                    // Flips the top flag, saves it, and re-sorts diaryList by Diary's natural
                    // order, which can move the row, so a full refresh follows. The server is
                    // updated only when online and the diary has a global id; otherwise the change
                    // stays local.
                    case R.id.topuntop:
                        if(!diary.get_top()){
                            MyLog.i(TAG, "set top");
                            diary.set_top(true);
                            diaryDao.updateDiaryTop(diaryList.get(position));
                            Collections.sort(diaryList);
                            mDiaryListAdapter.notifyDataSetChanged();
                        } else if(diary.get_top()){
                            MyLog.i(TAG, "set untop");
                            diary.set_top(false);
                            diaryDao.updateDiaryTop(diaryList.get(position));
                            Collections.sort(diaryList);
                            mDiaryListAdapter.notifyDataSetChanged();
                        }
                        if(CommonUtil.isNetworkAvailable(getContext())){
                            if(diary.get_riji_global_id() != 0) {
                                webSetDiaryTop(diary.get_riji_global_id(), diary.get_top());
                            }
                        }
                        break;
                    // Flips the favorite flag and saves it with a full refresh. There is no
                    // re-sort because favorites do not change the list order. The server update
                    // has the same network and global id conditions as pinning.
                    case R.id.favorite:
                        MyLog.i(TAG, "set favorite");
                        if(!diary.get_favorite()){
                            MyLog.i(TAG, "set favorite");
                            diary.set_favorite(true);
                            diaryDao.updateDiaryFavorite(diaryList.get(position));
                            mDiaryListAdapter.notifyDataSetChanged();
                        } else if(diary.get_favorite()){
                            MyLog.i(TAG, "set un favorite");
                            diary.set_favorite(false);
                            diaryDao.updateDiaryFavorite(diaryList.get(position));
                            mDiaryListAdapter.notifyDataSetChanged();
                        }
                        if(CommonUtil.isNetworkAvailable(getContext())){
                            if(diary.get_riji_global_id() != 0) {
                                webSetDiaryFavorite(diary.get_riji_global_id(), diary.get_favorite());
                            }
                        }
                        break;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                MyLog.i(TAG, "onLongClick");
                // Only a long press on the row body offers deletion; for other views the press is
                // still reported as handled.
                if (v.getId() == R.id.main) {
                    final Diary diary = diaryList.get(getAdapterPosition());
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("提示");
                    dialog.setMessage("确定删除日记？日记标题: "+diary.get_title());
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // This path removes only the local diary record, with no trash copy
                            // and no server request, unlike the delete button.
                            diaryDao.deleteDiary(diary.get_local_id());
                            CommonUtil.showToast(getContext(), "删除成功");
                            // As with the delete button, the position is read at confirm time so
                            // the right row is removed after any shift.
                            int position = getAdapterPosition();
                            diaryList.remove(position);
                            notifyItemRemoved(position);
                        }
                    });
                    dialog.setNegativeButton("取消", null);
                    dialog.create().show();
                }
                // The long press is consumed, so lifting the finger does not also open the diary.
                return true;
            }
        }
    }


    /**
     * Posts a form with the username and global id to the delete endpoint stored on the
     * application object. The request is enqueued, so the callbacks run on OkHttp's thread and
     * only log; the caller's local deletion does not depend on their outcome.
     */
    private void webDeleteDiary(final Diary diary){

        MyLog.i(TAG, "deleteWebDiary：" + "local_id is "+diary.get_local_id()+", riji_global_id is "+diary.get_riji_global_id()+", title is "+diary.get_title());


        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .build();
        Request mRequest = new Request.Builder()
                .url(myApp.gWeb_rmdiary)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "deleteWebDiary start2：" + " ");
        try {
            // The shared client lives on the application object and is created on first use by any
            // of the three web methods.
            if(myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is saved as a string before it is
                    // logged and parsed.
                    String res = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, res);
                    // Only HTTP success codes are parsed. A retcode of OK is logged as success,
                    // any other retcode is logged as failure, and a body without retcode or
                    // non-JSON text lands in the JSONException catch.
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + res);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(res);
                            String retcode = jsonObject.getString("retcode");
                            if(retcode.equals("OK")){
                                MyLog.i(TAG, "deleteWebDiary OK.");
                            } else {
                                MyLog.i(TAG, "deleteWebDiary FAILED." + jsonObject.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        }catch (Exception e){
            // This catch covers exceptions thrown while creating the client or enqueuing the call;
            // errors during the request reach onFailure instead.
            MyLog.i(TAG, "deleteDiary start3：" + " ");
            e.printStackTrace();
        }
    }

    /**
     * Same request and callback pattern as webDeleteDiary, sent to the top endpoint with an extra
     * top field of 1 for pinned or 0 for unpinned.
     */
    private void webSetDiaryTop(int global_id, boolean top){
        MyLog.i(TAG, "webSetDiaryTop：" + "riji_global_id is "+global_id+ ", top is "+top);

        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(global_id))
                .addFormDataPart("top", top?"1":"0")
                .build();
        Request mRequest = new Request.Builder()
                .url(myApp.gWeb_setdiarytop)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryTop start2：" + " ");
        try {
            if(myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in the delete callback, the outcome is only logged; the local top flag
                    // already changed before this request.
                    String res = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, res);
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + res);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(res);
                            String retcode = jsonObject.getString("retcode");
                            if(retcode.equals("OK")){
                                MyLog.i(TAG, "webSetDiaryTop OK.");
                            } else {
                                MyLog.i(TAG, "webSetDiaryTop FAILED." + jsonObject.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        }catch (Exception e){
            MyLog.i(TAG, "webSetDiaryTop start3：" + " ");
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the favorite endpoint, sending the global id and a favorite field of 1 or
     * 0; unlike the other two requests the form has no username field.
     */
    private void webSetDiaryFavorite(int global_id, boolean favorite){
        MyLog.i(TAG, "webSetDiaryFavorite：" + "riji_global_id is "+global_id+ ", favorite is "+favorite);

        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("riji_global_id", Integer.toString(global_id))
                .addFormDataPart("favorite", favorite?"1":"0")
                .build();
        Request mRequest = new Request.Builder()
                .url(myApp.gWeb_setdiaryfavorite)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryFavorite start2：" + " ");
        try {
            if(myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only logs the outcome; the local favorite flag was saved before the request
                    // was sent.
                    String res = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, res);
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + res);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(res);
                            String retcode = jsonObject.getString("retcode");
                            if(retcode.equals("OK")){
                                MyLog.i(TAG, "webSetDiaryFavorite OK.");
                            } else {
                                MyLog.i(TAG, "webSetDiaryFavorite FAILED." + jsonObject.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        }catch (Exception e){
            MyLog.i(TAG, "webSetDiaryFavorite start3：" + " ");
            e.printStackTrace();
        }
    }

    /**
     * Waits 1000 ms, then requests a banner ad only if ads are switched on, the user's ad-free
     * period check passes, a random draw falls under the configured chance and the configured
     * platform string matches. The loaded ad is rendered into the adsBanner container.
     */
    void initADs() {
        // A Handler made with no arguments binds to the calling thread's looper, here the main
        // thread, so the delayed task can touch views.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time the delay ends the fragment may be detached, and then getContext and
                // root-based work would fail, so the task stops early.
                if (!isAdded()) {
                    return;
                }
                MyLog.i(TAG, "adAllSwitchOn is "+myApp.adAllSwitchOn + ", adCalendarFragPlat is "+myApp.adCalendarFragPlat);
                if (myApp.adAllSwitchOn && myApp.isUserAdExpired()) {
                    //画banner

                    double rnd = Math.random();
                    // The percent setting becomes a fraction, e.g. 30 gives 0.3; since Math.random
                    // is in [0, 1), a setting of 0 never shows the ad and 100 always does.
                    double showchance = myApp.adCalendarFrag_showchance/100f;
                    MyLog.i(TAG, "rnd is " + rnd + ", myApp.adCalendarFrag_showchance is " + myApp.adCalendarFrag_showchance + ", showchance is "+showchance);
                    if(rnd < showchance && myApp.adCalendarFragPlat.equals("chuanshanjia")){
                        MyLog.i(TAG, "show chuanshanjia banner");
                        bannerContainer = (ViewGroup) root.findViewById(R.id.adsBanner);

                        TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
                        //创建banner广告请求参数AdSlot
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) curActivity.getSystemService(Context.WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(outMetrics);
                        int widthPixels = outMetrics.widthPixels;//屏幕宽像素
                        int heightPixels = outMetrics.heightPixels;//屏幕高像素
                        // The requested express width is the full screen width in dp.
                        float expectExpressWidth = widthPixels / outMetrics.density;
                        float expectExpressHeight = 0;
                        AdSlot adSlot = new AdSlot.Builder()
                                .setCodeId(myApp.adCalendarFragPosID_chuanshanjia) //广告位id
                                .setSupportDeepLink(true)
                                .setAdCount(3) //请求广告数量
                                .setExpressViewAcceptedSize(expectExpressWidth, expectExpressHeight)
                                .setImageAcceptedSize(640, 320)
                                .build();
                        //请求广告
                        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                // On a load error the container is emptied, so no stale ad stays
                                // on screen.
                                bannerContainer.removeAllViews();
                            }

                            @Override
                            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                                // An empty result leaves the container as it is and sets up no
                                // listeners.
                                if (ads == null || ads.size() == 0) {
                                    return;
                                }
                                // Only the first returned ad is used; setSlideIntervalTime gives
                                // it a rotation interval of 30000 ms.
                                mTTNativeExpressAd = ads.get(0);
                                mTTNativeExpressAd.setSlideIntervalTime(30 * 1000);
                                // Listeners are bound before render so the render-success callback
                                // can place the view into the container.
                                bindAdListener(mTTNativeExpressAd);
                                mTTNativeExpressAd.render();
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    /**
     * Registers the render and interaction callbacks, the default-style dislike handling, and a
     * download listener only for download-type ads; apart from placing the rendered view, every
     * callback here only logs.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                MyLog.i(TAG, "广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                MyLog.i(TAG, "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                MyLog.e("ExpressView", "render fail:" + (System.currentTimeMillis()));
                MyLog.i(TAG, msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                //返回view的宽高
                MyLog.i(TAG, "渲染成功");
                // Clearing first keeps exactly one ad view in the container each time the banner
                // renders.
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // 只有下载类广告才设置下载监听
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            // Ads that do not download an app get no download listener.
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                MyLog.i(TAG, "点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG, "下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG, "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                MyLog.i(TAG, "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                MyLog.i(TAG, "点击安装");
            }
        });
    }

    /**
     * With customStyle the ad gets this app's DislikeDialog built from the ad's filter words, and
     * no dialog is set when there are none. Otherwise the library's default dislike callback is
     * used. Either way a chosen reason removes the banner; the call in this class passes false.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            //使用自定义样式
            List<FilterWord> words = ad.getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(curActivity, words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    MyLog.i(TAG, "点击 " + filterWord.getName());
                    // Picking a reason in the custom dialog empties the banner container, the same
                    // effect as onSelected in the default style.
                    bannerContainer.removeAllViews();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback(curActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                MyLog.i(TAG, "点击 " + value);
                //用户选择不喜欢原因后，移除广告展示
                bannerContainer.removeAllViews();
            }

            @Override
            public void onCancel() {
                // Cancelling the dislike prompt only logs; the banner stays.
                MyLog.i(TAG, "点击取消 ");
            }

            @Override
            public void onRefuse() {
                MyLog.i(TAG, "onRefuse ");
            }
        });
    }
}
