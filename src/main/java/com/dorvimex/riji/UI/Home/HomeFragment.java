/*
 * Shows the user's diaries in a list: pinned diaries come first, and non-pinned ones are paged in
 * by creation time each time the scroll view reaches its bottom. The fragment and its inner
 * adapter hold one shared list, diaryList. startupGetDiaryList rebuilds it, loadMore appends to
 * it, and the row buttons edit it in place, save the change through DiaryDao and, for diaries that
 * have a server id, post the change with OkHttp. Two buttons open the diary editor, one directly
 * and one after the user picks media. Scrolling slides the host activity's toolbar and bottom
 * navigation out and back, and one second after the view is created a banner ad may be loaded.
 */
package com.dorvimex.riji.UI.Home;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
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
import com.dorvimex.riji.GlideEngine;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.TTAdManagerHolder;
import com.dorvimex.riji.UI.EditDiaryActivity;
import com.dorvimex.riji.UI.MyAccountActivity;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * loadMore is the OnFooterAutoLoadMoreListener callback, and the NestedScrollView listener also
 * calls it directly when the content reaches its bottom.
 */
public class HomeFragment extends Fragment implements OnFooterAutoLoadMoreListener {
    /**
     * Declared as MyRecyclerView because notifyAllDatas takes that type; it is set in initView
     * from the inflated root.
     */
    MyRecyclerView rv_list_diary;
    /**
     * Records whether the toolbar was last animated into view. It starts false, so an upward drag
     * cannot hide the toolbar until a downward drag has shown it once.
     */
    boolean mShow;
    private static final String TAG = "HomeFragment";
    private HomeViewModel homeViewModel;
    private MyApplication myApp;
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    private MyDiaryListAdapter mDiaryListAdapter;
    /**
     * Kept across calls so animToolBar can cancel a running toolbar animation before it starts the
     * next one.
     */
    ObjectAnimator mAnimator;
    View root;
    /**
     * Set only when a banner is requested, and then reused by the ad callbacks to place or clear
     * the banner view.
     */
    ViewGroup bannerContainer;

    /**
     * The cast in onCreateView assigns this field; the ad and dislike code also use it as their
     * Context.
     */
    MainActivity curActivity = null;

    /**
     * The same list object is given to the adapter, so clear, addAll, remove and sort here change
     * what the adapter shows once it is notified.
     */
    private List<Diary> diaryList = new ArrayList<>();
    private TTNativeExpressAd mTTNativeExpressAd = null;
    /**
     * Read in onCreateView before initView runs, so every ViewHolder created afterwards sizes its
     * summary from this value.
     */
    float fontScale = 1.0f;

    /**
     * The order matters: root is inflated and both buttons are wired before initView, which needs
     * root and builds the DAOs and the first page. initADs comes last because its delayed task
     * reads root.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        MyLog.i(TAG, "onCreateView...");

        fontScale = Util.getFontScale(getContext());

        // The cast means only MainActivity can host this fragment; any other host throws
        // ClassCastException here. The scroll, touch and toolbar code also call MainActivity
        // getters.
        curActivity = (MainActivity) getActivity(); //Context
        myApp = (MyApplication)curActivity.getApplication(); //全局变量

        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        final Button new_diary_btn = root.findViewById(R.id.newdiary);
        final Button take_photo_btn = root.findViewById(R.id.takephoto);

        new_diary_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "create new diary...");

                //check if local diary number reach the limit of RiJi_DailyNumber
                int taday_count = diaryDao.getTodayDiaryNumber();
                //如果当天日记数小于限制，而且总日记数不超限
                if (taday_count < myApp.get_rijiDailyLimit() &&
                        myApp.gUserInfo.getRijiTotalCurrent() < myApp.gUserInfo.getRijiTotalLimit()) { //小于每日写作限制
                    // Reached only when today's count is below the daily limit and the account's
                    // current total is below its total limit. For example, a daily limit of 3 with
                    // 2 diaries today opens the editor, while 3 diaries today shows the dialog.
                    Intent intent = new Intent(getContext(), EditDiaryActivity.class);
                    intent.putExtra("groupName", "默认日记");
                    intent.putExtra("flag", 0);
                    startActivity(intent);
                }else { //每日写作已达数量限制
                    //show setting UI
                    new AlertDialog.Builder(getContext())
                            .setTitle("提示")
                            .setMessage((myApp.get_rijiDailyLimit() == 0 ? "您每天最多写" + myApp.get_rijiDailyLimit() + "篇日记。" : "您每天最多写" + myApp.get_rijiDailyLimit() + "篇日记，升级到" + myApp.get_rijiDailyLimit_next() + "篇？"))
                            .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                // The dialog message only states the limit when the daily limit is
                                // 0; otherwise it also offers the next level from
                                // get_rijiDailyLimit_next. Confirming opens MyAccountActivity.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CommonUtil.showToast(getContext(), "升级");
                                    Intent me_info = new Intent(getContext(), MyAccountActivity.class);
                                    Bundle me_info_bundle = new Bundle();
                                    startActivity(me_info);
                                }
                            })
                            .setNegativeButton("取消", null).create().show();
                }

            }
        });

        take_photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "create new note with photo ...");
                // The keyboard is hidden first so it does not stay over the picker that
                // callGallery opens.
                closeSoftKeyInput();
                callGallery();
            }
        });
        initView();
        initADs();
        return root;
    }
    private void initView(){
        // The DAOs must exist before startupGetDiaryList runs at the end of this method and before
        // any row is bound, because binding queries mediaDao.
        diaryDao = new DiaryDao(this.getContext());    //初始化diarydao
        diaryTrashDao = new DiaryTrashDao(this.getContext());    //初始化diarytrashdao
        mediaDao = new MediaDao(this.getContext());     //初始化mediaDao

        rv_list_diary = root.findViewById(R.id.rv_list_main);
        rv_list_diary.addItemDecoration(new SimpleItemDecoration());
        //从布局文件中获取滚动视图
        NestedScrollView scrollView = root.findViewById(R.id.scrollview);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY grows while the content moves up toward its end, so the bottom
                // navigation slides down by its full height; scrolling the other way brings it
                // back to 0. An unchanged scrollY moves neither way.
                if (scrollY > oldScrollY) {
                    MyLog.e(TAG,"下滑");
                    BottomNavigationView mBottomNavigationView = ((MainActivity) getActivity()).getmBottomNavigationView();
                    mBottomNavigationView.animate().translationY(mBottomNavigationView.getHeight());
                }
                if (scrollY < oldScrollY) {
                    MyLog.e(TAG,"上滑");
                    BottomNavigationView mBottomNavigationView = ((MainActivity) getActivity()).getmBottomNavigationView();
                    mBottomNavigationView.animate().translationY(0);
                }
                if (scrollY == 0) {
                    MyLog.i(TAG, "滑到顶部");
                }
                //判断是否完全滑动到底部
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // The bottom is reached when scrollY equals the content height minus the
                    // viewport height. For example, 2400px of content in a 1600px view hits the
                    // bottom at scrollY 800, and that triggers loadMore.
                    MyLog.i(TAG, "滑到底部");
                    loadMore();
                }
            }
        });
        final LinearLayoutManager manager = new LinearLayoutManager(this.getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        rv_list_diary.setLayoutManager(manager);

        // setmDiaries stores the reference to diaryList rather than a copy.
        mDiaryListAdapter = new MyDiaryListAdapter();
        mDiaryListAdapter.setmDiaries(diaryList);
        //为RecyclerView指定一个适配器，将数据填充到列表中：填充适配器数据
        rv_list_diary.setAdapter(mDiaryListAdapter);

        // Touches pass through SwipeItemLayout's item touch listener before they reach the rows.
        rv_list_diary.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getContext()));

        // The adapter is already attached at this point, so the notify at the end of the first
        // load refreshes the list.
        startupGetDiaryList();
        rv_list_diary.setOnTouchListener(new View.OnTouchListener() {
            // mFirstY is taken at ACTION_DOWN. With mTouchSlop at 0, any movement of one pixel or
            // more past that point counts as a drag.
            int mFirstY = 0;
            int mCurrentY;
            int direction;
            int mTouchSlop = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //判断第一次滑动
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MyLog.d(TAG, "ACTION_DOWN");
                        mFirstY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        MyLog.i(TAG, "ACTION_MOVE...");
                        mCurrentY = (int) event.getY();
                        // A downward finger drag (direction 1) shows the toolbar and an upward
                        // drag (direction 0) hides it. mShow flips after each call, so repeated
                        // MOVE events in the same direction start only one animation.
                        if (mCurrentY > mFirstY) {
                            if (mCurrentY - mFirstY > mTouchSlop) {
                                direction = 1;
                                if (!mShow) {
                                    animToolBar(direction);
                                    mShow = !mShow;
                                }
                            }
                        } else {
                            if (mFirstY - mCurrentY > mTouchSlop) {
                                direction = 0;
                                if (mShow) {
                                    animToolBar(direction);
                                    mShow = !mShow;

                                }

                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        MyLog.d(TAG, "ACTION_UP");
                        break;
                }
                // Returning false leaves the event to the RecyclerView's own scrolling and item
                // handling.
                return false;
            }
        });

        rv_list_diary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // While the list is moving, binding skips image loading. When scrolling stops, a
                // full rebind loads the images for the rows now on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mDiaryListAdapter.setScrolling(false);
                    mDiaryListAdapter.notifyDataSetChanged();
                }else {
                    mDiaryListAdapter.setScrolling(true);
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private void animToolBar(int direction) {
        MyLog.d(TAG, "animToolBar");
        Toolbar toolbar = ((MainActivity) getActivity()).getmToolbar();

        // Cancelling first keeps two animators from driving translationY on the same toolbar at
        // once.
        if (mAnimator != null && mAnimator.isRunning()) {
            MyLog.d(TAG, "animToolBar cancel");
            mAnimator.cancel();
        }
        if (direction == 0) {
            mAnimator = new ObjectAnimator();
            // Each animation starts from the toolbar's current translationY, so a reversal mid-way
            // continues smoothly. Hidden is minus the toolbar height (above its slot); shown is 0.
            mAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", toolbar.getTranslationY(), -toolbar.getHeight());
        } else {
            mAnimator = new ObjectAnimator();
            mAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", toolbar.getTranslationY(), 0);
        }
        mAnimator.start();
    }

    public void startupGetDiaryList(){
        MyLog.i(TAG, "startupGetDiaryList");
        // The list is cleared first so that getMinNotTopCreateTime sees only the pinned diaries
        // added in step 1.
        diaryList.clear();
        if (diaryDao == null){
            diaryDao = new DiaryDao(this.getContext());
        }
        //1、查询置顶的日记
        List<Diary> diaries_top = diaryDao.queryDBDiary("top", 0);
        MyLog.i(TAG, "startupGetDiaryList QueryType_top return " + diaries_top.size());
        if (diaries_top != null)
            diaryList.addAll(diaries_top);
        //2、查询其它日记
        long create_time_from = getMinNotTopCreateTime();
        // At this point the list normally holds only pinned diaries, so the cursor is 0 and the
        // query returns the first page of non-pinned diaries.
        List<Diary> diary_nontop = diaryDao.queryDBDiary("nottop", create_time_from);
        MyLog.i(TAG, "startupGetDiaryList QueryType_nottop create_time_from " + create_time_from + ", return " + diary_nontop.size());
        if (diary_nontop != null) {
            diaryList.addAll(diary_nontop);
        }
        if (diaryList != null) {
            // Unlike loadMore, this path notifies directly instead of posting the notify to the
            // RecyclerView.
            mDiaryListAdapter.setmDiaries(diaryList);
            mDiaryListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Returns the smallest creation time among the non-pinned diaries in diaryList, or 0 if there
     * are none; loadMore and the unpin branch use it as the paging cursor.
     */
    private long getMinNotTopCreateTime(){
        long create_time = 0;
        for (Diary diary : diaryList) {
            if (!diary.get_top()){
                // A value of 0 means nothing has been found yet. For example, non-pinned times
                // 1700, 1500 and 1600 give 1700, then 1500, then keep 1500. A diary whose own time
                // is 0 is skipped over by a later non-zero time.
                if (create_time == 0){
                    create_time  = diary.get_create_time();
                } else if (create_time > diary.get_create_time()){
                    create_time  = diary.get_create_time();
                }
            }
        }
        return create_time;
    }

    /**
     * Called when a fragment transaction shows or hides this fragment. On show, the whole list is
     * reloaded so diaries added or changed elsewhere appear.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MyLog.i(TAG, "onHiddenChanged " + hidden);
        if (!hidden){
            startupGetDiaryList();
        }
    }

    /**
     * The oldest loaded non-pinned creation time is passed to the query as its starting point, and
     * the rows returned are appended after those already loaded. For example, an oldest loaded
     * time of 1500 queries "nottop" from 1500.
     */
    @Override
    public void loadMore() {
        //重新获取数据
        MyLog.i(TAG, "loadMore...");
        long create_time_from = getMinNotTopCreateTime();
        MyLog.i(TAG, "loadMore...create_time_from is " + create_time_from);
        List<Diary> diary_nontop = diaryDao.queryDBDiary("nottop", create_time_from);
        MyLog.i(TAG, "loadMore QueryType_nottop return " + diary_nontop.size());
        if (diary_nontop != null){
            diaryList.addAll(diary_nontop);
        }
        // notifyAllDatas posts the notify because this method can run from inside a scroll
        // callback.
        mDiaryListAdapter.notifyAllDatas(diaryList, rv_list_diary);
    }

    /**
     * Rebinds the current in-memory list without querying the database.
     */
    public void updateDiary(){
        mDiaryListAdapter.notifyAllDatas(diaryList, rv_list_diary);
    }

    /**
     * 关闭软键盘
     */
    private void closeSoftKeyInput() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method is active and the activity has a
        // focused view, whose window token the hide call needs.
        if (imm != null && imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens PictureSelector for images, video and audio, with 1 to 3 items, camera capture,
     * cropping and compression. The chosen paths go to a new diary in EditDiaryActivity.
     */
    private void callGallery(){
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAll())
                .maxSelectNum(3)// 最大图片选择数量
                .minSelectNum(1)
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.MULTIPLE)//单选或多选
                .previewImage(true)// 是否可预览图片
                .previewVideo(true)// 是否可预览视频
                .enablePreviewAudio(true) // 是否可播放音频
                .loadImageEngine(GlideEngine.createGlideEngine())
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .hideBottomControls(false)
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .circleDimmedLayer(true)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框
                .showCropGrid(true)// 是否显示裁剪矩形网格
                .previewEggs(true)//预览的时候显示图片下方蓝色区域的数字蛋
                .rotateEnabled(true)// 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // onResult Callback
                        ArrayList<String> photo_list = new ArrayList<>();
                        // Each selected item adds exactly one path, so the list keeps the
                        // selection order and holds at most three entries.
                        for (LocalMedia media : result) {
                            MyLog.i(TAG,"是否压缩: " + media.isCompressed());
                            MyLog.i(TAG,"压缩: " + media.getCompressPath());
                            MyLog.i(TAG,"原图: " + media.getPath());
                            MyLog.i(TAG,"是否裁剪: " + media.isCut());
                            MyLog.i(TAG,"裁剪: " + media.getCutPath());
                            MyLog.i(TAG,"是否开启原图: " + media.isOriginal());
                            MyLog.i(TAG,"原图路径: " + media.getOriginalPath());
                            MyLog.i(TAG,"Android Q 特有Path: " + media.getAndroidQToPath());
                            MyLog.i(TAG,"Size: " + media.getSize());
                            // A compressed item is forwarded by its compressed path; a video, audio
                            // or GIF, which is not compressed, by its real file path.
                            photo_list.add(media.isCompressed() ? media.getCompressPath() : media.getRealPath());
                        }
                        // The extras match those of the new-diary button, plus the media paths
                        // under "photo".
                        Intent intent = new Intent(getContext(), EditDiaryActivity.class);
                        intent.putExtra("groupName", "默认日记");
                        intent.putExtra("flag", 0);
                        intent.putStringArrayListExtra("photo", photo_list);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        // onCancel Callback
                        MyLog.i(TAG,"PictureSelector Cancel");
                    }
                });
    }

    /**
     * An inner, non-static class, so it reads the fragment's mediaDao, diaryList, fontScale and
     * getContext directly.
     */
    public class MyDiaryListAdapter extends RecyclerView.Adapter<MyDiaryListAdapter.ViewHolder> {
        private static final String TAG="MyDiaryListAdapter";
        /**
         * Set by the fragment's RecyclerView scroll listener; while true, onBindViewHolder leaves
         * the content image hidden and loads nothing.
         */
        protected boolean isScrolling = false;
        /**
         * Captured from the parent RecyclerView each time a holder is created.
         */
        private Context mContext;
        private List<Diary> mDiaries = new ArrayList<>();
        public void setScrolling(boolean scrolling) {
            isScrolling = scrolling;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            mContext = parent.getContext();

            // inflate()方法有三个参数:
            //1.要加载的视图布局资源的id
            //2.指定一个父视图，这里传入刚才获取到的RecyclerView
            //3.是否将加载的视图添加到父视图中，这里指定为false，因为后面会由RecyclerView自动将视图添加到内部.
            View contactView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_diary, parent, false);

            // Return a new holder instance
            return new ViewHolder(contactView);
        }

        /**
         * Every optional view is set to both VISIBLE and GONE in turn, because holders are
         * recycled and would otherwise keep the state of a previous diary.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Get the data model based on position
            Diary diary = mDiaries.get(position);

            // The row view carries its Diary as a tag, so code holding only the view can reach the
            // diary.
            holder.itemView.setTag(diary);
            holder.tv_list_title.setText(diary.get_title());
            MyLog.i(TAG, "display diary " + diary.get_riji_global_id() + ", title " + diary.get_title() + ", get_content: " + diary.get_content());
            holder.tv_list_summary.setText(StringUtils.removeMedia(diary.get_content()));
            // The stored creation time is multiplied by 1000 before formatting, so it is kept in a
            // unit 1000 times coarser than the formatter takes.
            holder.tv_list_createtime.setText(CommonUtil.time_long2str(diary.get_create_time() * 1000L));
            String onePic = diary.get_onePic();

            // An image is loaded with Glide only for a non-empty onePic while the list is idle;
            // otherwise the view is hidden until the rebind at idle.
            if (!TextUtils.isEmpty(onePic) && !isScrolling){
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(onePic)
                        .fitCenter()
                        .into(holder.tv_list_content_image);
            }else{
                holder.tv_list_content_image.setVisibility(View.GONE);
            }
            //topuntop
            if (!diary.get_top()){
                holder.tv_list_topuntop.setText("置顶");
                holder.itemView.setBackgroundResource(R.drawable.bg_item_selector);
            }else if (diary.get_top()){
                holder.tv_list_topuntop.setText("取消置顶");
                holder.itemView.setBackgroundResource(R.drawable.bg_top_item_selector);
            }

            //收藏
            if (!diary.get_favorite()){
                holder.tv_list_favorite.setText("收藏");
            }else if (diary.get_favorite()){
                holder.tv_list_favorite.setText("取消收藏");
            }

            if (diary.get_synced()){
                holder.tv_list_sync.setVisibility(View.VISIBLE);
            }else {
                holder.tv_list_sync.setVisibility(View.GONE);
            }
            // Each bind runs two count queries on mediaDao to decide whether to show the picture
            // and audio icons.
            if (mediaDao.getDiaryPicsCountByLocalID(diary.get_local_id()) > 0){
                holder.tv_list_pic.setVisibility(View.VISIBLE);
            }else {
                holder.tv_list_pic.setVisibility(View.GONE);
            }
            if (mediaDao.getDiaryAudiosCountByLocalID(diary.get_local_id()) > 0){
                holder.tv_list_audio.setVisibility(View.VISIBLE);
            }else {
                holder.tv_list_audio.setVisibility(View.GONE);
            }
            // The location icon needs both coordinates to be non-zero, so a point with exactly
            // zero latitude or longitude shows no icon.
            if (diary.get_latitude() != 0 && diary.get_longitude() != 0){
                holder.tv_list_location.setVisibility(View.VISIBLE);
            }else {
                holder.tv_list_location.setVisibility(View.GONE);
            }
            //show energy
            holder.tv_list_energy.setVisibility(View.VISIBLE);
            // The five known energy strings map to their drawables, and any other value hides the
            // icon. equals is called on get_energy(), so a null energy throws
            // NullPointerException.
            if(diary.get_energy().equals("positiveplus"))
                holder.tv_list_energy.setImageResource(R.drawable.energy_positiveplus);
            else if(diary.get_energy().equals("positive"))
                holder.tv_list_energy.setImageResource(R.drawable.energy_positive);
            else if(diary.get_energy().equals("neutral"))
                holder.tv_list_energy.setImageResource(R.drawable.energy_neutral);
            else if(diary.get_energy().equals("negative"))
                holder.tv_list_energy.setImageResource(R.drawable.energy_negative);
            else if(diary.get_energy().equals("negativeminus"))
                holder.tv_list_energy.setImageResource(R.drawable.energy_negativeminus);
            else
                holder.tv_list_energy.setVisibility(View.GONE);

            if (diary.get_favorite()) {
                holder.tv_show_favorite.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_favorite.setVisibility(View.GONE);
            }
            if (diary.get_top()){
                holder.tv_show_top.setVisibility(View.VISIBLE);
            }else {
                holder.tv_show_top.setVisibility(View.GONE);
            }
        }
        /**
         * Stores the list reference without notifying; callers notify afterwards.
         */
        public void setmDiaries(List<Diary> diaries){
            mDiaries = diaries;
        }
        @Override
        public int getItemCount() {
            // A null or empty list both give 0 rows.
            if (mDiaries == null || mDiaries.size() <= 0){
                return 0;
            }else {
                MyLog.i(TAG, "mDiaries.size() " + mDiaries.size());
                return mDiaries.size();
            }
        }
        /**
         * Swaps the list and posts notifyDataSetChanged to the RecyclerView's message queue, so
         * the notify runs after the current layout or scroll callback has finished.
         */
        public void notifyAllDatas(final List<Diary> diaries, final MyRecyclerView recyclerView) {
            mDiaries = diaries;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Handles every row action itself: a tap on the body opens the diary, the delete, favorite
         * and pin buttons act on it, and a long press offers a local delete.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
         // Your holder should contain a member variable
            // for any view that will be set as you render a row
            public TextView tv_list_title;
            public TextView tv_list_summary;
            public TextView tv_list_createtime;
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
            public ImageView tv_list_content_image;
            public SwipeItemLayout card_view_diary;

            // We also create a constructor that accepts the entire item row
            // and does the view lookups to find each subview
            public ViewHolder(View itemView) {
                // Stores the itemView in a public final member variable that can be used
                // to access the context from any ViewHolder instance.
                super(itemView);

                card_view_diary = itemView.findViewById(R.id.card_view_diary);
                tv_list_title = itemView.findViewById(R.id.tv_list_title);
                tv_list_summary = itemView.findViewById(R.id.tv_list_summary);
                tv_list_createtime = itemView.findViewById(R.id.tv_list_createtime);
                tv_list_pic = itemView.findViewById(R.id.tv_list_pic);
                tv_list_audio = itemView.findViewById(R.id.tv_list_audio);
                tv_list_sync = itemView.findViewById(R.id.tv_list_sync);
                tv_list_location = itemView.findViewById(R.id.tv_list_location);
                tv_list_energy = itemView.findViewById(R.id.tv_list_energy);
                tv_show_favorite = itemView.findViewById(R.id.tv_show_favorite);
                tv_show_top = itemView.findViewById(R.id.tv_show_top);
                tv_list_topuntop = itemView.findViewById(R.id.topuntop);
                tv_list_delete = itemView.findViewById(R.id.delete);
                tv_list_favorite = itemView.findViewById(R.id.favorite);
                tv_list_content_image = itemView.findViewById(R.id.content_image);

                // scale the summary height with the system font scale
                if (fontScale >= 1.0f) {
                    // Only at font scales of 1.0 or more, the height becomes the 35sp value
                    // converted to pixels times fontScale. For example, a 105px conversion at
                    // fontScale 1.2 gives 126px. Below 1.0 the layout's own height is kept.
                    ViewGroup.LayoutParams params = tv_list_summary.getLayoutParams();
                    float summaryHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, getContext().getResources().getDisplayMetrics());
                    params.height = (int)(fontScale * summaryHeight);
                    tv_list_summary.setLayoutParams(params);
                }

                // R.id.main is the clickable body of the row, separate from the action buttons.
                View main = itemView.findViewById(R.id.main);
                main.setOnClickListener(this);
                tv_list_delete.setOnClickListener(this);
                tv_list_favorite.setOnClickListener(this);
                tv_list_topuntop.setOnClickListener(this);

                main.setOnClickListener(this);
                main.setOnLongClickListener(this);
            }
            /**
             * Keeps only the top compound drawable and bounds it to a square 80% of the button's
             * layout width; for example, a width of 100 gives an 80 by 80 square. It expects a
             * fixed pixel width and a non-null top drawable.
             */
            void setRightButtonPicturePos(Button btn) {
                Drawable[] drawables = btn.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos " +  btn.getLayoutParams().width + ", " +  btn.getLayoutParams().height);
                Rect rect = new Rect(0, 0, (int)(btn.getLayoutParams().width * 0.8), (int)(btn.getLayoutParams().width*0.8));
                drawables[1].setBounds(rect);
                btn.setCompoundDrawables(null, drawables[1], null, null);
            }

            @Override
            public void onClick(View v){//图标的点击事件处理
                // The position is read at click time so that rows moved by earlier removals or
                // sorting resolve to the right diary.
                int position = getAdapterPosition(); //可的取该列表项的位置
                // diaryList is the same object the adapter binds, so this index matches the row
                // that was tapped.
                final Diary diary = diaryList.get(position);
                MyLog.i(TAG, "onClick");
                switch (v.getId()) {
                    case R.id.main:
                        Intent intent = new Intent(getContext(), ShowDiaryActivity.class);
                        Bundle bundle = new Bundle();
                        // The Diary travels as a Serializable inside a Bundle stored under "data".
                        bundle.putSerializable("diary", diary);
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                        break;
                    case R.id.delete:
                        //show setting UI
                        new AlertDialog.Builder(getContext())
                                .setTitle("提示")
                                .setMessage("确定删除日记至垃圾桶？日记标题: " + diary.get_title())
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyLog.e(TAG, "删除日记 riji_global_id " + diary.get_riji_global_id());
                                        // A non-zero global id means the server also holds this
                                        // diary. Such a diary needs network access so the server
                                        // copy is removed along with the local one.
                                        if(diary.get_riji_global_id() != 0) {
                                            if (!CommonUtil.isNetworkAvailable(getContext())) {
                                                new AlertDialog.Builder(getContext())
                                                        .setTitle("提示")
                                                        .setMessage("日记已经云同步，需要打开网络连接才能删除云和本地" + diary.get_title())
                                                        .setCancelable(false)
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .create().show();
                                                // Returns before any local change, so offline the
                                                // synced diary stays both in the list and in the
                                                // database.
                                                return;
                                            }
                                            // The server request is asynchronous, and the local
                                            // deletion below goes ahead without waiting for its
                                            // result.
                                            webDeleteDiary(diary);
                                        }

                                        // The diary is copied into the trash table before the
                                        // local row is deleted, so it can still be found there
                                        // afterwards.
                                        diaryTrashDao.add(diary); //add to trash first
                                        //delete local
                                        diaryDao.deleteDiary(diary.get_local_id());
                                        CommonUtil.showToast(getContext(), "删除成功");
                                        // The position is read again because rows may have moved
                                        // while the dialog was open.
                                        int position = getAdapterPosition(); //可的取该列表项的位置
                                        diaryList.remove(position);
                                        notifyItemRemoved(position);
                                    }
                                })
                                .setNegativeButton("取消", null).create().show();
                        break;
                    case R.id.favorite:
                        MyLog.i(TAG, "set favorite");
                        // Toggles the flag on the in-memory diary, saves it through the DAO, and
                        // rebinds the list so the button text and star icon update.
                        if (!diary.get_favorite()){//收藏变为取消收藏
                            MyLog.i(TAG, "set favorite");
                            diary.set_favorite(true);
                            diaryDao.updateDiaryFavorite (diaryList.get(position));
                            mDiaryListAdapter.notifyDataSetChanged();
                        }else if (diary.get_favorite()){//取消收藏变为收藏
                            MyLog.i(TAG, "set un favorite");
                            diary.set_favorite(false);
                            diaryDao.updateDiaryFavorite (diaryList.get(position));
                            mDiaryListAdapter.notifyDataSetChanged();
                        }
                        // The server is updated only when online and when the diary has a server
                        // id; otherwise the change stays local.
                        if(CommonUtil.isNetworkAvailable(getContext())) {
                            if(diary.get_riji_global_id() != 0)
                                webSetDiaryFavorite(diary.get_riji_global_id(), diary.get_favorite());
                        }
                        break;
                    case R.id.topuntop:
                        if (!diary.get_top()){//置顶变为取消置顶
                            MyLog.i(TAG, "set top");
                            diary.set_top(true);
                            // The flag is saved before sorting. Collections.sort uses Diary's
                            // natural ordering, which places the newly pinned diary.
                            diaryDao.updateDiaryTop (diaryList.get(position));
                            //排序
                            Collections.sort(diaryList);
                            mDiaryListAdapter.notifyDataSetChanged();
                        }else if (diary.get_top()){//取消置顶变为置顶
                            MyLog.i(TAG, "set untop");
                            // A diary older than the loaded pages comes back with load more; left in the list it
                            // would become the paging cursor and hide the diaries in between.
                            long create_time_from = getMinNotTopCreateTime();
                            diary.set_top(false);
                            diaryDao.updateDiaryTop (diaryList.get(position));
                            if (diary.get_create_time() < create_time_from) {
                                diaryList.remove(diary);
                            }
                            //排序
                            Collections.sort(diaryList);
                            mDiaryListAdapter.notifyDataSetChanged();
                        }
                        // As with favorites, the pin state is pushed only when online and only for
                        // diaries that have a server id.
                        if(CommonUtil.isNetworkAvailable(getContext())){
                            if(diary.get_riji_global_id() != 0)
                                webSetDiaryTop(diary.get_riji_global_id(), diary.get_top());
                        }
                        break;
                    default:
                        break;
                }

            }

            /**
             * A long press on a row deletes only the local diary. It writes no trash entry and
             * makes no server call, unlike the delete button. A long press on R.id.main is
             * consumed, so releasing the finger does not also deliver onClick.
             */
            @Override
            public boolean onLongClick(View view) { //长按的处理 - 删除记录
                MyLog.i(TAG, "onLongClick");

                switch (view.getId()) {
                    case R.id.main:
                        int position = getAdapterPosition(); //可的取该列表项的位置
                        final Diary diary = diaryList.get(position);
                        new AlertDialog.Builder(getContext())
                                .setTitle("提示")
                                .setMessage("确定删除日记？日记标题: " + diary.get_title())
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //delete local
                                        diaryDao.deleteDiary(diary.get_local_id());
                                        CommonUtil.showToast(getContext(), "删除成功");
                                        // Read again inside the confirm handler, since the row may
                                        // have moved while the dialog was shown.
                                        int position = getAdapterPosition(); //可的取该列表项的位置
                                        diaryList.remove(position);
                                        notifyItemRemoved(position);
                                    }
                                })
                                .setNegativeButton("取消", null).create().show();

                        return true;
                    default:
                        return false;
                }
            }
        }

    }

    /**
     * Posts a multipart form with the username and the global id to gWeb_rmdiary. Callers remove
     * the local copy without waiting for this request.
     */
    private void webDeleteDiary(Diary diary){
        MyLog.i(TAG, "deleteWebDiary：local_id is " + diary.get_local_id() + ", riji_global_id is " + diary.get_riji_global_id()
                + ", title is " + diary.get_title());
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .build();
        // The default User-Agent header is removed and replaced with the value from
        // CommonUtil.getUserAgent.
        final Request request = new Request.Builder()
                .url(myApp.gWeb_rmdiary)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "deleteWebDiary start2： ");
        try {
            // The shared client on MyApplication is created on first use, so this request works
            // even if no earlier request built it.
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            // enqueue returns at once; OkHttp runs the callbacks on one of its own worker threads,
            // not the main thread.
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is read into a string here and that
                    // string is logged and parsed.
                    String body = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, body);
                    if (response.isSuccessful()){
                        //请求成功
                        MyLog.i(TAG, "获取到的响应信息为： " + body);
                        try {
                            // Any reply that parses and contains retcode, whether "OK" or not,
                            // then refreshes the counts through webGetDiaryCount on this worker
                            // thread. A JSONException skips that refresh, and so does a non-2xx
                            // status.
                            JSONObject response_deleteRiJi = new JSONObject(body);
                            code = response_deleteRiJi.getString("retcode");
                            if (code.equals("OK")) {
                                MyLog.i(TAG, "deleteWebDiary OK.");
                            }else{
                                MyLog.i(TAG, "deleteWebDiary FAILED." + response_deleteRiJi.getString("retcode"));
                            }
                            //获取日记数和日记media数
                            curActivity.webGetDiaryCount();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The body is closed on every path that reaches this line, whether or not the
                    // status was successful.
                    response.body().close(); //close body
                }
                // Holds the last parsed retcode for this callback instance.
                String code;
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }
            });
        }catch (Exception e){
            // Catches exceptions thrown while creating or enqueueing the call; failures after
            // enqueue go to onFailure instead.
            MyLog.i(TAG, "deleteDiary start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Sends the pin state as "1" or "0" along with the username and global id. The reply is only
     * logged; the local state is not changed back on failure.
     */
    private void webSetDiaryTop(int riji_global_id, boolean top){
        MyLog.i(TAG, "webSetDiaryTop：riji_global_id is " + riji_global_id + ", top is " + top);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("top", top == true ? "1" : "0")
                .build();
        final Request request = new Request.Builder()
                .url(myApp.gWeb_setdiarytop)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webSetDiaryTop start2： ");
        try {
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, body);
                    if (response.isSuccessful()){
                        //请求成功
                        MyLog.i(TAG, "获取到的响应信息为： " + body);
                        try {
                            JSONObject response_setDiaryTop = new JSONObject(body);
                            // A missing or non-string retcode throws JSONException, which is
                            // caught and logged below.
                            code = response_setDiaryTop.getString("retcode");
                            if (code.equals("OK")) {
                                MyLog.i(TAG, "webSetDiaryTop OK.");
                            }else{
                                MyLog.i(TAG, "webSetDiaryTop FAILED." + response_setDiaryTop.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close(); //close body
                }
                String code;
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }
            });
        }catch (Exception e){
            MyLog.i(TAG, "webSetDiaryTop start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Sends only the global id and the favorite flag as "1" or "0"; unlike the other two requests,
     * it has no username field.
     */
    private void webSetDiaryFavorite(int riji_global_id, boolean favorite){
        MyLog.i(TAG, "webSetDiaryFavorite：riji_global_id is " + riji_global_id + ", favorite is " + favorite);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("favorite", favorite == true ? "1" : "0")
                .build();
        final Request request = new Request.Builder()
                .url(myApp.gWeb_setdiaryfavorite)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webSetDiaryFavorite start2： ");
        try {
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, body);
                    if (response.isSuccessful()){
                        //请求成功
                        MyLog.i(TAG, "获取到的响应信息为： " + body);
                        try {
                            JSONObject response_setDiaryFavorite = new JSONObject(body);
                            // As in the pin request, the retcode decides only which log line is
                            // written; nothing local changes.
                            code = response_setDiaryFavorite.getString("retcode");
                            if (code.equals("OK")) {
                                MyLog.i(TAG, "webSetDiaryFavorite OK.");
                            }else{
                                MyLog.i(TAG, "webSetDiaryFavorite FAILED." + response_setDiaryFavorite.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close(); //close body
                }
                String code;
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");
                    e.printStackTrace();
                }
            });
        }catch (Exception e){
            MyLog.i(TAG, "webSetDiaryFavorite start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Runs one second after the view is created, on a Handler bound to the thread that calls
     * initADs. A banner is requested only when the fragment is still added, adAllSwitchOn is
     * true, isUserAdExpired() returns true, the random draw falls under the show chance, and the
     * platform is "chuanshanjia".
     * Example: adHomeFrag_showchance 30 gives 0.30, so about 30% of calls request a banner.
     */
    void initADs() {
        // onCreateView calls this method, so the Handler is bound to the main looper, and the
        // delayed task, SDK calls and view lookups all run on the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // By the time the delay ends the fragment may have been removed, and then
                // getContext and the views would no longer be usable.
                if (!isAdded())
                    return;
                MyLog.i(TAG, "adAllSwitchOn is " + myApp.adAllSwitchOn + ", adHomeFragPlat is " + myApp.adHomeFragPlat);
                if (!myApp.adAllSwitchOn || !myApp.isUserAdExpired())
                    return;
                // Math.random returns a value in [0, 1), so a show chance of 100 always passes and
                // a chance of 0 never does.
                double i = Math.random();
                double adshowchance = myApp.adHomeFrag_showchance / 100.0f;
                MyLog.i(TAG, "rnd is " + i + ", myApp.adHomeFrag_showchance is " + myApp.adHomeFrag_showchance + ", showchance is " + adshowchance);
                if (i < adshowchance && myApp.adHomeFragPlat.equals("chuanshanjia")) {
                    MyLog.i(TAG, "show chuanshanjia banner");
                    // The container is looked up only when a banner is requested; the callbacks
                    // below reuse the field.
                    bannerContainer = root.findViewById(R.id.adsBanner);
                    TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());

                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) (curActivity.getSystemService(Context.WINDOW_SERVICE));
                    windowManager.getDefaultDisplay().getMetrics(dm);
                    int width = dm.widthPixels; // 屏幕宽度（像素）
                    int height = dm.heightPixels; // 屏幕高度（像素）
                    // The express ad width is given in dp; for example, 1080px at density 3 gives
                    // 360dp.
                    float screenWidth = width / dm.density; // 广告宽度单位为dp
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(myApp.adHomeFragPosID_chuanshanjia) //广告位id
                            .setSupportDeepLink(true)
                            .setAdCount(3) //请求广告数量为1到3条
                            .setExpressViewAcceptedSize(screenWidth, 0) //高度0表示按宽度自适应
                            .setImageAcceptedSize(640, 320 )
                            .build();
                    mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // On a load error the container is emptied, so no earlier banner stays
                            // on screen.
                            bannerContainer.removeAllViews();
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            // An empty or null result leaves the container as it is.
                            if (ads == null || ads.size() == 0) {
                                return;
                            }
                            // Up to three ads are requested, but only the first one is rendered.
                            mTTNativeExpressAd = ads.get(0);

                            //控制刷新的间隔
                            mTTNativeExpressAd.setSlideIntervalTime(30 * 1000);

                            // Listeners are bound before render so that the render success and
                            // failure callbacks reach them.
                            bindAdListener(mTTNativeExpressAd);
                            mTTNativeExpressAd.render();//调用render开始倒计时并启动轮播
                        }
                    });
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }
    /**
     * onRenderSuccess places the rendered view; the dislike and download listeners handle the rest
     * of the banner's life.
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
                MyLog.i(TAG, "渲染成功");
                // Clearing before adding keeps later renders, such as carousel refreshes, from
                // stacking banners in the container.
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
            }
        });
        //dislike设置
        bindDislike(ad, false);
        // The download listener is attached only to ads whose interaction type is a download;
        // other ads return here.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        //可选，下载监听设置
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
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                MyLog.i(TAG, "点击安装");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                MyLog.i(TAG, "安装完成，点击图片打开");
            }
        });
    }

    /**
     * 设置广告的不喜欢
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // This file calls it only with customStyle false, so the SDK's own dislike popup is used.
        // The custom DislikeDialog path also needs at least one filter word.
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
                    // Choosing a reason in the custom dialog removes the banner from view.
                    bannerContainer.removeAllViews();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback(curActivity, new TTAdDislike.DislikeInteractionCallback() {
            // Choosing a reason in the default popup also clears the banner; cancelling or
            // refusing only writes a log line.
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
