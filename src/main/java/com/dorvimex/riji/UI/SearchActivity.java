/*
 * Searches the user's diaries by keyword or by a date range and lists the matches in a swipeable
 * RecyclerView, with totals of diaries, pictures and voice notes, above a row of tappable
 * search-history tags. Both searches clear and refill searchResultList in place; the adapter holds
 * that same list object, so its positions index it directly, and updateUI recounts media after
 * every refill or removal. Row buttons open, delete, favorite or pin a diary through the local
 * DAOs; when the diary has a nonzero riji_global_id and the network is up, an asynchronous OkHttp
 * POST mirrors the change on the server, whose reply is only logged. One second after creation a
 * banner ad may be requested from the ad SDK, depending on switches and a show chance held by
 * MyApplication.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.TTAdManagerHolder;
import com.dorvimex.riji.UI.Home.SwipeItemLayout;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.DislikeDialog;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.dao.SearchHistory;
import com.dorvimex.riji.dao.SearchHistoryDAO;
import com.dorvimex.riji.view.SimpleItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is mostly views found in initView, DAOs created there, and the result list shared
 * with the adapter; all of it is used on the main thread except the OkHttp callbacks, which only
 * log.
 */
public class SearchActivity extends AppCompatActivity {
    private static final String TAG = "ExportActivity";
    private MySearchListAdapter mSearchListAdapter;
    /**
     * Shared by reference with mSearchListAdapter; it is never reassigned in this class, only
     * cleared, refilled, sorted or shrunk, which keeps adapter positions and this list's indexes
     * the same.
     */
    private List<Diary> searchResultList = new ArrayList<>();
    /**
     * Replaced by the DAO's list in getSearchHistory and read only there to build the history
     * tags; later searches add tags without touching this list.
     */
    private List<SearchHistory> seachHistroyList = new ArrayList<>();
    private DiaryDao diaryDao;
    private SearchHistoryDAO searchHistoryDao;
    private MediaDao mediaDao;
    private DiaryTrashDao diaryTrashDao;
    private MyApplication myApp;
    /**
     * A new dialog is built for every keyword search and dismissed in the same click handler.
     */
    private ProgressDialog loadingDialog; //进度对话框
    /**
     * Set once in initView from today's date in the default time zone; the end-date picker works
     * from the label text instead.
     */
    int yearto;
    int monthto;
    int dayto;
    RecyclerView rv_list_search;
    TextView resultTitle;
    TextView rijinumber;
    TextView picnumber;
    TextView audionumber;
    EditText searchContent;
    TextView searchKeyword;
    /**
     * Holds one TextView tag per history entry, added by setSearchHistoryShow and removed by that
     * tag's long-press handler.
     */
    TextViewsWrapView searchHistoryWrapView;

    // 穿山甲banner广告代码
    ViewGroup bannerContainer;
    /**
     * First ad of the last successful banner load; it stays null when no ad was requested or none
     * came back.
     */
    private TTNativeExpressAd mTTNativeExpressAd = null;

    // 字体显示大小
    float fontScale = 1;

    /**
     * Order matters: the layout must be set before initView looks up its views, and fontScale must
     * be read before the RecyclerView creates any ViewHolder, because the holder constructor sizes
     * the summary with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Read once; a font-size change made while the screen is open is not picked up by holders
        // created afterwards.
        fontScale = Util.getFontScale(this);
        myApp = (MyApplication) this.getApplication();
        initView();
        // Returns at once; the ad work runs one second later on the main thread.
        initADs();
    }

    /**
     * Wires the toolbar, DAOs, result list, keyword box, date range pickers and history tags, in
     * that order; the history load comes last because it needs both searchHistoryDao and
     * searchHistoryWrapView.
     */
    private void initView() {
        //标题栏
        Toolbar toolbar = findViewById(R.id.toolbar_search);
        toolbar.setTitle("搜索");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists;
        // the toolbar's own navigation listener handles the tap either way.
        if (actionBar != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These four DAOs are shared by the search methods, updateUI, the adapter's bind code and
        // the row click handlers.
        diaryDao = new DiaryDao(this);
        searchHistoryDao = new SearchHistoryDAO(this);
        mediaDao = new MediaDao(this);
        diaryTrashDao = new DiaryTrashDao(this);

        //搜索结果的RecycleView
        rv_list_search = findViewById(R.id.rv_list_search);
        // Vertical linear layout with a divider decoration between rows.
        rv_list_search.addItemDecoration(new SimpleItemDecoration());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_search.setLayoutManager(layoutManager);

        rijinumber = findViewById(R.id.rijinumber);
        picnumber = findViewById(R.id.picnumber);
        audionumber = findViewById(R.id.audionumber);

        mSearchListAdapter = new MySearchListAdapter();
        // Passing the field itself, not a copy, is what lets later in-place refills show up with a
        // plain notifyDataSetChanged.
        mSearchListAdapter.setmDiaries(searchResultList);

        rv_list_search.setAdapter(mSearchListAdapter);
        //增加item监听事件
        rv_list_search.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        // 滚动时不load picture
        rv_list_search.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // setScrolling only flips a flag; nothing rebinds until the list is idle again, so
            // rows bound during the fling keep their image hidden.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // While the list scrolls, rows are bound without their picture (see
                // onBindViewHolder). On reaching idle, a full rebind lets the visible rows load
                // their images.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mSearchListAdapter.setScrolling(false);
                    mSearchListAdapter.notifyDataSetChanged();
                } else {
                    mSearchListAdapter.setScrolling(true);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // 搜索框
        searchContent = findViewById(R.id.searchContent);
        searchKeyword = findViewById(R.id.searchKeyword);
        // Keyword search: the box text becomes a SearchHistory with a timestamp in seconds, is
        // saved, and drives the diary search.
        searchKeyword.setClickable(true);
        searchKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search_string = searchContent.getText().toString();
                // Only a truly empty box is ignored; a box with just spaces passes
                // TextUtils.isEmpty and is searched and saved as history.
                if (TextUtils.isEmpty(search_string)) {
                    return;
                } else {
                    MyLog.i(TAG, search_string);
                    Toast.makeText(SearchActivity.this, search_string, Toast.LENGTH_SHORT).show();

                    SearchHistory sh_tmp = new SearchHistory();
                    sh_tmp.setContent(search_string);
                    // Whole seconds since the epoch, e.g. 1,700,000,123,456 ms becomes
                    // 1,700,000,123.
                    long search_time = System.currentTimeMillis() / 1000;
                    sh_tmp.setSearchtime(search_time);

                    // The search below runs synchronously on the main thread between show and
                    // dismiss, so the dialog is closed again before this click handler returns.
                    loadingDialog = new ProgressDialog(SearchActivity.this);
                    loadingDialog.setMessage("数据加载中...");
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    // Saves the history entry, appends its tag, fills searchResultList, refreshes
                    // the adapter and recounts media.
                    HandleSearchString(sh_tmp);
                    loadingDialog.dismiss();
                }
            }
        });

        // 按日期搜索控件
        TextView datefrom = findViewById(R.id.datefrom);
        TextView dateto = findViewById(R.id.dateto);
        resultTitle = findViewById(R.id.resultTitle);

        TextView searchButton = findViewById(R.id.search);
        // Date search: both labels are converted to seconds and searched as a range; equal values
        // pass the check, so a one-day range such as the same date in both labels is allowed.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "search datefrom " + datefrom.getText().toString() + ", " + CommonUtil.getTimeStampByString(datefrom.getText().toString(), true));
                MyLog.i(TAG, "search dateto " + dateto.getText().toString() + ", " + CommonUtil.getTimeStampByString(dateto.getText().toString(), false));

                String dateFromLabel = datefrom.getText().toString();
                // The start label is parsed with true and the end label with false. Keep this
                // pairing here and in the end picker, or the two bounds are
                // computed differently.
                long dateFromSec = CommonUtil.getTimeStampByString(dateFromLabel, true);
                String dateToLabel = dateto.getText().toString();
                long dateToSec = CommonUtil.getTimeStampByString(dateToLabel, false);
                // Only a strictly earlier end is refused; the alert has an empty title and no
                // buttons, and no search runs.
                if (dateToSec < dateFromSec) {
                    String message = "结束日期 " + dateToLabel + " 需大于起始日期 " + dateFromLabel + "，请重新输入";
                    new AlertDialog.Builder(SearchActivity.this).setTitle("").setMessage(message).create().show();
                } else {
                    // The loading dialog is shown and dismissed around a synchronous search, the
                    // same pattern as the keyword search.
                    Util.showSearchLoadingDialog(SearchActivity.this);
                    HandleSearchDate(dateFromSec, dateToSec);
                    Util.dismissSearchLoadingDialog(SearchActivity.this);
                }
            }
        });

        // Looks up the default zone by its ID; both calendars below are switched to it before any
        // fields are read.
        TimeZone currentTimeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());

        //起始时间修改：设置最初时间为上周的此时
        Calendar calendar = Calendar.getInstance();
        // Seven days in milliseconds is 7 × 24 × 60 × 60 × 1000 = 604,800,000, which still fits in
        // an int, and the subtraction from the long timestamp is done in long arithmetic.
        calendar.setTimeInMillis(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000);

        // setTimeZone keeps the instant and only changes the zone used to compute the year, month
        // and day fields read for the label.
        calendar.setTimeZone(currentTimeZone);
        datefrom.setText(CommonUtil.getStringByCalendar(calendar));
        datefrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "datefrom");

                // The picker opens at the date currently shown in the label, so a previous pick is
                // the starting point the next time.
                Calendar calendar = CommonUtil.getCalendarByDateString(datefrom.getText().toString());
                DatePickerDialog datePickerDialog = new DatePickerDialog(SearchActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // DatePicker months run from 0 to 11, hence the +1 for the label,
                                // e.g. picking March gives month 2 and a label built from 3; the
                                // picker's initial month above is read from Calendar.MONTH, which
                                // uses the same 0-based scale.
                                datefrom.setText(CommonUtil.getDateFormat(year, month + 1, day));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        //结束时间修改
        calendar = Calendar.getInstance();
        calendar.setTimeZone(currentTimeZone);
        // Calendar.MONTH is 0-based here too, so monthto holds 0 for January.
        yearto = calendar.get(Calendar.YEAR);
        monthto = calendar.get(Calendar.MONTH);
        dayto = calendar.get(Calendar.DAY_OF_MONTH);
        dateto.setText(CommonUtil.getStringByCalendar(calendar));
        dateto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "dayto");
                // As with the start picker, the dialog opens at the end label's date; a refused
                // pick leaves that label unchanged, so reopening starts from the old date.
                Calendar calendar = CommonUtil.getCalendarByDateString(dateto.getText().toString());
                DatePickerDialog datePickerDialog = new DatePickerDialog(SearchActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                String dateFromLabel = datefrom.getText().toString();
                                long dateFromSec = CommonUtil.getTimeStampByString(dateFromLabel, true);
                                String dateToLabel = CommonUtil.getDateFormat(year, month + 1, day);
                                long dateToSec = CommonUtil.getTimeStampByString(dateToLabel, false);
                                // An end date earlier than the current start label is rejected,
                                // and the old end label stays. The start picker has no such check,
                                // so the search button checks the pair again.
                                if (dateToSec < dateFromSec) {
                                    String message = "结束日期 " + dateToLabel + " 需大于起始日期 " + dateFromLabel + "，请重新输入";
                                    new AlertDialog.Builder(SearchActivity.this).setTitle("").setMessage(message).create().show();
                                } else {
                                    // Built the same way as dateToLabel above, so the label shown
                                    // is exactly the string that passed the range check.
                                    dateto.setText(CommonUtil.getDateFormat(year, month + 1, day));
                                }
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Must be found before getSearchHistory runs, since that call adds a tag view to it per
        // stored entry.
        searchHistoryWrapView = findViewById(R.id.search_history);
        //默认展示搜索历史
        getSearchHistory();
    }

    /**
     * 获取搜索历史数据源
     */
    private void getSearchHistory() {
        // Tags are added in the order the DAO returns the entries; an empty result leaves the wrap
        // view empty.
        seachHistroyList = searchHistoryDao.getAllSearchs();
        for (SearchHistory sh : seachHistroyList) {
            setSearchHistoryShow(sh.getContent());
        }
    }

    /**
     * 设置一个搜索内容历史
     *
     * @param content
     */
    private void setSearchHistoryShow(final String content) {
        // Built with the application context, not the activity, and styled in code with the tag
        // background and 12sp text.
        final TextView textview = new TextView(getApplicationContext());
        textview.setBackgroundResource(R.drawable.bg_texttag);
        textview.setTextSize(12);
        textview.setText(content);

        // 短按展示搜索内容
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only fills the search box; the user still has to tap searchKeyword to run the
                // search.
                searchContent.setText(textview.getText());
                Toast.makeText(SearchActivity.this, "创建时间...", Toast.LENGTH_SHORT).show();
            }
        });
        // 长按删除搜索内容
        textview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setTitle("提示");
                builder.setMessage("确定删除搜索历史: " + textview.getText());
                builder.setCancelable(false);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyLog.e(TAG, "删除搜索历史 " + textview.getText().toString());
                        // The view goes first, then the stored entry is removed by its text; which
                        // stored rows match that text is up to removeSearch.
                        searchHistoryWrapView.removeView(textview);
                        searchHistoryDao.removeSearch(textview.getText().toString());
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                // Returning true consumes the long press, so the short-press handler that fills
                // the search box does not also run.
                return true;
            }
        });
        // Appended at the end; HandleSearchString calls this on every search, so searching the
        // same text twice adds a second tag with the same text.
        searchHistoryWrapView.addView(textview);
    }

    /**
     * 关闭键盘
     */
    private void closeSoftKeyInput() {
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive alone is not enough, because hideSoftInputFromWindow needs the window token of
        // a focused view; with nothing focused there is nothing to hide.
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Date-range search: startSec and endSec are seconds as produced by
     * CommonUtil.getTimeStampByString, and the matches are shown in the order the DAO returns
     * them, unsorted.
     */
    public void HandleSearchDate(long startSec, long endSec) {
        MyLog.i(TAG, "HandleSearchDate");
        resultTitle.setText("按日期搜索结果");

        // Cleared in place rather than replaced, so the adapter keeps pointing at the same list; a
        // null DAO result therefore shows an empty list.
        searchResultList.clear();
        if (diaryDao == null) {
            diaryDao = new DiaryDao(this);
        }
        // The DAO decides whether the bounds are inclusive.
        List<Diary> list = diaryDao.search(startSec, endSec);
        if (list != null) {
            searchResultList.addAll(list);
        }
        // The field is never reassigned to null, so this branch always runs and the adapter is
        // refreshed even for an empty result.
        if (searchResultList != null) {
            mSearchListAdapter.setmDiaries(searchResultList);
            mSearchListAdapter.notifyDataSetChanged();
        }
        MyLog.i(TAG, "HandleSearchDate get search result " + searchResultList.size());

        updateUI();
    }

    /**
     * Keyword search: saves the history entry and shows its tag before searching, so even a search
     * with no matches is recorded.
     */
    public void HandleSearchString(SearchHistory sh) {
        MyLog.i(TAG, "HandleSearchString search " + sh.getContent());
        resultTitle.setText("关键词：" + sh.getContent() + " 搜索结果：");

        // Every search is saved with its own timestamp; whether duplicates are merged is up to
        // saveSearch.
        searchHistoryDao.saveSearch(sh);
        setSearchHistoryShow(sh.getContent());

        searchResultList.clear();
        if (diaryDao == null) {
            diaryDao = new DiaryDao(this);
        }
        List<Diary> list = diaryDao.search(sh.getContent());
        if (list != null) {
            searchResultList.addAll(list);
            // Keyword results are sorted by Diary's natural ordering, unlike date results; the
            // same ordering is reapplied after pinning or unpinning a row, so Diary must implement
            // Comparable.
            Collections.sort(searchResultList);
        }
        if (searchResultList != null) {
            mSearchListAdapter.setmDiaries(searchResultList);
            mSearchListAdapter.notifyDataSetChanged();
        }
        MyLog.i(TAG, "HandleSearchString get search result " + searchResultList.size());

        updateUI();

    }

    /**
     * Recounts from the DAO each time: the diary count is the list size, and pictures and voice
     * notes are summed with two DAO queries per diary. Example: three diaries with 2, 0 and 1
     * pictures and no audio show 3条日记, 3个图片 and 0个语音.
     */
    void updateUI() {
        rijinumber.setText(searchResultList.size() + "条日记");
        int allpicnum = 0;
        int allaudionum = 0;
        // Reset to zero before the loop because an empty list never enters it, and the labels
        // would otherwise keep the previous search's totals.
        picnumber.setText("0个图片");
        audionumber.setText("0个语音");
        for (Diary diary : searchResultList) {
            allaudionum += mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id());
            allpicnum += mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id());
            picnumber.setText(allpicnum + "个图片");
            audionumber.setText(allaudionum + "个语音");
        }
    }

    /**
     * For the action_search item, runs HandleSearchString with a SearchHistory that carries only a
     * timestamp and no content; other items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchHistory sh_tmp = new SearchHistory();
            long search_time = System.currentTimeMillis() / 1000;
            sh_tmp.setSearchtime(search_time);
            HandleSearchString(sh_tmp);
        }
        // The result of the superclass is returned even when action_search was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * finish() after super is redundant with the default back behavior, but keeps the activity
     * closing even if the super call changes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Inner (non-static) adapter: it reads fontScale, mediaDao, searchResultList and the
     * activity's DAOs directly, so it only works inside a SearchActivity instance.
     */
    public class MySearchListAdapter extends RecyclerView.Adapter<MySearchListAdapter.ViewHolder> {
        private static final String TAG = "MySearchListAdapter";
        /**
         * True between the start of a scroll and the idle state; while set, bound rows hide their
         * picture instead of starting a Glide load.
         */
        protected boolean isScrolling = false; // 滚动时不load picture
        private Context mContext;
        private List<Diary> mDiaries = new ArrayList<>();

        public void setScrolling(boolean scrolling) {
            isScrolling = scrolling;
        }

        /**
         * Stores the reference as given, without copying and without notifying; callers must call
         * notifyDataSetChanged afterwards.
         */
        public void setmDiaries(List<Diary> mDiaries) {
            this.mDiaries = mDiaries;
        }

        //创建ViewHolder
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // mContext is taken from the parent on each call and used only for inflation; Glide
            // below uses the application context instead.
            mContext = parent.getContext();

            //通过LayoutInflater获取 list_item_diary.xml 中的布局
            int layoutIdForListItem = R.layout.list_item_diary;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(layoutIdForListItem, parent, false);
            return new ViewHolder(view);
        }

        //对RecyclerView子项数据进行赋值
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Diary diary = mDiaries.get(position);
            // The Diary is set as the row's tag; the click handlers in this file read the diary
            // from searchResultList by position instead.
            holder.itemView.setTag(diary);

            holder.tv_list_title.setText(diary.get_title());
            MyLog.i(TAG, "diary title: " + diary.get_title() + ", content " + diary.get_content());
            // Media markers inside the content are stripped by StringUtils.removeMedia so the
            // summary shows only text.
            holder.tv_list_summary.setText(StringUtils.removeMedia(diary.get_content()));

            // create_time is in seconds; multiplying by 1000L forces long arithmetic, e.g.
            // 1,700,000,000 s becomes 1,700,000,000,000 ms with no int overflow.
            Long ts = diary.get_create_time() * 1000L;
            String createtime = CommonUtil.time_long2str(ts);
            holder.tv_list_createtime.setText(createtime);

            String imageUrl = diary.get_onePic();
            // Rows are recycled, so the image view is set to GONE or VISIBLE on every bind rather
            // than left in its previous state.
            if (TextUtils.isEmpty(imageUrl) || isScrolling) {
                holder.tv_list_content_image.setVisibility(View.GONE);
            } else {
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                // Glide is tied to the application context, so loads are not cancelled with this
                // activity's lifecycle.
                Glide.with(getApplicationContext())
                        .load(imageUrl)
                        .fitCenter()
                        .into(holder.tv_list_content_image);
            }

            //如果数据源中的置顶数据是false（即未置顶）
            if (!diary.get_top()) {
                //将“置顶”显示在按钮上
                holder.tv_list_topuntop.setText("置顶");
                //将item的背景色设置为白色（默认）
                holder.itemView.setBackgroundResource(R.drawable.bg_item_selector);
            } else if (diary.get_top()) {
                //将按钮显示为“取消置顶”
                holder.tv_list_topuntop.setText("取消置顶");
                //将item的背景色设置为黄色（置顶的颜色）
                holder.itemView.setBackgroundResource(R.drawable.bg_top_item_selector);
            }

            //如果数据源中的收藏数据是false（未收藏）
            if (!diary.get_favorite()) {
                //将按钮显示为“收藏”
                holder.tv_list_favorite.setText("收藏");
            } else if (diary.get_favorite()) {
                //将按钮显示为“取消收藏”
                holder.tv_list_favorite.setText("取消收藏");
            }

            if (diary.get_synced()) {
                holder.tv_list_sync.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_sync.setVisibility(View.GONE);
            }
            // Two DAO count queries run on each bind, on the main thread, once for pictures and
            // once for audio.
            if (mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id()) > 0) {
                holder.tv_list_pic.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_pic.setVisibility(View.GONE);
            }
            if (mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id()) > 0) {
                holder.tv_list_audio.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_audio.setVisibility(View.GONE);
            }
            // A location icon needs both coordinates nonzero; a diary with latitude or longitude
            // exactly 0 shows none.
            if (diary.get_latitude() != 0
                    && diary.get_longitude() != 0) {
                holder.tv_list_location.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_location.setVisibility(View.GONE);
            }
            // Made visible first because a recycled row may have been hidden by an earlier bind;
            // any energy value other than the five listed hides it. get_energy() must not be null
            // here, since equals is called on it.
            holder.tv_list_energy.setVisibility(View.VISIBLE);
            if (diary.get_energy().equals("positiveplus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positiveplus);
            } else if (diary.get_energy().equals("positive")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positive);
            } else if (diary.get_energy().equals("neutral")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_neutral);
            } else if (diary.get_energy().equals("negative")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negative);
            } else if (diary.get_energy().equals("negativeminus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negativeminus);
            } else {
                holder.tv_list_energy.setVisibility(View.GONE);
            }
            if (diary.get_favorite()) {
                holder.tv_show_favorite.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_favorite.setVisibility(View.GONE);
            }
            if (diary.get_top()) {
                holder.tv_show_top.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_top.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Null-safe: a null list set through setmDiaries or notifyAllDatas counts as empty
            // instead of throwing.
            if (mDiaries != null && mDiaries.size() > 0) {
                return mDiaries.size(); //返回RecyclerView子项个数
            } else {
                return 0;
            }
        }

        //刷新适配器
        public void notifyAllDatas(List<Diary> list, RecyclerView recyclerView) {
            mDiaries = list;
            // The notify is posted to the RecyclerView's message queue, so it runs after the
            // current call returns and not inside a layout or scroll callback.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * One holder serves as the click and long-click listener for the row body and its three
         * swipe buttons, telling them apart by view ID.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public SwipeItemLayout card_view_diary;
            public TextView tv_list_title;
            public TextView tv_list_summary;
            public TextView tv_list_createtime;
            public ImageView tv_list_content_image;

            public ImageView tv_list_pic;
            public ImageView tv_list_audio;
            public ImageView tv_list_sync;
            public ImageView tv_list_location;
            public ImageView tv_list_energy;

            public Button tv_list_topuntop;
            public Button tv_list_delete;
            public Button tv_list_favorite;

            public ImageView tv_show_favorite;
            public ImageView tv_show_top;

            public ViewHolder(View view) {
                super(view);
                // IDs are looked up once per holder; topuntop, delete and favorite are the buttons
                // revealed by swiping.
                card_view_diary = view.findViewById(R.id.card_view_diary);
                tv_list_title = view.findViewById(R.id.tv_list_title);
                tv_list_summary = view.findViewById(R.id.tv_list_summary);
                tv_list_createtime = view.findViewById(R.id.tv_list_createtime);

                tv_list_topuntop = view.findViewById(R.id.topuntop);
                tv_list_delete = view.findViewById(R.id.delete);
                tv_list_favorite = view.findViewById(R.id.favorite);

                tv_list_content_image = view.findViewById(R.id.content_image);

                tv_list_pic = view.findViewById(R.id.tv_list_pic);
                tv_list_audio = view.findViewById(R.id.tv_list_audio);
                tv_list_sync = view.findViewById(R.id.tv_list_sync);
                tv_list_location = view.findViewById(R.id.tv_list_location);
                tv_list_energy = view.findViewById(R.id.tv_list_energy);

                // 显示对应图标
                tv_show_favorite = view.findViewById(R.id.tv_show_favorite);
                // 显示对应图标
                tv_show_top = view.findViewById(R.id.tv_show_top);

                // 根据字体大小重设摘要文章tv_list_summary高度
                if (fontScale >= 1) {
                    ViewGroup.LayoutParams layoutParams;
                    layoutParams = tv_list_summary.getLayoutParams();
                    // The 35sp base height is converted to pixels and scaled by fontScale, e.g.
                    // 105 px at fontScale 1.2 becomes 126 px; below 1.0 the layout's own height is
                    // kept.
                    layoutParams.height = (int) (fontScale * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, getResources().getDisplayMetrics()));
                    tv_list_summary.setLayoutParams(layoutParams);
                }

                //获取布局item的item的id
                View item = itemView.findViewById(R.id.main);
                //设置item的id和相应的事件
                item.setOnClickListener(this);
                //设置“删除”按钮的id和相应的事件
                tv_list_delete.setOnClickListener(this);
                //设置“收藏”按钮的id和相应的事件
                tv_list_favorite.setOnClickListener(this);

                //设置“置顶取消置顶”按钮的相应事件
                tv_list_topuntop.setOnClickListener(this);

                // Setting the same listener on item again, as on the earlier line, only replaces
                // it with itself; the long-click listener is set only here.
                item.setOnClickListener(this);//短按
                item.setOnLongClickListener(this);//长按

            }

            /**
             * Resizes the button's top compound drawable to a square 0.8 times the button's layout
             * width and drops the other three drawables; the top drawable must exist and the
             * layout width must be a fixed size.
             */
            void setRightButtonPicturePos(Button button) {
                Drawable[] drawables = button.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos " + button.getLayoutParams().width + ", " + button.getLayoutParams().height);
                // Both sides use the width, e.g. a 100 px wide button gets an 80 × 80 px icon.
                Rect rect = new Rect(0, 0, (int) (button.getLayoutParams().width * 0.8), (int) (button.getLayoutParams().width * 0.8));
                drawables[1].setBounds(rect);
                button.setCompoundDrawables(null, drawables[1], null, null);
            }

            //点击事件
            @Override
            public void onClick(View v) {
                /**
                 * getLayoutPosition()或getAdapterPosition() 是基于0
                 * 对于RecyclerView， 如果提供了刷新头或者尾的功能，则需要分情况讨论:
                 *  1.在RecyclerView中，如果提供了刷新头或者尾的功能，则返回刷新头或者尾的position=0
                 *      getLayoutPosition()或者getAdapterPosition()是把刷新头和尾都考虑在内的，所以正常item的position会从1开始算起，
                 *      所以如果想从填充器中获取对应的数据，需要position - 1操作，即(dataList.get(getLayoutPosition() - 1))
                 *  即：
                 *      getLayoutPosition()或者getAdapterPosition()  - 1 = 实际在dataList（数据填充器）中的位置
                 *      反之，如果需要将数据填充器中的位置需要转为RecyclerView（布局中）的位置，则需要，实际位置 + 1。
                 */
                int position = getAdapterPosition();
                // A row being removed, or rebound after a full notify, has no position until the
                // next layout; a tap on it then does nothing.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // searchResultList is indexed directly with the adapter position. This works only
                // because the adapter holds the same list object, set in initView and refilled in
                // place by HandleSearchDate and HandleSearchString. Swapping in a different list
                // through setmDiaries or notifyAllDatas would make these indexes point at the
                // wrong diary.
                final Diary diary = searchResultList.get(position);
                MyLog.i(TAG, "onClick");

                // 设置每行所要响应的动作还是短按还是长按
                switch (v.getId()) {
                    // Opens the diary in ShowDiaryActivity; the Diary is serialized into a Bundle
                    // under "diary", which goes into the intent under "data", so the receiver must
                    // read both keys.
                    case R.id.main:
                        Intent intent = new Intent(getApplicationContext(), ShowDiaryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("diary", diary);

                        intent.putExtra("data", bundle);
                        startActivity(intent);
                        break;

                    // Delete from the swipe button: after confirmation, a diary with a server copy
                    // (nonzero riji_global_id) needs the network, and offline the method stops and
                    // nothing is deleted; otherwise the server request is only enqueued and the
                    // local delete proceeds without waiting for its result.
                    case R.id.delete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("确定删除日记至垃圾桶？日记标题: " + diary.get_title());
                        builder.setCancelable(false);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MyLog.e(TAG, "删除日记 riji_global_id " + diary.get_riji_global_id());
                                // A riji_global_id of 0 means no server copy, so the network check
                                // and request are skipped and the diary is only deleted locally.
                                if (diary.get_riji_global_id() != 0) {
                                    if (!CommonUtil.isNetworkAvailable(SearchActivity.this)) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(SearchActivity.this);
                                        builder1.setTitle("提示");
                                        builder1.setMessage("需要打开网络连接才能删除" + diary.get_title());
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder1.create().show();
                                        return;
                                    } else {
                                        webDeleteDiary(diary);
                                    }
                                }

                                //更新数据源，删除这条日记
                                diaryTrashDao.add(diary);
                                // The diary is added to the trash table before the diary row is
                                // deleted, so its data is still in the trash table when the row is
                                // gone.
                                diaryDao.deleteDiary(diary.get_local_id());
                                CommonUtil.showToast(SearchActivity.this, "删除成功");// 提示框

                                //刷新
                                int adapterPolsition = getAdapterPosition();

                                // The position is read again at confirmation time instead of
                                // reusing the one from the tap; notifyItemRemoved animates just
                                // that row, then updateUI recounts the totals.
                                searchResultList.remove(adapterPolsition);
                                notifyItemRemoved(adapterPolsition);
                                updateUI();
                            }
                        });

                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                        break;

                    // Favorite toggle: the in-memory Diary is flipped, written through the DAO and
                    // the list redrawn; the server copy is updated only when online and the diary
                    // has a global id, and an offline change stays local.
                    case R.id.favorite://收藏与取消收藏

                        MyLog.i(TAG, "set favorite");
                        if (!diary.get_favorite()) { //在这里，未收藏，执行收藏操作
                            MyLog.i(TAG, "set favorite");
                            diary.set_favorite(true);
                            //执行下面的操作是为了实现收藏操作，因为这些操作包含对数据库的修改操作。
                            diaryDao.updateDiaryFavorite(searchResultList.get(position)); // 更新数据库Favorite
                            //上面已经将原数据源的收藏字段实现更新，并且保存至数据库，下面是刷新UI
                            //刷下适配器
                            mSearchListAdapter.notifyDataSetChanged();
                        } else if (diary.get_favorite()) { //在这里，已收藏，执行取消收藏操作
                            MyLog.i(TAG, "set un favorite");
                            diary.set_favorite(false);
                            diaryDao.updateDiaryFavorite(searchResultList.get(position)); // 更新数据库Favorite

                            //刷新列表
                            mSearchListAdapter.notifyDataSetChanged();
                        }
                        // 同步网络用户同步diary信息
                        if (CommonUtil.isNetworkAvailable(SearchActivity.this)) {
                            if (diary.get_riji_global_id() != 0)
                                webSetDiaryFavorite(diary.get_riji_global_id(), diary.get_favorite());
                        }
                        break;

                    // Pin toggle: after the flag is flipped and saved, the whole list is
                    // re-sorted, so the row can move; a full notifyDataSetChanged is used because
                    // several positions may change.
                    case R.id.topuntop://置顶与取消置顶
                        if (!diary.get_top()) { //未置顶，那么执行置顶操作
                            MyLog.i(TAG, "set top");
                            diary.set_top(true);

                            //置顶情况下点击置顶会重新排序
                            diaryDao.updateDiaryTop(searchResultList.get(position));  // 更新数据库top
                            //上面已经将原数据源的置顶字段实现更新，并且保存至数据库，下面是刷新UI
                            //刷下适配器
                            Collections.sort(searchResultList);

                            // Rebinding redraws the pin button text, background and pin icon from
                            // the new flag.
                            mSearchListAdapter.notifyDataSetChanged();

                        } else if (diary.get_top()) {
                            MyLog.i(TAG, "set untop");
                            diary.set_top(false);
                            //执行下面的操作是为了实现取消置顶操作，因为这些操作包含对数据库的修改操作。
                            diaryDao.updateDiaryTop(searchResultList.get(position));    // 更新数据库top
                            //上面已经将原数据源的置顶字段实现更新，并且保存至数据库，下面是刷新UI
                            //刷下适配器
                            Collections.sort(searchResultList);

                            mSearchListAdapter.notifyDataSetChanged();
                        }

                        // 网络用户同步diary信息
                        if (CommonUtil.isNetworkAvailable(SearchActivity.this)) {
                            // The server receives the flag read after the toggle, i.e. the new
                            // state.
                            if (diary.get_riji_global_id() != 0)
                                webSetDiaryTop(diary.get_riji_global_id(), diary.get_top());
                        }
                        break;
                }

            }

            //长按删除日记
            @Override
            public boolean onLongClick(View v) {
                // Long press on the row body runs the same confirm-and-delete flow as the delete
                // button, with a different message; any other view ID does nothing but still
                // consumes the event.
                MyLog.i(TAG, "onLongClick");
                switch (v.getId()) {
                    case R.id.main:
                        // Unlike onClick, this position is not checked against NO_POSITION before
                        // indexing the list.
                        int position = getAdapterPosition();
                        final Diary diary = searchResultList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                        builder.setTitle("提示");
                        builder.setMessage("确定删除日记？日记标题: " + diary.get_title());
                        builder.setCancelable(false);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MyLog.e(TAG, "删除日记 riji_global_id " + diary.get_riji_global_id());
                                if (diary.get_riji_global_id() != 0) {
                                    if (!CommonUtil.isNetworkAvailable(getApplicationContext())) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(SearchActivity.this);
                                        builder1.setTitle("提示");
                                        builder1.setMessage("需要打开网络连接才能删除" + diary.get_title());
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder1.create().show();
                                        return;
                                    } else {
                                        webDeleteDiary(diary);
                                    }
                                }

                                //更新数据源，删除这条日记
                                diaryTrashDao.add(diary);
                                diaryDao.deleteDiary(diary.get_local_id());
                                CommonUtil.showToast(SearchActivity.this, "删除成功");// 提示框

                                int adapterPolsition = getAdapterPosition();

                                // Same removal as the delete button: list entry, removal
                                // animation, then recounted totals.
                                searchResultList.remove(adapterPolsition);
                                notifyItemRemoved(adapterPolsition);
                                updateUI();
                            }
                        });

                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                        break;
                    default:
                        break;
                }
                //返回false:这样onClick与onLongClick都可被触发
                //返回true：代表事件已经消费，那么onClick就不会执行了
                return true;
            }
        }
    }

    /**
     * 删除网络日记
     * @param diary
     */
    private void webDeleteDiary(Diary diary) {
        // Posts username and riji_global_id as multipart form data to myApp.gWeb_rmdiary, using a
        // new OkHttpClient per call; the reply is only logged, so a server-side failure leaves the
        // local deletion in place.
        MyLog.i(TAG, "deleteWebDiary：local_id is " + diary.get_local_id() + ", riji_global_id is " + diary.get_riji_global_id() + ", title is " + diary.get_title());
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody;
        // gUserInfo must already be set on MyApplication, since getUsername is called on it here.
        requestBody = new MultipartBody.Builder()
                .setType(mediaType)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .build();

        // The default User-Agent is removed and replaced, so the request carries only the value
        // from CommonUtil.getUserAgent.
        Request request = new Request.Builder()
                .url(myApp.gWeb_rmdiary)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "deleteWebDiary start2： ");
        try {
            // enqueue returns immediately; the catch covers only setting up the call, and network
            // errors arrive later in onFailure on an OkHttp thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body can be read once; the string kept here is reused for logging and
                    // JSON parsing.
                    String responseBody = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, responseBody);
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + responseBody);
                        try {
                            JSONObject jsObj = new JSONObject(responseBody);
                            // Success means a "retcode" field equal to "OK"; a reply that is not
                            // JSON or lacks retcode throws JSONException, which is caught and
                            // printed.
                            if (jsObj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "deleteWebDiary OK.");
                            } else {
                                MyLog.i(TAG, "deleteWebDiary FAILED." + jsObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closes the body after it was read, whether or not the status was successful.
                    response.body().close();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "deleteDiary start3： ");
            e.printStackTrace();
        }
    }

    /**
     * 设置网络收藏日记
     * @param riji_global_id
     * @param favorite
     */
    private void webSetDiaryFavorite(int riji_global_id, boolean favorite) {
        // Sends riji_global_id and favorite as "1" or "0" to myApp.gWeb_setdiaryfavorite; unlike
        // the delete and top requests, no username field is added.
        MyLog.i(TAG, "webSetDiaryFavorite：riji_global_id is " + riji_global_id + ", favorite is " + favorite);
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody;
        // A new OkHttpClient is built per call here, while webSetDiaryTop uses the client held by
        // MyApplication.
        requestBody = new MultipartBody.Builder()
                .setType(mediaType)
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("favorite", favorite ? "1" : "0")
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_setdiaryfavorite)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryFavorite start2： ");
        try {
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    String responseBody = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, responseBody);
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + responseBody);
                        try {
                            JSONObject jsObj = new JSONObject(responseBody);
                            if (jsObj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webSetDiaryFavorite OK.");
                            } else {
                                MyLog.i(TAG, "webSetDiaryFavorite FAILED." + jsObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webSetDiaryFavorite start3： ");
            e.printStackTrace();
        }
    }

    /**
     * 设置网络置顶日记
     * @param riji_global_id
     * @param top
     */
    private void webSetDiaryTop(int riji_global_id, boolean top) {
        // Sends username, riji_global_id and top as "1" or "0" to myApp.gWeb_setdiarytop through
        // the application-wide client; as with the other two requests, the reply is only logged.
        MyLog.i(TAG, "webSetDiaryTop：riji_global_id is " + riji_global_id + ", top is " + top);
        MediaType mediaType = MediaType.parse("multipart/form-data");
        RequestBody requestBody;
        requestBody = new MultipartBody.Builder()
                .setType(mediaType)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("top", top ? "1" : "0")
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_setdiarytop)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryTop start2： ");
        try {
            // The shared client is created on first use; after that every call through it reuses
            // the same instance.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    String responseBody = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, responseBody);
                    if (response.isSuccessful()) {
                        MyLog.i(TAG, "获取到的响应信息为： " + responseBody);
                        try {
                            JSONObject jsObj = new JSONObject(responseBody);
                            if (jsObj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webSetDiaryTop OK.");
                            } else {
                                MyLog.i(TAG, "webSetDiaryTop FAILED." + jsObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webSetDiaryTop start3： ");
            e.printStackTrace();
        }
    }


    // *****************************************************    ads   *****************************************
    void initADs() {
        // The no-argument Handler binds to the looper of the thread calling initADs, here the main
        // thread from onCreate, so the delayed code can look up and change views.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLog.i(TAG, "adAllSwitchOn is " + myApp.adAllSwitchOn + ", adSearchPlat is " + myApp.adSearchPlat);
                // 初始化穿山甲广告
                if (myApp.adAllSwitchOn && myApp.isUserAdExpired()) {
                    double rnd = Math.random();
                    // adSearch_showchance is a percentage; Math.random is in [0, 1), so 30 gives
                    // 0.3 and about a 30% chance, 0 never shows and 100 always passes.
                    double showchance = myApp.adSearch_showchance / 100.0F;
                    MyLog.i(TAG, "rnd is " + rnd + ", myApp.adSearch_showchance is " + myApp.adSearch_showchance + ", showchance is " + showchance);
                    // Only the platform string "chuanshanjia" leads to a request; bannerContainer
                    // is found only inside this branch, which the ad callbacks rely on.
                    if (rnd < showchance && myApp.adSearchPlat.equals("chuanshanjia")) {
                        MyLog.i(TAG, "show chuanshanjia banner");
                        bannerContainer = (ViewGroup) findViewById(R.id.adsBanner);
                        //step1:初始化sdk
                        TTAdManager ttAdManager = TTAdManagerHolder.get();
                        //step3:创建TTAdNative对象,用于调用广告请求接口
                        TTAdNative mTTAdNative = ttAdManager.createAdNative(SearchActivity.this);
                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        w.getDefaultDisplay().getMetrics(dm);
                        // Screen width in dp, e.g. 1080 px at density 3.0 gives 360 dp; a height
                        // of 0 in the slot below leaves the ad's height to the SDK.
                        int width = (int) (dm.widthPixels / dm.density);
                        int height = dm.heightPixels;
                        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
                        AdSlot adSlot = new AdSlot.Builder()
                                .setCodeId(myApp.adSearchPosID_chuanshanjia) //广告位id
                                .setSupportDeepLink(true)
                                .setAdCount(3) //请求广告数量为1到3条
                                .setExpressViewAcceptedSize(width, 0) //期望模版广告view的size,单位dp
                                .setImageAcceptedSize(640, 320)  //这个parma对模版广告的size约束不强
                                .build();
                        //step5:请求广告
                        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                            // On load failure the container is cleared, so no earlier banner stays
                            // visible.
                            @Override
                            public void onError(int code, String message) {
                                //广告加载失败
                                bannerContainer.removeAllViews();
                            }

                            @Override
                            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                                // An empty or null ad list leaves the container and
                                // mTTNativeExpressAd unchanged.
                                if (ads == null || ads.size() == 0) {
                                    return;
                                }
                                // Up to three ads are requested but only the first is used.
                                mTTNativeExpressAd = ads.get(0);
                                // 30 × 1000 = 30,000 ms between slides when the banner carries
                                // several creatives.
                                mTTNativeExpressAd.setSlideIntervalTime(30 * 1000);
                                bindAdListener(mTTNativeExpressAd);
                                // Listeners are bound before render because the view only reaches
                                // the screen through onRenderSuccess.
                                mTTNativeExpressAd.render();
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    /**
     * Attaches display, dislike and, for download-type ads only, download callbacks; apart from
     * placing the rendered view and clearing it on dislike, the callbacks only log.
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
                //返回view的宽高 单位 dp
                MyLog.i(TAG, "渲染成功");
                // Existing children are removed first so the container holds at most one banner.
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // Non-download ads return here, after the interaction and dislike listeners are set but
        // before a download listener is added.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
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
     * With customStyle true, a DislikeDialog is built from the ad's filter words and shown instead
     * of the SDK's; this class calls it with false, which uses the SDK dislike callback.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            //使用自定义样式
            List<FilterWord> words = ad.getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(this, words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    MyLog.i(TAG, "点击 " + filterWord.getName());
                    // 点击后移除广告
                    bannerContainer.removeAllViews();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        // Choosing a reason removes the banner; cancelling or refusing only logs and keeps it.
        ad.setDislikeCallback(SearchActivity.this, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                MyLog.i(TAG, "点击 " + value);
                // 用户选择不喜欢原因后，移除广告展示
                bannerContainer.removeAllViews();
            }

            @Override
            public void onCancel() {
                MyLog.i(TAG, "点击取消 ");
            }

            @Override
            public void onRefuse() {
                MyLog.i(TAG, "onRefuse ");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu may be shown, but adds no items to it here.
        return true;
    }

}
