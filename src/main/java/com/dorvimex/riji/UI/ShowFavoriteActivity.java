/*
 * Shows the diaries marked as favorites in a swipeable list and lets the user open, delete,
 * unfavorite, pin or unpin each one. Rows come from a local database query into one list that the
 * activity and its adapter share. Further pages are appended by the footer auto-load callback, and
 * the whole list is rebuilt on pull-to-refresh and on every resume. Each change is written to the
 * local database first; when the diary has a nonzero server id and the network is up, a form POST
 * is then sent to the server, and its reply is only logged.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.Favorite.MyFavoriteRecyclerView;
import com.dorvimex.riji.UI.Favorite.OnFavoriteFooterAutoLoadMoreListener;
import com.dorvimex.riji.UI.Home.SwipeItemLayout;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.view.MyDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the footer load-more listener for its own list. Every row action in the nested adapter
 * ends up in this activity's DAOs and list.
 */
public class ShowFavoriteActivity extends AppCompatActivity implements OnFavoriteFooterAutoLoadMoreListener {

    private static final String TAG = "ShowFavoriteActivity";

    /**
     * Backing data for the list. The adapter is handed this same object, so removing or sorting
     * here changes what the adapter shows without a copy.
     */
    private List<Diary> favoriteList = new ArrayList<>();

    /**
     * Created once in initView; every later reload goes through this instance.
     */
    private MyFavoriteListAdapter mFavoriteListAdapter;
    private DiaryDao diaryDao;
    private MediaDao mediaDao;
    private DiaryTrashDao diaryTrashDao;

    /**
     * Custom RecyclerView that reports when its footer is reached; it calls loadMore on this
     * activity.
     */
    MyFavoriteRecyclerView rv_list_diary;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays at 1.0 until onCreate reads the system scale. Each new ViewHolder uses it to size the
     * summary line.
     */
    float fontScale = 1.0f;


    /**
     * Gives the current user name, the server URLs and the shared HTTP client used by the web
     * calls.
     */
    private MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showfavorite);
        myApp = (MyApplication) getApplication();
        // Read before initView so that ViewHolders created during the first layout already see the
        // real scale.
        fontScale = Util.getFontScale(this);

        initView();
    }

    private void initView() {

        Toolbar toolbar = findViewById(R.id.toolbar_note);
        // The title text is set in code and not taken from the layout.
        toolbar.setTitle("收藏");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The up arrow in the toolbar closes this activity; it does not navigate to a parent
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView tv_list_hint = findViewById(R.id.hint);

        // All three DAOs are built with the activity context before the first query, which runs in
        // startupGetFavoriteList below.
        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);

        rv_list_diary = findViewById(R.id.rv_list_main);

        // Puts a 5 dp gap between rows, converted to pixels for this screen's density.
        MyDecoration decoration = new MyDecoration();
        decoration.setDividerHeight(CommonUtil.dp2px(this, 5f));
        rv_list_diary.addItemDecoration(decoration);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_diary.setLayoutManager(mLinearLayoutManager);

        mFavoriteListAdapter = new MyFavoriteListAdapter();

        // The adapter now holds a reference to favoriteList itself, so position i in the adapter
        // is index i in favoriteList.
        mFavoriteListAdapter.setmDiaries(favoriteList);
        rv_list_diary.setAdapter(mFavoriteListAdapter);
        // Registers this activity as the footer listener, so reaching the list end runs loadMore.
        rv_list_diary.addFooterAutoLoadMoreListener(this);

        // Lets the touch listener open and close the swipe menu of each row (delete, favorite, pin
        // buttons).
        rv_list_diary.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        // While the list moves, binds skip image loading. When it stops, a full rebind loads the
        // pictures that were skipped.
        rv_list_diary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mFavoriteListAdapter.setScrolling(false);
                    mFavoriteListAdapter.notifyDataSetChanged();
                } else {
                    mFavoriteListAdapter.setScrolling(true);
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout_main);

        // First load of the list. onResume runs the same load again right after onCreate.
        startupGetFavoriteList();

        // Pull-to-refresh reloads synchronously on the main thread, then posts a rebind and hides
        // the spinner at once.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                MyLog.i(TAG, "swipeRefreshLayout onRefresh...");

                // Rebuilds the DAO from the application context if the field was cleared;
                // startupGetFavoriteList makes the same check.
                if (diaryDao == null) {
                    diaryDao = new DiaryDao(getApplicationContext());
                }
                startupGetFavoriteList();

                mFavoriteListAdapter.notifyAllDatas(favoriteList, rv_list_diary);

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Decided once from the first load; later reloads and deletions leave the hint as it is.
        if (favoriteList.size() == 0) {
            tv_list_hint.setVisibility(View.VISIBLE);
        } else {
            tv_list_hint.setVisibility(View.GONE);
        }
    }

    /**
     * Empties favoriteList and refills it with one query, then rebinds the whole adapter. Called
     * from initView, onResume and pull-to-refresh.
     */
    public void startupGetFavoriteList() {

        MyLog.i(TAG, "startupGetFavoriteList");

        // Cleared before getMinCreateTime runs, so the create_time_from passed to the query here
        // is always 0.
        favoriteList.clear();

        if (diaryDao == null) {
            diaryDao = new DiaryDao(this);
        }

        List<Diary> diaryListFavorite = null;

        long create_time_from = getMinCreateTime();
        diaryListFavorite = diaryDao.queryDBDiary("favorite", create_time_from);

        MyLog.i(TAG, "startupGetFavoriteList queryDBDiary create_time_from "+ create_time_from
                + ", return " + diaryListFavorite.size());

        // The null check follows the size() call in the log above, so a null result would already
        // have thrown there.
        if (diaryListFavorite != null) {
            favoriteList.addAll(diaryListFavorite);
        }

        // 重新设置列表数据
        if (favoriteList != null) {
            // Points the adapter at favoriteList again, even though it already holds it, then
            // rebinds every row right away.
            mFavoriteListAdapter.setmDiaries(favoriteList);
            mFavoriteListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the smallest create time in favoriteList, or 0 when the list is empty. For times
     * 300, 100, 200 the result is 100. loadMore uses it as the starting point for the next query.
     */
    private long getMinCreateTime() {
        long min_create_time = 0;

        for (Diary diary : favoriteList) {
            // 0 stands for "not set yet", so the first item's time is taken as is. Every later
            // item only replaces it when it is smaller.
            if (min_create_time == 0) {
                min_create_time = diary.get_create_time();
            } else {
                if (min_create_time > diary.get_create_time()){
                    min_create_time = diary.get_create_time();
                }
            }
        }
        return min_create_time;
    }

    /**
     * Binds Diary rows into list_item_diary views and handles their taps. It reads and writes the
     * outer activity's list, DAOs and fontScale directly.
     */
    public class MyFavoriteListAdapter extends RecyclerView.Adapter<MyFavoriteListAdapter.ViewHolder> {
        private static final String TAG = "MyFavoriteListAdapter";
        /**
         * Read by onBindViewHolder to skip image loads while the list is moving.
         */
        protected boolean isScrolling = false;
        /**
         * The outer activity always replaces this with favoriteList, so the initial empty list is
         * only a placeholder.
         */
        private List<Diary> mDiaries = new ArrayList<>();

        /**
         * Captured from the parent in onCreateViewHolder. The image loads use the application
         * context instead.
         */
        private Context mContext;

        /**
         * 正在滚动时不加载图片
         *
         * @param scrolling
         */
        public void setScrolling(boolean scrolling) {
            this.isScrolling = scrolling;
        }

        /**
         * Stores the reference only. The caller must notify afterwards, because nothing here
         * triggers a rebind.
         */
        public void setmDiaries(List<Diary> mDiaries) {
            this.mDiaries = mDiaries;
        }

        public MyFavoriteListAdapter() {

        }

        /**
         * 刷新适配器
         *
         * @param diaries
         */
        public void notifyAllDatas(List<Diary> diaries, MyFavoriteRecyclerView recyclerView) {
            // Swaps the list now but delays notifyDataSetChanged to the RecyclerView's next
            // message, so it cannot run during a layout or scroll pass.
            this.mDiaries = diaries;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every inflation uses the parent's context so the row picks up the activity theme.
            mContext = viewGroup.getContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_diary, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // mDiaries is favoriteList, so this index matches the one the click handlers use.
            Diary diaryFavorite = mDiaries.get(position);
            // Tags the row view with its Diary. Nothing shown here reads the tag back.
            holder.itemView.setTag(diaryFavorite);

            holder.tv_list_title.setText(diaryFavorite.get_title());
            MyLog.i(TAG, "diaryFavorite.get_content: " + diaryFavorite.get_content());
            holder.tv_list_summary.setText(StringUtils.removeMedia(diaryFavorite.get_content()));
            // The stored time is multiplied by 1000 before formatting. A stored 2 becomes 2000.
            holder.tv_list_createtime.setText(CommonUtil.time_long2str(diaryFavorite.get_create_time() * 1000L));

            String pic_local_path = diaryFavorite.get_onePic();
            // A picture loads only when the diary has one and the list is idle. Otherwise the
            // image view is hidden, and the idle rebind fills it in later.
            if (!TextUtils.isEmpty(pic_local_path) && !isScrolling) {
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(pic_local_path)
                        .fitCenter()
                        .into(holder.tv_list_content_image);
            } else {
                holder.tv_list_content_image.setVisibility(View.GONE);
            }

            // Both outcomes set the text and background explicitly because recycled views keep
            // whatever the previous diary gave them.
            if (! diaryFavorite.get_top()) {
                holder.tv_list_topuntop.setText("置顶");
                holder.itemView.setBackgroundResource(R.drawable.bg_item_selector);
            } else if (diaryFavorite.get_top()) {
                holder.tv_list_topuntop.setText("取消置顶");
                holder.itemView.setBackgroundResource(R.drawable.bg_top_item_selector);
            }

            if (! diaryFavorite.get_favorite()) {
                holder.tv_list_favorite.setText("收藏");
            } else if (diaryFavorite.get_favorite()) {
                holder.tv_list_favorite.setText("取消收藏");
            }

            // Each icon below is set both ways on every bind, for the same recycling reason.
            if (diaryFavorite.get_synced()) {
                holder.tv_list_sync.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_sync.setVisibility(View.GONE);
            }

            // Two database counts run on the main thread for every bind. Even one picture or audio
            // item shows its icon.
            int pics = mediaDao.getDiaryPicsCountByLocalID(diaryFavorite.get_local_id());
            if (pics > 0) {
                holder.tv_list_pic.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_pic.setVisibility(View.GONE);
            }

            int audios = mediaDao.getDiaryAudiosCountByLocalID(diaryFavorite.get_local_id());
            if (audios > 0) {
                holder.tv_list_audio.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_audio.setVisibility(View.GONE);
            }

            // The location icon appears only if both coordinates are nonzero. A diary at latitude
            // 0 with any longitude shows no icon.
            if (diaryFavorite.get_latitude() != 0 && diaryFavorite.get_longitude() != 0) {
                holder.tv_list_location.setVisibility(View.VISIBLE);
            } else {
                holder.tv_list_location.setVisibility(View.GONE);
            }

            // Made visible first, so that an unknown energy string falls through to the last
            // branch and hides it again.
            holder.tv_list_energy.setVisibility(View.VISIBLE);
            if (diaryFavorite.get_energy().equals("positiveplus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positiveplus);
            } else if (diaryFavorite.get_energy().equals("positive")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_positive);
            } else if (diaryFavorite.get_energy().equals("neutral")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_neutral);
            } else if (diaryFavorite.get_energy().equals("negative")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negative);
            } else if (diaryFavorite.get_energy().equals("negativeminus")) {
                holder.tv_list_energy.setImageResource(R.drawable.energy_negativeminus);
            } else {
                holder.tv_list_energy.setVisibility(View.GONE);
            }

            if (diaryFavorite.get_favorite()) {
                holder.tv_show_favorite.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_favorite.setVisibility(View.GONE);
            }

            if (diaryFavorite.get_top()) {
                holder.tv_show_top.setVisibility(View.VISIBLE);
            } else {
                holder.tv_show_top.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list both report 0 rows.
            if (mDiaries == null || mDiaries.size() <= 0) {
                return 0;
            } else {
                return mDiaries.size();
            }
        }

        /**
         * Holds one row's views and handles taps on the row body and on its three swipe buttons.
         * Long presses are handled on the row body only.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public SwipeItemLayout card_view_diary;
            public TextView tv_list_title;
            public TextView tv_list_summary;
            public TextView tv_list_createtime;
            public Button tv_list_delete;
            public Button tv_list_favorite;
            public Button tv_list_topuntop;
            public ImageView tv_list_content_image;
            public ImageView tv_list_pic;
            public ImageView tv_list_audio;
            public ImageView tv_list_energy;
            public ImageView tv_list_sync;
            public ImageView tv_list_location;
            public ImageView tv_show_favorite;
            public ImageView tv_show_top;

            public ViewHolder(View itemView) {
                super(itemView);

                card_view_diary = itemView.findViewById(R.id.card_view_diary);
                tv_list_title = itemView.findViewById(R.id.tv_list_title);
                tv_list_summary = itemView.findViewById(R.id.tv_list_summary);

                tv_list_createtime = itemView.findViewById(R.id.tv_list_createtime);
                tv_list_favorite = itemView.findViewById(R.id.favorite);
                tv_list_delete = itemView.findViewById(R.id.delete);
                tv_list_topuntop = itemView.findViewById(R.id.topuntop);

                tv_list_content_image = itemView.findViewById(R.id.content_image);
                tv_list_pic = itemView.findViewById(R.id.tv_list_pic);
                tv_list_audio = itemView.findViewById(R.id.tv_list_audio);
                tv_list_energy = itemView.findViewById(R.id.tv_list_energy);
                tv_list_sync = itemView.findViewById(R.id.tv_list_sync);
                tv_list_location = itemView.findViewById(R.id.tv_list_location);
                tv_show_favorite = itemView.findViewById(R.id.tv_show_favorite);
                tv_show_top = itemView.findViewById(R.id.tv_show_top);

                // Only at scales of 1.0 and above, the summary height becomes fontScale times 35sp
                // in pixels. If 35sp is 70 px at scale 1.3, the height is 91 px. Below 1.0 the
                // layout height is kept.
                if (fontScale >= 1.0f) {
                    ViewGroup.LayoutParams layoutParams_summary = tv_list_summary.getLayoutParams();
                    layoutParams_summary.height = (int) (fontScale * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            35, getResources().getDisplayMetrics()));
                    tv_list_summary.setLayoutParams(layoutParams_summary);
                }

                // The row body is matched by its id R.id.main in onClick, which opens the diary.
                View mainView = itemView.findViewById(R.id.main);
                mainView.setOnClickListener(this);
                tv_list_delete.setOnClickListener(this);
                tv_list_favorite.setOnClickListener(this);
                tv_list_topuntop.setOnClickListener(this);

                mainView.setOnClickListener(this);
                mainView.setOnLongClickListener(this);
            }

            /**
             * Resizes the button's top compound drawable to a square 80% of the button's layout
             * width and drops the other three drawables. A width of 100 gives an 80 by 80 icon.
             */
            void setRightButtonPicturePos(Button button) {
                Drawable[] drawables = button.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos "+ button.getLayoutParams().width + ", " + button.getLayoutParams().height);
                Rect r = new Rect(0, 0, (int)(button.getLayoutParams().width * 0.8),
                        (int)(button.getLayoutParams().width* 0.8));

                drawables[1].setBounds(r);
                button.setCompoundDrawables(null, drawables[1], null, null);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // A row being removed, or rebound after a full notify, has no position until the
                // next layout; a tap on it then does nothing.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Reads from favoriteList, while the favorite and pin branches read mDiaries at
                // the same index. Both are the same list.
                Diary diaryFavorite = favoriteList.get(position);

                MyLog.i(TAG, "onClick");

                switch (view.getId()) {
                    // Asks for confirmation, then removes the diary from the server (if it has a
                    // server id), the local table and the list.
                    case R.id.delete:
                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(ShowFavoriteActivity.this);
                        deleteDialog.setTitle("提示");
                        deleteDialog.setMessage("确定永久删除？日记标题: " + diaryFavorite.get_title());
                        deleteDialog.setCancelable(false);
                        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyLog.e(TAG, "删除日记 riji_global_id " + diaryFavorite.get_riji_global_id());
                                // A diary with server id 0 exists only locally and is deleted
                                // without the network check.
                                if (diaryFavorite.get_riji_global_id() != 0) {
                                    if (!CommonUtil.isNetworkAvailable(getApplicationContext())) {
                                        AlertDialog.Builder negDialog = new AlertDialog.Builder(ShowFavoriteActivity.this);
                                        negDialog.setTitle("提示");
                                        negDialog.setMessage("需要打开网络连接才能删除" + diaryFavorite.get_title());
                                        negDialog.setCancelable(false);

                                        negDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        negDialog.create().show();
                                        // Returning here leaves the diary untouched both locally
                                        // and in the list while the device is offline.
                                        return;
                                    } else {
                                        webDeleteDiary(diaryFavorite);
                                    }
                                }

                                // The local copy goes to the trash table before the diary row is
                                // deleted, and this happens right after the server request is
                                // queued, without waiting for its reply.
                                diaryTrashDao.add(diaryFavorite);
                                diaryDao.deleteDiary(diaryFavorite.get_local_id());

                                CommonUtil.showToast(ShowFavoriteActivity.this, "删除成功");

                                // The position is read again when the user confirms, not taken
                                // from the tap, because the list may have moved while the dialog
                                // was open.
                                int position = getAdapterPosition();
                                favoriteList.remove(position);
                                notifyItemRemoved(position);
                            }
                        });
                        // 设置取消删除的按钮
                        deleteDialog.setNegativeButton("取消", null);
                        // 设置具体操作内容完毕，开始创建对话框界面并显示在屏幕上。
                        deleteDialog.create().show();

                        break;
                    case R.id.favorite:
                        MyLog.i(TAG, "set favorite");
                        // On this screen a row is normally already a favorite, so this branch only
                        // runs for a row whose flag is false. It sets the flag, saves it and
                        // rebinds.
                        if (!diaryFavorite.get_favorite()) {
                            MyLog.i(TAG, "set favorite");
                            diaryFavorite.set_favorite(true);
                            diaryDao.updateDiaryFavorite(mDiaries.get(position));

                            mFavoriteListAdapter.notifyDataSetChanged();
                        } else if (diaryFavorite.get_favorite()) {
                            MyLog.i(TAG, "set un favorite");
                            diaryFavorite.set_favorite(false);
                            diaryDao.updateDiaryFavorite(mDiaries.get(position));
                            // Unfavoriting removes the row at once, re-sorts the remaining list by
                            // Diary's natural order and rebinds everything.
                            favoriteList.remove(position);
                            notifyItemRemoved(position);
                            Collections.sort(favoriteList);

                            mFavoriteListAdapter.notifyDataSetChanged();
                        }

                        // The server is updated only at this moment and only when online.
                        // Nothing is queued for later, so an offline change stays local.
                        if (CommonUtil.isNetworkAvailable(ShowFavoriteActivity.this)) {
                            if (diaryFavorite.get_riji_global_id() != 0) {
                                // Sends the flag as it stands after the toggle, so the server
                                // receives the new value.
                                webSetDiaryFavorite(diaryFavorite.get_riji_global_id(), diaryFavorite.get_favorite());
                            }
                        }

                        break;
                    case R.id.main:
                        // Opens the diary viewer, passing the Diary serialized under "diary"
                        // inside a Bundle stored as extra "data".
                        Intent intent = new Intent(getApplicationContext(), ShowDiaryActivity.class);
                        Bundle argbundle = new Bundle();
                        argbundle.putSerializable("diary", diaryFavorite);
                        intent.putExtra("data", argbundle);
                        startActivity(intent);

                        break;
                    case R.id.topuntop:
                        // Flips the pin flag and saves it, then re-sorts the list by Diary's
                        // natural order so the row can move. A full rebind follows.
                        if (! diaryFavorite.get_top()) {
                            MyLog.i(TAG, "set top");
                            diaryFavorite.set_top(true);
                            diaryDao.updateDiaryTop(mDiaries.get(position));

                            Collections.sort(mDiaries);

                            mFavoriteListAdapter.notifyDataSetChanged();
                        } else if (diaryFavorite.get_top()) {
                            MyLog.i(TAG, "set untop");
                            diaryFavorite.set_top(false);
                            diaryDao.updateDiaryTop(mDiaries.get(position));

                            Collections.sort(mDiaries);

                            mFavoriteListAdapter.notifyDataSetChanged();
                        }

                        // Same rule as for favorites: the server hears only about changes made
                        // online for diaries that have a server id.
                        if (CommonUtil.isNetworkAvailable(ShowFavoriteActivity.this)) {
                            if (diaryFavorite.get_riji_global_id() != 0) {
                                webSetDiaryTop(diaryFavorite.get_riji_global_id(), diaryFavorite.get_top());
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onLongClick(View view) {
                MyLog.i(TAG, "onLongClick");

                switch (view.getId()) {
                    case R.id.main:
                        // The long press offers the same delete flow as the delete button, with a
                        // different prompt text.
                        final Diary diaryFavorite = favoriteList.get(getAdapterPosition());

                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(ShowFavoriteActivity.this);

                        deleteDialog.setTitle("提示");
                        deleteDialog.setMessage("确定删除日记？日记标题: " + diaryFavorite.get_title());
                        deleteDialog.setCancelable(false);
                        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyLog.e(TAG, "删除日记 riji_global_id " + diaryFavorite.get_riji_global_id());
                                if (diaryFavorite.get_riji_global_id() != 0) {
                                    if (!CommonUtil.isNetworkAvailable(getApplicationContext())) {
                                        AlertDialog.Builder negDialog = new AlertDialog.Builder(ShowFavoriteActivity.this);
                                        negDialog.setTitle("提示");
                                        negDialog.setMessage("需要打开网络连接才能删除" + diaryFavorite.get_title());
                                        negDialog.setCancelable(false);

                                        negDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        negDialog.create().show();
                                        return;
                                    } else {
                                        webDeleteDiary(diaryFavorite);
                                    }
                                }

                                diaryTrashDao.add(diaryFavorite);
                                diaryDao.deleteDiary(diaryFavorite.get_local_id());

                                CommonUtil.showToast(ShowFavoriteActivity.this, "删除成功");

                                int position = getAdapterPosition();
                                favoriteList.remove(position);
                                notifyItemRemoved(position);
                            }
                        });
                        // 设置取消删除的按钮
                        deleteDialog.setNegativeButton("取消", null);
                        // 设置具体操作内容完毕，开始创建对话框界面并显示在屏幕上。
                        deleteDialog.create().show();

                        break;
                    default:
                        break;
                }

                // Returning true consumes the long press, so no click on the row follows it.
                return true;
            }
        }
    }

    // 关闭软件盘
    private void closeSoftKeyInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no input method service, it is inactive, or no view has
        // focus.
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            View view = this.getCurrentFocus();
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 列表滑到底部时自动加载更多
     */
    @Override
    public void loadMore() {
        MyLog.i(TAG, "loadMore...");

        // 从本地数据库加载更多
        final long create_time_from = getMinCreateTime();
        // The oldest create time among the rows already loaded becomes the start of the next
        // query.
        MyLog.i(TAG, "loadMore...create_time_from is " + create_time_from);

        List<Diary> diaryListFavorite = diaryDao.queryDBDiary("favorite", create_time_from);

        MyLog.i(TAG, "loadMore queryDBDiaryFavorite return " + diaryListFavorite.size());

        if (diaryListFavorite != null) {
            favoriteList.addAll(diaryListFavorite);
        }

        // Appended rows appear through the posted full rebind; no range insert is used.
        mFavoriteListAdapter.notifyAllDatas(favoriteList, rv_list_diary);

        // Also clears a refresh spinner in case one is still showing.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs the same full reload as initView each time the screen comes to the front, so changes
     * made in ShowDiaryActivity show up on return.
     */
    @Override
    protected void onResume() {
        startupGetFavoriteList();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * finish runs after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // 从服务器删除日记
    private void webDeleteDiary(final Diary diary) {
        // Sends the user name and server id as a multipart form to the delete URL. The reply comes
        // asynchronously and is only logged, so local deletion never depends on it.
        MyLog.i(TAG, "deleteWebDiary：local_id is " + diary.get_local_id() + ", riji_global_id is " + diary.get_riji_global_id() + ", title is " + diary.get_title());

        // A new client is built for every call here; webSetDiaryTop reuses the application's
        // shared client.
        OkHttpClient okHttpClient = new OkHttpClient();

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .build();

        // removeHeader followed by addHeader leaves exactly one User-Agent, taken from CommonUtil.
        Request request = new Request.Builder()
                .url(myApp.gWeb_rmdiary)
                .post(requestBody)
                .removeHeader("User-Agent")	// 覆盖http头中的user-agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "deleteWebDiary start2： ");
        try {
            Call call = okHttpClient.newCall(request);
            //请求加入调度  重写回调方法
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body once; later lines use responsetext and must
                    // not read the body again.
                    String responsetext=response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());

                    MyLog.LogLongPrint(TAG, responsetext);

                    // A non-2xx reply is logged above and skipped here. A 2xx reply is parsed as
                    // JSON, and only retcode "OK" counts as success.
                    if(response.isSuccessful()){
                        MyLog.i(TAG, "获取到的响应信息为： " + responsetext);

                        try {
                            JSONObject jsonObject = new JSONObject(responsetext);
                            String retcode = jsonObject.getString("retcode");
                            if (retcode.equals("OK")) {
                                MyLog.i(TAG, "deleteWebDiary OK.");
                            } else {
                                MyLog.i(TAG, "deleteWebDiary FAILED." + jsonObject.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Closes the body after it has been read, on both the success and the
                    // failure-status paths.
                    response.body().close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "deleteDiary start3： ");
            e.printStackTrace();
        }
    }

    // 服务器设置上传的日记为收藏或者取消收藏
    private void webSetDiaryFavorite(final int riji_global_id, final boolean bFavorite) {
        // Posts the server id and the favorite flag as "1" or "0" to the favorite URL. Unlike the
        // delete and pin calls, it sends no user name.
        MyLog.i(TAG, "webSetDiaryFavorite：riji_global_id is " + riji_global_id + ", favorite is " + bFavorite);

        OkHttpClient okHttpClient = new OkHttpClient();

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("favorite", bFavorite ? "1":"0")
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_setdiaryfavorite)
                .post(requestBody)
                .removeHeader("User-Agent")	// 覆盖http头中的user-agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryFavorite start2： ");
        try {
            Call call = okHttpClient.newCall(request);
            //请求加入调度  重写回调方法
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responsetext=response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());

                    MyLog.LogLongPrint(TAG, responsetext);

                    if(response.isSuccessful()){
                        MyLog.i(TAG, "获取到的响应信息为： " + responsetext);

                        try {
                            JSONObject jsonObject = new JSONObject(responsetext);
                            String retcode = jsonObject.getString("retcode");
                            if (retcode.equals("OK")) {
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

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webSetDiaryFavorite start3： ");
            e.printStackTrace();
        }
    }

    // 服务器设置上传的日记置顶或者取消置顶
    private void webSetDiaryTop(final int riji_global_id, final boolean bTop) {
        // Posts user name, server id and the pin flag as "1" or "0" to the pin URL, then logs the
        // reply the same way as the other two calls.
        MyLog.i(TAG, "webSetDiaryTop：riji_global_id is " + riji_global_id + ", top is " + bTop);

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("top", bTop ? "1":"0")
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_setdiarytop)
                .post(requestBody)
                .removeHeader("User-Agent")	// 覆盖http头中的user-agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSetDiaryTop start2： ");
        try {
            // Builds the application's shared client on first use, so later calls from any screen
            // reuse it.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            Call call = myApp.gokHttpClient.newCall(request);
            //请求加入调度  重写回调方法
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responsetext=response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());

                    MyLog.LogLongPrint(TAG, responsetext);

                    if(response.isSuccessful()){
                        MyLog.i(TAG, "获取到的响应信息为： " + responsetext);

                        try {
                            JSONObject jsonObject = new JSONObject(responsetext);
                            String retcode = jsonObject.getString("retcode");
                            if (retcode.equals("OK")) {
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

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webSetDiaryTop start3： ");
            e.printStackTrace();
        }
    }
}
