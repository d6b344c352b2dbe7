/*
 * Shows the diary media as a three-column grid of images and recorded audio. On start it takes the
 * latest 30 entries from MediaDao. Reaching the bottom of the scroll view pages in older entries,
 * keyed on the smallest local id shown, and a date-range search replaces the list and stops that
 * paging. All of these fill one shared mediaList in place and then notify MyGalleryAdapter. The
 * adapter binds each cell, opens images in a full-screen viewer, opens the linked diary, and plays
 * one audio clip at a time with a single MediaPlayer and a 10 ms timer that moves the icon level
 * and a percent label. One second after the view is created, a banner ad may load, gated by
 * switches and a random draw on the application object.
 */
package com.dorvimex.riji.UI.Media;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.dorvimex.riji.UI.Home.MyRecyclerView;
import com.dorvimex.riji.UI.Home.OnFooterAutoLoadMoreListener;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.Util.AudioRecoderDialog;
import com.dorvimex.riji.Util.AudioRecoderUtils;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.DislikeDialog;
import com.dorvimex.riji.Util.ImageUtils;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.ProgressTextUtils;
import com.dorvimex.riji.comm.GlideSimpleLoader;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;
import com.github.ielse.imagewatcher.ImageWatcherHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnTouchListener for press-and-hold recording and OnFooterAutoLoadMoreListener so
 * the list footer can call loadMore.
 */
public class MediaFragment extends Fragment implements View.OnTouchListener, OnFooterAutoLoadMoreListener {

    private MediaDao mediaDao;

    private static final String TAG = "MediaFragment";
    private GalleryViewModel galleryViewModel;
    private MyRecyclerView mRecycler;
    private MyGalleryAdapter myAdapter;

    private AudioRecoderUtils recoderUtils;
    private AudioRecoderDialog recoderDialog;
    /**
     * Set to the wall-clock time of each ACTION_DOWN in onTouch.
     */
    private long downT;

    TextView tvrecordaudio;
    private Timer mPlayTimer;
    private TimerTask mPlayTimerTask;
    private Button mPlayButton = null;
    private MediaPlayer mPlayer = null;
    boolean mStartPlaying = true;
    /**
     * This one list object is handed to the adapter, both at construction and through setMedias,
     * so clearing it or adding to it here changes what the adapter shows once it is notified.
     */
    private List<Media> mediaList = new ArrayList<Media>();
    // A date search lists its whole range at once, so loadMore adds nothing to it.
    boolean searchShown = false;

    TextView datefrom;
    TextView dateto;
    TextView resultTitle;

    /**
     * Set from today's date, in the default time zone, when the view is created.
     */
    int yearto;
    int monthto;
    int dayto;

    /**
     * Assigned by casting getActivity() in onCreateView, so the fragment must be hosted by
     * MainActivity or the cast throws ClassCastException.
     */
    MainActivity curActivity = null;

    private MyApplication myApp;

    View root;

    /**
     * Looked up only when an ad request actually starts, so the ad and dislike callbacks rely on
     * initADs having assigned it first.
     */
    ViewGroup bannerContainer;
    private TTNativeExpressAd mTTNativeExpressAd = null;

    /**
     * The order matters. Views and date pickers are wired first, the default range is set to one
     * week ago through today, and the adapter and recycler are built next. Only then does
     * startupGetMediaList run, because it calls myAdapter, and initADs runs last.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        galleryViewModel =
                ViewModelProviders.of(this).get(GalleryViewModel.class);
        root = inflater.inflate(R.layout.fragment_media, container, false);

        mediaDao = new MediaDao(getContext());
        curActivity = (MainActivity) getActivity();

        myApp = (MyApplication) (curActivity.getApplication());

        datefrom = root.findViewById(R.id.datefrom);
        dateto = root.findViewById(R.id.dateto);
        resultTitle = root.findViewById(R.id.resultTitle);

        TextView search = root.findViewById(R.id.search);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i(TAG, "search datefrom " + datefrom.getText().toString() + ", " + CommonUtil.getTimeStampByString(datefrom.getText().toString(), true));
                MyLog.i(TAG, "search dateto " + dateto.getText().toString() + ", " + CommonUtil.getTimeStampByString(dateto.getText().toString(), false));

                // The second argument of getTimeStampByString is true for the start bound and
                // false for the end bound, both here and in the end-date picker.
                String dfstr = datefrom.getText().toString();
                long dateFrom = CommonUtil.getTimeStampByString(dfstr, true);

                String dtstr = dateto.getText().toString();
                long dateTo = CommonUtil.getTimeStampByString(dtstr, false);

                // Equal timestamps pass. If the end comes before the start, only an alert is shown
                // and the current list stays as it is.
                if (dateTo < dateFrom) {
                    String alert = "结束日期 " + dtstr + " 需大于起始日期 " + dfstr + "，请重新输入";
                    AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("").setMessage(alert).create();
                    dialog.show();
                } else {
                    // The search results replace the shared list in place, and setting searchShown
                    // makes loadMore return early until startupGetMediaList clears it.
                    mediaList.clear();
                    List<Media> found = mediaDao.getMedias(dateFrom, dateTo);
                    MyLog.i(TAG, "getMedias return " + found.size());

                    mediaList.addAll(found);
                    searchShown = true;

                    // notifyAllDatas posts the refresh to the recycler's message queue, so the
                    // grid redraws after this click handler returns.
                    myAdapter.notifyAllDatas(mediaList, mRecycler);

                    resultTitle.setText("按日期搜索结果: " + mediaList.size());
                }
            }
        });

        // Looking up the default zone by its own id gives the device's current default time zone.
        TimeZone timeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
        Calendar c;

        //日期减一周
        long time7 = System.currentTimeMillis() - (long) 7 * 24 * 60 * 60 * 1000;
        Calendar c7 = Calendar.getInstance();
        c7.setTimeInMillis(time7);
        // Setting the zone after the instant keeps the same moment and recomputes the calendar
        // fields in that zone.
        c7.setTimeZone(timeZone);

        datefrom.setText(CommonUtil.getStringByCalendar(c7));

        datefrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i(TAG, "datefrom");

                // The picker opens on the date already shown in the field. Calendar.MONTH and
                // DatePicker both count months from zero, so onDateSet adds 1 before formatting:
                // picking March arrives as 2 and is written as 3.
                String text = datefrom.getText().toString();
                Calendar c = CommonUtil.getCalendarByDateString(text);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(getContext(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                String dateFormat = CommonUtil.getDateFormat(year, month + 1, dayOfMonth);
                                datefrom.setText(dateFormat);
                            }
                        }, year, month, day).show();
            }
        });

        dateto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i(TAG, "dayto");

                String text = dateto.getText().toString();
                Calendar c = CommonUtil.getCalendarByDateString(text);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(getContext(), DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                // An end date is checked against the current start date as soon as
                                // it is picked. A rejected pick shows an alert and leaves the old
                                // end date in place, while start-date picks are not checked until
                                // search.
                                String dfstr = datefrom.getText().toString();
                                long dateFrom = CommonUtil.getTimeStampByString(dfstr, true );

                                String dateFormat = CommonUtil.getDateFormat(year, month + 1, dayOfMonth);
                                long dateTo = CommonUtil.getTimeStampByString(dateFormat, false);

                                if (dateTo < dateFrom) {
                                    String alert = "结束日期 " + dateFormat + " 需大于起始日期 " + dfstr + "，请重新输入";
                                    AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("").setMessage(alert).create();
                                    dialog.show();
                                } else {
                                    dateto.setText(dateFormat);
                                }
                            }
                        }, year, month, day).show();
            }
        });

        c = Calendar.getInstance();
        c.setTimeZone(timeZone);

        // 显示完整日期
        yearto = c.get(Calendar.YEAR);
        monthto = c.get(Calendar.MONTH);
        dayto = c.get(Calendar.DAY_OF_MONTH);

        // The end field defaults to today. Together with the start field, the default range covers
        // the last seven days.
        dateto.setText(CommonUtil.getStringByCalendar(c));


        // The constructor and setMedias both receive the same mediaList reference, so adapter and
        // fragment share one list.
        myAdapter = new MyGalleryAdapter(mediaList, getContext());
        myAdapter.setMedias(mediaList);
        mRecycler = root.findViewById(R.id.galleryframes);
        // The grid has three columns, and MyDecoration pads every cell.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setAdapter(myAdapter);
        mRecycler.addItemDecoration(new MyDecoration());
        // While the grid moves, the adapter binds placeholders instead of loading images. Once
        // scrolling is idle, a full refresh rebinds the visible cells so Glide can load the real
        // images.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    myAdapter.setScrolling(false);
                    myAdapter.notifyDataSetChanged();
                } else {
                    myAdapter.setScrolling(true);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        // The grid sits inside this NestedScrollView, so the scroll view, not the recycler, tells
        // when the bottom is reached.
        NestedScrollView scrollView = root.findViewById(R.id.scrollview);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down slides the bottom navigation off screen by its own height, and
                // scrolling up moves it back to a translation of 0.
                if (scrollY > oldScrollY) {
                    MyLog.e(TAG, "下滑");
                    BottomNavigationView bnview = ((MainActivity)getActivity()).getmBottomNavigationView();
                    bnview.animate().translationY(bnview.getHeight());
                }
                if (scrollY < oldScrollY) {
                    MyLog.e(TAG, "上滑");
                    BottomNavigationView bnview = ((MainActivity)getActivity()).getmBottomNavigationView();
                    bnview.animate().translationY(0);
                }
                if (scrollY == 0) {
                    MyLog.e(TAG, "滑倒顶部");
                }
                // The bottom is reached when scrollY equals the content height minus the viewport
                // height. For example, content 3000 px tall in a 1200 px view reaches the bottom
                // at scrollY 1800, and that triggers loadMore.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    MyLog.e(TAG, "滑倒底部");

                    loadMore();
                }

            }
        });

        startupGetMediaList();

        initADs();

        return root;
    }

    /**
     * Scans the whole list for the smallest _local_id and returns 0 when the list is empty. For
     * example, if the list holds ids 45 down to 16, it returns 16, and loadMore passes 16 to
     * getMore.
     */
    private int getMinLocalID() {
        int min = mediaList.size() > 0 ? mediaList.get(0).get_local_id() : 0;
        for (int i=0; i<mediaList.size(); ++i) {
            Media media = mediaList.get(i);
            if (min > media.get_local_id()) {
                min = media.get_local_id();
            }
        }
        return min;
    }

    /**
     * Fills mediaList with the latest 30 entries, so loadMore pages on from the ones shown.
     */
    public void startupGetMediaList() {

        List<Media> mediaTempList = mediaDao.getLatest(30);
        MyLog.i(TAG, "startupGetMediaList return " + mediaTempList.size());

        // Replaces the list instead of appending to it and clears searchShown, so paging works
        // again after a search.
        if (mediaTempList != null) {
            searchShown = false;
            mediaList.clear();
            mediaList.addAll(mediaTempList);
            myAdapter.setMedias(mediaList);
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each time the fragment becomes visible again, the latest 30 entries are reloaded, which
     * drops any search result and any pages already loaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        MyLog.i(TAG, "onHiddenChanged " + hidden);

        if (!hidden) {
            startupGetMediaList();
        }
    }

    /**
     * Pads 10 px on every side of each cell, so neighbouring cells end up 20 px apart and the
     * outer edges 10 px from the border.
     */
    class MyDecoration extends RecyclerView.ItemDecoration{

        public MyDecoration(){
            super();
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(10,10,10,10);
        }

    }
    /**
     * Inner, non-static adapter. It shares the fragment's mPlayTimer, mPlayTimerTask and
     * mPlayingView, while its own mPlayer and mStartPlaying shadow the fragment fields of the same
     * names.
     */
    public class MyGalleryAdapter extends RecyclerView.Adapter<MyGalleryAdapter.MyViewHolder> {

        /**
         * Usually the fragment's shared list. setMedias and notifyAllDatas swap in whatever list
         * they are given.
         */
        private List<Media> mediaList;
        private MediaPlayer mPlayer = null;
        Context mContext;
        /**
         * True only from a successful startPlaying until stopPlaying or completion. It stays true
         * while paused, so a later tap on the same cell resumes playback.
         */
        boolean mStartPlaying = false;

        private DiaryDao diaryDao;
        private ImageWatcherHelper iwHelper;

        private static final String TAG = "MyGalleryAdapter";

        /**
         * Set by the fragment's scroll listener. While true, onBindViewHolder shows a placeholder
         * instead of asking Glide to load the image.
         */
        protected boolean isScrolling = false;

        public void setScrolling(boolean scrolling) {
            isScrolling = scrolling;
        }

        public void setMedias(List<Media> mediaList) {
            this.mediaList = mediaList;
        }

        public MyGalleryAdapter(List<Media> medias, Context context) {
            super();
            mediaList = medias;
            mContext = context;
            diaryDao = new DiaryDao(context);
            // The viewer is built once per adapter from the host activity, with a Glide-based
            // loader that fetches the full images.
            iwHelper = ImageWatcherHelper.with(MediaFragment.this.getActivity(), new GlideSimpleLoader()); // 传入Activity和图片加载器
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MyLog.i(TAG, "onCreateViewHolder " + viewType);
            // Click listeners are attached once per holder here. Because holders get reused, each
            // listener reads its current position from view tags that onBindViewHolder refreshes
            // on every bind.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gallery_media, parent, false);

            ImageView grid_img = v.findViewById(R.id.grid_img);
            ImageView grid_aud = v.findViewById(R.id.grid_aud);
            TextView grid_time = v.findViewById(R.id.grid_time);
            TextView grid_txt = v.findViewById(R.id.grid_txt);
            MyViewHolder myViewHolder = new MyViewHolder(v);

            grid_txt.setClickable(true);
            grid_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the plain tag set in onBindViewHolder. The linked
                    // diary is fetched by the media's diary id and passed to ShowDiaryActivity,
                    // serialized under "diary" inside a bundle stored as "data".
                    int position = (int) view.getTag();
                    MyLog.i(TAG, "click txt " + position);

                    Media media = mediaList.get(position);

                    Diary diary = diaryDao.getDiaryByLocalID(media.get_riji_local_id());

                    Intent intent = new Intent(mContext, ShowDiaryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("diary", diary);
                    intent.putExtra("data", bundle);
                    mContext.startActivity(intent);
                }
            });

            grid_aud.setClickable(true);
            grid_aud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The audio icon carries two tags, its position and its own holder. The holder
                    // is used as the identity of the cell that is playing.
                    int position = (int) view.getTag(R.id.tag_first);
                    MyViewHolder myViewHolder = (MyViewHolder) view.getTag(R.id.tag_second);
                    Media media = mediaList.get(position);

                    MyLog.i(TAG, "click img " + position);

                    // There are three cases. With nothing playing, playback starts here. A tap on
                    // a different cell stops the current clip and starts the new one. A tap on the
                    // same cell toggles pause and resume without restarting.
                    if (mStartPlaying) {
                        if (myViewHolder != mPlayingView) {
                            stopPlaying();
                            mPlayingView = myViewHolder;
                            startPlaying(media.get_localpath_app());
                        } else {
                            if(mPlayer.isPlaying()) {
                                mPlayer.pause();
                            } else {
                                mPlayer.start();
                            }
                        }
                    } else {
                        mPlayingView = myViewHolder;
                        startPlaying(media.get_localpath_app());
                    }
                }
            });

            grid_img.setClickable(true);
            grid_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag(R.id.tag_img);

                    Media media = mediaList.get(position);

                    MyLog.i(TAG, "click img " + position);

                    // Only entries whose type is not "amr" go into the viewer's list, so the index
                    // is counted within that filtered list. For example, with [image A, audio,
                    // image B], tapping B gives uris [A, B] and index 1. If two entries share a
                    // path, the later match wins.
                    int index = 0;
                    List<Uri> uris = new ArrayList<>();
                    for (int i=0; i<mediaList.size(); ++i) {
                        if (!mediaList.get(i).get_type().equals("amr")) {
                            uris.add(ImageUtils.getUriFromPath(mediaList.get(i).get_localpath_app()));

                            if (mediaList.get(i).get_localpath_app().equals(media.get_localpath_app())) {
                                index = uris.size() - 1;
                            }
                        }
                    }

                    // 打开IW界面，传入图片地址、查看图片的序号
                    iwHelper.show(uris, index);
                }
            });

            return myViewHolder;
        }

        /**
         * Every bind fully sets the visibility of both the audio and the image parts, because a
         * holder may have last shown the other type.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            Media media = mediaList.get(position);
            MyLog.i(TAG, "show media " + media.get_localpath_app());

            if (media.get_type().equals("amr")) {
                holder.aud_wrap.setVisibility(View.VISIBLE);

                holder.time_wrap.setVisibility(View.VISIBLE);

                holder.grid_img.setVisibility(View.GONE);
                holder.grid_time.setVisibility(View.VISIBLE);
                holder.grid_aud.setVisibility(View.VISIBLE);

                // These tags tie the reused audio icon to this bind's position and holder, for the
                // click listener set up in onCreateViewHolder.
                holder.grid_aud.setTag(R.id.tag_first, position);
                holder.grid_aud.setTag(R.id.tag_second, holder);

                File file = new File(media.get_localpath_app());
                if (file.exists() && file.isFile()) {
                    MyLog.i(TAG, "find media " + media.get_localpath_app());

                    // The duration is read by preparing a throwaway player synchronously for every
                    // audio cell bound. It is released once the text is set, or when prepare fails.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        // 读取录音时长
                        mp.setDataSource(media.get_localpath_app());
                        mp.prepare();

                        MyLog.i(TAG, "find media getDuration " + mp.getDuration());

                        holder.grid_time.setText(ProgressTextUtils.getProgressText(mp.getDuration()));

                        mp.release();
                    } catch (IOException e) {
                        MyLog.e(TAG, "prepare() failed");
                        // A prepare failure shows a damaged-file message in the time label. A
                        // missing file gets a not-found message in the else branch below.
                        holder.grid_time.setText("音频文件损坏");
                        mp.release();
                    }
                } else {
                    MyLog.i(TAG, "not find media " + media.get_localpath_app());
                    holder.grid_time.setText("未找到音频文件");
                }
            } else {
                holder.aud_wrap.setVisibility(View.GONE);
                holder.time_wrap.setVisibility(View.GONE);

                holder.grid_aud.setVisibility(View.GONE);
                holder.grid_time.setVisibility(View.GONE);
                holder.grid_img.setVisibility(View.VISIBLE);

                // For images, the existence check is only logged. The image load below runs either
                // way.
                File file = new File(media.get_localpath_app());
                if (file.exists() && file.isFile()) {
                    MyLog.i(TAG, "find media " + media.get_localpath_app());
                } else {
                    MyLog.i(TAG, "not find media " + media.get_localpath_app());
                }

                // An empty path, or a bind that happens during a scroll, gets the bg_ripple
                // placeholder. A bind after scrolling stops loads the file with Glide, scaled with
                // fitCenter.
                if (TextUtils.isEmpty(media.get_localpath_app()) || isScrolling) {
                    holder.grid_img.setImageResource(R.drawable.bg_ripple);
                } else {
                    Glide.with(mContext).load(media.get_localpath_app()).fitCenter().into(holder.grid_img);
                }
                holder.grid_img.setTag(R.id.tag_img, position);
            }

            holder.grid_txt.setTag(position);

            // Each bind queries the diary title again, for audio and image cells alike.
            String diaryTitle = diaryDao.getDiaryTitleByMediaID(media.get_riji_local_id());

            holder.grid_txt.setText(diaryTitle);
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        /**
         * Swaps the adapter to the given list, then posts notifyDataSetChanged to the recycler so
         * the refresh runs on the main loop after the current work.
         */
        public void notifyAllDatas(List<Media> dataList,MyRecyclerView recyclerView) {
            this.mediaList = dataList;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        /**
         * Looks up the six child views once per inflated cell so binds don't search the view tree
         * again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            private ImageView grid_img;
            private ImageView grid_aud;
            private TextView grid_txt;
            private TextView grid_time;
            private LinearLayout aud_wrap;
            private LinearLayout time_wrap;

            public MyViewHolder(View view) {
                super(view);

                grid_img = view.findViewById(R.id.grid_img);
                grid_aud = view.findViewById(R.id.grid_aud);
                grid_txt = view.findViewById(R.id.grid_txt);
                grid_time = view.findViewById(R.id.grid_time);
                aud_wrap = view.findViewById(R.id.aud_wrap);
                time_wrap = view.findViewById(R.id.time_wrap);
            }
        }

        /**
         * If prepare fails, the player is released and mStartPlaying stays false; no completion
         * listener or timer is installed.
         */
        private void startPlaying(String path) {
            // prepare() runs synchronously, so the file is read on the calling, main, thread
            // before playback starts.
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                mPlayer.start();
                mStartPlaying = true;
            } catch (IOException e) {
                MyLog.e(TAG, "prepare() failed");
                mPlayer.release();
                mPlayer = null;
                return;
            }

            // At the end of playback, the icon level goes back to 0 and the label back to the full
            // duration before stopPlaying releases the player. The order matters, because the
            // duration must be read from mPlayer while it still exists.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    MyLog.d(TAG, "播放完毕");
                    CommonUtil.showToast(mContext, "播放结束");

                    Drawable drawable = mPlayingView.grid_aud.getDrawable();
                    if (drawable!=null) {
                        drawable.setLevel(0);
                    }
                    if (mPlayingView.grid_time != null && mPlayer != null) {
                        mPlayingView.grid_time.setText(ProgressTextUtils.getProgressText(mPlayer.getDuration()));
                    }

                    mStartPlaying = false;
                    stopPlaying();
                }
            });

            // The task runs first at once and then every 10 ms on the Timer's own thread. Every
            // change to a view is therefore posted through runOnUiThread.
            mPlayTimer = new Timer();
            mPlayTimerTask = new TimerTask() {
                @Override
                public void run() {
                    MyLog.i(TAG, "mPlayTimerTask run");
                    if (mPlayingView != null && mPlayer != null) {
                        try {
                            Drawable drawable = mPlayingView.grid_aud.getDrawable();
                            if (drawable != null) {
                                MyLog.i(TAG, "mPlayTimerTask setLevel " + mPlayer.getCurrentPosition()*10000/mPlayer.getDuration());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drawable levels run from 0 to 10000. For example, 3000
                                        // ms into a 12000 ms clip gives 3000 * 10000 / 12000 =
                                        // 2500, a quarter of the icon. stopPlaying may have
                                        // cleared mPlayer since this tick was posted.
                                        if (mPlayer != null) {
                                            drawable.setLevel(mPlayer.getCurrentPosition() * 10000 / mPlayer.getDuration());
                                        }
                                    }
                                });
                            }
                            // The label shows the share of the clip played, current position * 100
                            // / duration. For example, 6000 ms into 12000 ms shows 50.
                            if (mPlayingView.grid_time != null) {
                                MyLog.i(TAG, "getCurrentPosition " + mPlayer.getCurrentPosition() + ", getDuration " + mPlayer.getDuration());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mPlayer!=null) {
                                            mPlayingView.grid_time.setText(Double.toString(mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration()) + "%");
                                        }
                                    }
                                });
                            }

                            // When position equals duration, the icon is reset, a toast is shown,
                            // and only this task is cancelled. The Timer object is cancelled later
                            // by stopPlaying.
                            if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) {
                                if (drawable != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawable.setLevel(0);
                                        }
                                    });

                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtil.showToast(getContext(), "播放完毕");
                                    }
                                });
                                cancel();
                            }
                        } catch(IllegalStateException ilse) {
                            MyLog.i(TAG, "mPlayTimerTask IllegalStateException");
                        }
                    }
                }
            };
            mPlayTimer.schedule(mPlayTimerTask, 0, 10);
        }

        /**
         * mPlayer must be non-null when this is called. The player is paused, released and cleared
         * first, and the timer and its task are cancelled after, so the timer checks on mPlayer
         * see null from then on.
         */
        private void stopPlaying() {
            mPlayer.pause();
            mPlayer.release();
            mStartPlaying = false;
            mPlayer = null;

            if (mPlayTimer != null) {
                mPlayTimer.cancel();
                mPlayTimer = null;
            }
            if (mPlayTimerTask != null) {
                mPlayTimerTask.cancel();
                mPlayTimerTask = null;
            }
        }

    }

    /**
     * Shared by the adapter's click handler, completion listener and timer task to find which
     * cell's icon and label to update.
     */
    MyGalleryAdapter.MyViewHolder mPlayingView = null; // 记录正在播放的录音View
    @Override
    public void loadMore() {
        MyLog.i(TAG, "loadMore...");
        if (searchShown) {
            return;
        }

        int localid = getMinLocalID();
        MyLog.i(TAG, "loadMore...getMinLocalID is " + localid);

        List<Media> mediaTempList = mediaDao.getMore(localid, 30);
        MyLog.i(TAG, "loadMore return " + mediaTempList.size());

        if (mediaTempList.size() > 0) {
            mediaList.addAll(mediaTempList);

            myAdapter.notifyAllDatas(mediaList, mRecycler);
        }
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture, so ACTION_UP comes back here to stop
     * recording and dismiss the dialog. ACTION_MOVE and ACTION_CANCEL fall through and return
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recoderUtils.startRecord();
                downT = System.currentTimeMillis();
                recoderDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
                tvrecordaudio.setBackgroundResource(R.drawable.shape_recoder_btn_recoding);
                return true;
            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                {
                    recoderUtils.stopRecord();
                    recoderDialog.dismiss();
                    tvrecordaudio.setBackgroundResource(R.drawable.shape_recoder_btn_normal);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return false;
    }

    /**
     * 广告
     */
    void initADs() {
        // The handler belongs to the thread that called initADs, here the main thread from
        // onCreateView, and runs the block one second later. isAdded stops it if the fragment has
        // been detached in that time.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }

                MyLog.i(TAG, "adAllSwitchOn is "+ myApp.adAllSwitchOn +", adMediaFragPlat is " + myApp.adMediaFragPlat);

                // An ad is considered only if the master switch is on and isUserAdExpired()
                // returns true.
                if (myApp.adAllSwitchOn == true && myApp.isUserAdExpired()) { // 总开关
                    // The chance is a percentage on the application object. For example, 30
                    // becomes 0.3, and since Math.random() returns values in [0, 1), about 30% of
                    // visits go on, 0 never does and 100 always does.
                    double rnd = Math.random();
                    double showchance = myApp.adMediaFrag_showchance / 100.0F;

                    MyLog.i(TAG, "rnd is "+ rnd +", myApp.adMediaFrag_showchance is " + myApp.adMediaFrag_showchance + ", showchance is " + showchance);

                    if (rnd < showchance) {
                        // Only the platform string checked here leads to a banner request. Any
                        // other configured value shows nothing.
                        if (myApp.adMediaFragPlat.equals("chuanshanjia")) {
                            MyLog.i(TAG, "show chuanshanjia banner");

                            // 容器
                            bannerContainer = (ViewGroup) root.findViewById(R.id.adsBanner);

                            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());

                            //设备屏幕宽度
                            DisplayMetrics dm = new DisplayMetrics();
                            WindowManager windowManager = (WindowManager) curActivity.getSystemService(Context.WINDOW_SERVICE);
                            windowManager.getDefaultDisplay().getMetrics(dm);
                            // Width is converted from pixels to dp. For example, 1080 px at
                            // density 3.0 gives 360, which is passed with a height of 0 as the
                            // accepted express view size.
                            float expressViewWidth = dm.widthPixels / dm.density;
                            float expressViewHeight = dm.heightPixels;

                            //创建广告请求参数AdSlot
                            AdSlot adSlot = new AdSlot.Builder()
                                    .setCodeId(myApp.adMediaFragPosID_chuanshanjia)
                                    .setSupportDeepLink(true)
                                    .setAdCount(3)
                                    .setExpressViewAcceptedSize(expressViewWidth, 0)
                                    .setImageAcceptedSize(640,320)
                                    .build();

                            mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                                @Override
                                public void onError(int code, String message) {
                                    // On a load error, the banner container is emptied.
                                    bannerContainer.removeAllViews();
                                }

                                @Override
                                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                                    if (ads == null || ads.size() == 0) {
                                        return;
                                    }
                                    // Only the first returned ad is used. It gets a slide interval
                                    // of 30 * 1000 = 30,000 ms, and its listeners are bound before
                                    // render() so the render callbacks reach them.
                                    mTTNativeExpressAd = ads.get(0);

                                    mTTNativeExpressAd.setSlideIntervalTime(30*1000);
                                    bindAdListener(mTTNativeExpressAd);
                                    mTTNativeExpressAd.render();

                                }
                            });
                        }
                    }
                }
            }
        }, 1000);
    }

    // 以下穿山甲广告相关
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
                MyLog.e("ExpressView","render fail:"+(System.currentTimeMillis()));
                MyLog.i(TAG, msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                MyLog.i(TAG, "渲染成功");

                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
            }
        });

        //dislike设置
        bindDislike(ad, false);
        //可选，下载监听设置
        switch(ad.getInteractionType()) {
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD: // 下载
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        MyLog.i(TAG, "点击开始下载");
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes,
                                                 String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes,
                                                 String fileName, String currMD5) {
                        MyLog.i(TAG, "下载暂停，点击继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes,
                                                 String fileName, String currMD5) {
                        MyLog.i(TAG, "下载失败，点击重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String currMD5) {
                        MyLog.i(TAG, "安装完成，点击图片打开");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String currMD5) {
                        MyLog.i(TAG, "点击安装");
                    }
                });
                break;
        }


    }

    /**
     * It is called with customStyle false, so the default dislike callback is used, and picking a
     * reason clears the banner. The custom branch needs the ad's filter words and returns early
     * without setting a dialog when there are none.
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {

        if (customStyle) {
            //用户自定义dislike弹窗，使用那种方式就设置为true，不想自定义则设置为false
            List<FilterWord> words = ad.getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(curActivity, words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //屏蔽广告
                    MyLog.i(TAG, "点击 " + filterWord.getName());
                    //用户选择不喜欢原因后，移除广告展示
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
                MyLog.i(TAG, "点击取消 ");
            }

            @Override
            public void onRefuse() {
                MyLog.i(TAG, "onRefuse ");
            }

        });
    }
}
