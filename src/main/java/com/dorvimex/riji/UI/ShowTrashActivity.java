/*
 * Shows the diary recycle bin as a scrolling list and lets the user delete each trashed diary for
 * good or restore it. Rows are read through DiaryTrashDao into one list that the inner adapter
 * holds by reference, so view-holder positions index straight into the activity's list. The list
 * reloads in onCreate, onResume and pull-to-refresh, and grows when the footer asks for more.
 * Restoring copies the row into a new pinned Diary, stores a Media row for each media tag in its
 * content, and only then removes the trash row. Thumbnails are skipped while the list scrolls.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.Trash.MyTrashRecyclerView;
import com.dorvimex.riji.UI.Trash.OnTrashFooterAutoLoadMoreListener;
import com.dorvimex.riji.UI.Trash.TrashSwipeItemLayout;
import com.dorvimex.riji.UI.Trash.TrashViewModel;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrash;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.view.MyDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowTrashActivity extends AppCompatActivity implements OnTrashFooterAutoLoadMoreListener {
    private static final String TAG = "ShowTrashActivity";
    private TrashViewModel trashViewModel;
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    private MyTrashListAdapter mTrashListAdapter;
    MyTrashRecyclerView rv_list_diary;
    /**
     * The one list object behind the screen. It is cleared and refilled in place, never replaced,
     * and the adapter's mDiaries points at it, so an adapter position is also a valid index here.
     */
    private List<DiaryTrash> trashList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read once in onCreate. Each ViewHolder uses it to stretch the summary height when it is 1.0
     * or more.
     */
    float fontScale = 1f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showtrash);
        fontScale = Util.getFontScale(this);
        initView();
    }

    private void initView() {
        Toolbar tb = findViewById(R.id.toolbar_note);
        tb.setTitle("垃圾桶");
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);
        rv_list_diary = this.findViewById(R.id.rv_list_main);

        // 创建自定义的 ItemDecoration
        MyDecoration itemDecoration = new MyDecoration();
        itemDecoration.setDividerHeight(CommonUtil.dp2px(this, 5)); // 设置分割线的高度

        // 添加自定义的 ItemDecoration 到 RecyclerView
        rv_list_diary.addItemDecoration(itemDecoration);

        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_diary.setLayoutManager(linearLayoutManager);

        // The adapter gets trashList itself rather than a copy, so later changes to trashList
        // reach it without another setmDiaries call.
        mTrashListAdapter = new MyTrashListAdapter();
        mTrashListAdapter.setmDiaries(trashList);
        rv_list_diary.setAdapter(mTrashListAdapter);

        //滑动监听
        rv_list_diary.addFooterAutoLoadMoreListener(this);
        rv_list_diary.addOnItemTouchListener(new TrashSwipeItemLayout.OnSwipeItemTouchListener(this));

        // Pairs with isScrolling in onBindViewHolder. Rows bound during a scroll hide their
        // picture, and the full rebind when scrolling goes idle loads the pictures that were
        // skipped.
        rv_list_diary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mTrashListAdapter.setScrolling(false);
                    // 滑动停止
                    mTrashListAdapter.notifyDataSetChanged(); // 更新 RecyclerView
                } else {
                    // 滑动中
                    mTrashListAdapter.setScrolling(true);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout_main);

        //启动时查一遍数据库
        startupGetTrashList();

        // startupGetTrashList already refills the list and notifies. notifyAllDatas then posts one
        // more full notify, and the spinner is stopped right away because the query has already
        // run on this thread.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyLog.i(TAG, "swipeRefreshLayout onRefresh...");
                if (diaryDao == null)
                    diaryDao = new DiaryDao(ShowTrashActivity.this.getApplicationContext());
                // 在这里执行刷新操作
                startupGetTrashList();
                mTrashListAdapter.notifyAllDatas(trashList, rv_list_diary);
                swipeRefreshLayout.setRefreshing(false); // 完成刷新后关闭刷新动画
            }
        });

        // Chosen once from the startup load. Later refreshes, load-more calls, deletes and
        // restores do not change this hint.
        TextView textView = findViewById(R.id.hint);
        if (trashList.size() == 0) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the start. It clears trashList, queries from the smallest loaded
     * create time, appends the result, and re-attaches the same list to the adapter.
     */
    public void startupGetTrashList() {

        MyLog.i(TAG, "startupGetTrashList");
        trashList.clear();
        if (diaryDao == null)
            diaryDao = new DiaryDao(ShowTrashActivity.this);
        // trashList was cleared just above, so the loop in getMinCreateTime finds no rows and this
        // is always 0.
        long create_time_from = getMinCreateTime();
        List<DiaryTrash> dl = this.diaryTrashDao.queryDBDiaryTrash(create_time_from);
        MyLog.i(TAG, "startupGetTrashList queryDBDiaryTrash create_time_from " + create_time_from + ", return " + dl.size());
        if (dl != null)
            this.trashList.addAll(dl);
        if (this.trashList != null) {
            this.mTrashListAdapter.setmDiaries(this.trashList);
            mTrashListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Smallest create time among loaded rows, with 0 meaning none found yet. For times 300, 100,
     * 200 it keeps 300, then 100, then stays at 100. An empty list gives 0.
     */
    private long getMinCreateTime() {
        long create_time = 0;
        for (DiaryTrash d : this.trashList) {
            if (create_time == 0) {
                create_time = d.get_create_time();
            } else if (create_time > d.get_create_time()){
                create_time = d.get_create_time();
            }
        }
        return create_time;
    }

    /**
     * Hides the keyboard only when the input method is active and some view holds focus, because
     * the focused view's window token is needed.
     */
    private void closeSoftKeyInput() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Footer auto-load callback. It queries again from the smallest create time already loaded,
     * appends the result to the end of trashList, and posts a full notify so it does not run
     * inside the scroll that triggered it.
     */
    @Override
    public void loadMore() {
        MyLog.i(TAG, "loadMore...");
        long create_time_from = getMinCreateTime();
        MyLog.i(TAG, "loadMore...create_time_from is " + create_time_from);

        List<DiaryTrash> dl = this.diaryTrashDao.queryDBDiaryTrash(create_time_from);
        MyLog.i(TAG, "loadMore queryDBDiaryTrash return " + dl.size());
        if (dl != null)
            this.trashList.addAll(dl);
        mTrashListAdapter.notifyAllDatas(this.trashList, rv_list_diary);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Inner, non-static adapter, so its holders reach the activity's trashList, DAOs and fontScale
     * directly.
     */
    public class MyTrashListAdapter extends RecyclerView.Adapter<MyTrashListAdapter.ViewHolder> {
        private static final String TAG = "MyTrashListAdapter";

        /**
         * Set by the activity's scroll listener. While true, bound rows hide their picture instead
         * of asking Glide for it.
         */
        protected boolean isScrolling = false;

        private Context mContext;
        private List<DiaryTrash> mDiaries = new ArrayList<>();

        public MyTrashListAdapter() {
        }

        public void setScrolling(boolean scrolling) {
            isScrolling = scrolling;
        }

        /**
         * Stores the reference, so the adapter and the caller share one list.
         */
        public void setmDiaries(List<DiaryTrash> diaryList) {
            this.mDiaries = diaryList;
        }

        @Override
        public MyTrashListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Cached from the parent at each inflate for the layout inflater.
            mContext = parent.getContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_trash, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyTrashListAdapter.ViewHolder holder, int position) {
            DiaryTrash diaryTrash = mDiaries.get(position);
            // The bound DiaryTrash is kept as the row view's tag.
            holder.itemView.setTag(diaryTrash);
            holder.tv_list_title.setText(diaryTrash.get_title());
            MyLog.i(TAG, "diaryTrash.get_content: " + diaryTrash.get_content());
            holder.tv_list_summary.setText(StringUtils.removeMedia(diaryTrash.get_content()));
            // Both stored times are multiplied by 1000 before formatting, so a stored 1,000
            // becomes 1,000,000. The long literal keeps the product in long range.
            holder.tv_list_createtime.setText(CommonUtil.time_long2str(diaryTrash.get_create_time() * 1000L));
            holder.tv_list_updatetime.setText(CommonUtil.time_long2str(diaryTrash.get_update_time() * 1000L));

            String onepic_url = diaryTrash.get_onePic();
            // 滑动中不加载图片
            if (!TextUtils.isEmpty(onepic_url) && !this.isScrolling) {
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                Glide.with(ShowTrashActivity.this.getApplicationContext()).load(onepic_url)
                        .fitCenter().into(holder.tv_list_content_image);
            } else {
                holder.tv_list_content_image.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list both report 0 rows.
            if (mDiaries != null && mDiaries.size() > 0) {
                return mDiaries.size();
            }
            else
                return 0;
        }

        /**
         * Swaps in the list, then posts notifyDataSetChanged to the view's message queue. The
         * refresh then runs after the current callback, not during a layout or scroll pass.
         */
        public void notifyAllDatas(List<DiaryTrash> diaryList, MyTrashRecyclerView v){

            this.mDiaries = diaryList;
            v.post(new Runnable() {
                @Override
                public void run() {
                    MyTrashListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * Handles the three row controls: the main area, which acts only on long press, the delete
         * button, and the restore button.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public TrashSwipeItemLayout card_view_diary;
            public TextView tv_list_title;
            public TextView tv_list_summary;
            public TextView tv_list_createtime;
            public TextView tv_list_updatetime;
            public Button tv_list_untrash;
            public Button tv_list_delete;
            public ImageView tv_list_content_image;

            public ViewHolder(View itemView) {
                super(itemView);
                card_view_diary = itemView.findViewById(R.id.card_view_diary);
                tv_list_title = itemView.findViewById(R.id.tv_list_title);
                tv_list_summary = itemView.findViewById(R.id.tv_list_summary);
                tv_list_createtime = itemView.findViewById(R.id.tv_list_createtime);
                tv_list_updatetime = itemView.findViewById(R.id.tv_list_updatetime);
                tv_list_untrash = itemView.findViewById(R.id.untrash);
                tv_list_delete = itemView.findViewById(R.id.delete);
                tv_list_content_image = itemView.findViewById(R.id.content_image);
                // Only for scales of 1.0 or more. The height is 35sp in pixels times fontScale, so
                // 105 px at scale 1.3 gives (int) 136.5 = 136.
                if (fontScale >= 1.0f) {
                    ViewGroup.LayoutParams params = this.tv_list_summary.getLayoutParams();
                    float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35,
                            getResources().getDisplayMetrics());
                    params.height = (int) (h*fontScale);
                    this.tv_list_summary.setLayoutParams(params);
                }
                // The main area gets both click and long-click listeners. Its click branch in
                // onClick does nothing, so only a long press acts on it.
                View main = itemView.findViewById(R.id.main);
                main.setOnClickListener(this);
                this.tv_list_delete.setOnClickListener(this);
                this.tv_list_untrash.setOnClickListener(this);
                itemView.findViewById(R.id.main).setOnClickListener(this);
                itemView.findViewById(R.id.main).setOnLongClickListener(this);
            }

            /**
             * Sizes the top compound drawable, index 1, to a square 0.8 of the layout width, so a
             * width of 100 gives 80 by 80. The other three drawables are dropped.
             */
            void setRightButtonPicturePos(Button btn) {
                Drawable[] pics = btn.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos " + btn.getLayoutParams().width
                        +", " + btn.getLayoutParams().height);
                Rect rect = new Rect(0, 0, (int)(btn.getLayoutParams().width*0.8),
                        (int)(btn.getLayoutParams().width*0.8));
                pics[1].setBounds(rect);
                btn.setCompoundDrawables(null, pics[1], null, null);
            }

            @Override
            public void onClick(View v) {
                int position = this.getAdapterPosition();
                // A row being removed, or rebound after a full notify, has no position until the
                // next layout; a tap on it then does nothing.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Safe to index trashList with an adapter position because the adapter holds this
                // same list.
                DiaryTrash diaryTrash = trashList.get(position);
                MyLog.i(TAG, "onClick");

                if (v.getId() == R.id.main) {
                    // 点击条目本身不做处理

                } else if (v.getId() == R.id.delete) {
                    // A dialog the back key cannot cancel. On confirm, the position taken at tap
                    // time is removed from the database and the list. The remaining rows are then
                    // sorted by DiaryTrash's natural order, and a full notify follows because the
                    // sort may move any row.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowTrashActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("确定永久删除？日记标题: " + diaryTrash.get_title());
                    builder.setCancelable(false);//禁用返回按键
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //从数据库删除
                            diaryTrashDao.delete(diaryTrash.get_id());
                            trashList.remove(position);
                            notifyItemRemoved(position);
                            Collections.sort(trashList);
                            mTrashListAdapter.notifyDataSetChanged();

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();

                } else if (v.getId() == R.id.untrash) {
                    // Copies the stored fields into a new Diary and pins it with set_top(true).
                    // The id from insertDiary becomes its local id before insertUpdateDiary_ext
                    // writes the extra data. Any exception is only printed, so the local-id check
                    // below decides what happens next.
                    Diary newDiary = new Diary();
                    //复制字段都是需要存放到数据库的
                    try {
                        newDiary.set_title(diaryTrash.get_title());
                        newDiary.set_subtitle(diaryTrash.get_subtitle());
                        newDiary.set_content(diaryTrash.get_content());
                        newDiary.set_create_time(diaryTrash.get_create_time());
                        newDiary.set_update_time(diaryTrash.get_update_time());
                        newDiary.set_latitude(diaryTrash.get_latitude());
                        newDiary.set_longitude(diaryTrash.get_longitude());
                        newDiary.set_location_text(diaryTrash.get_location_text());
                        newDiary.set_city(diaryTrash.get_city());
                        newDiary.set_weather(diaryTrash.get_weather());
                        newDiary.set_step_number(diaryTrash.get_step_number());
                        newDiary.set_paper(diaryTrash.get_paper());
                        newDiary.set_tag_1(diaryTrash.get_tag_1());
                        newDiary.set_tag_2(diaryTrash.get_tag_2());
                        newDiary.set_tag_3(diaryTrash.get_tag_3());
                        newDiary.set_energy(diaryTrash.get_energy());
                        newDiary.set_top(true);
                        int id = diaryDao.insertDiary(newDiary);
                        MyLog.i(TAG, "untrash, get new diary LocalId: " + id);
                        newDiary.set_local_id(id);
                        diaryDao.insertUpdateDiary_ext(newDiary);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Without a stored diary row the trash row is kept, so the diary is not lost.
                    if (newDiary.get_local_id() <= 0) {
                        CommonUtil.showToast(getApplicationContext(), "恢复失败");
                        return;
                    }
                    MyLog.i(TAG, "untrash save media database...");
                    try {
                        // The content is split at image and audio tags. Pieces with no local media
                        // path are skipped, and each other piece becomes an unsynced Media row
                        // tied to the new diary's local and global ids. An exception stops the
                        // remaining pieces but not the restore.
                        List<String> contentItems = StringUtils.cutStringByImgAudioTag(diaryTrash.get_content());
                        for (int j = 0; j < contentItems.size(); j++) {
                            String item = contentItems.get(j);
                            MyLog.i(TAG, "handle " + item);
                            //本身可能也不是Media
                            String mediaPath = StringUtils.getMediaLocal(item);
                            if (mediaPath == null)
                                continue;
                            String url = StringUtils.getMediaUrl(item);
                            MyLog.i(TAG, "mediaPath " + mediaPath + ", url " + url);
                            Media media = new Media();
                            media.set_riji_local_id(newDiary.get_local_id());
                            media.set_riji_global_id(newDiary.get_riji_global_id());
                            media.set_localpath_app(mediaPath);
                            if (url != null)
                                media.set_url(url);
                            //文件大小
                            File f = new File(mediaPath);// 选取文件
                            // File.length gives 0 for a file that does not exist, so a missing
                            // file is stored with size 0, not as an error.
                            media.set_sizebyte(f.length());
                            //Media类型
                            media.set_type(CommonUtil.getMediaType(mediaPath.toLowerCase()));
                            media.set_synced(false);
                            mediaDao.insertMedia(media);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The trash row is deleted only after the diary row is stored and the media
                    // copy attempts, then the list is re-sorted using DiaryTrash's natural order.
                    diaryTrashDao.delete(diaryTrash.get_id());
                    trashList.remove(position);
                    notifyItemRemoved(position);
                    Collections.sort(trashList);
                    mTrashListAdapter.notifyDataSetChanged();

                    CommonUtil.showToast(getApplicationContext(), "已经恢复并置顶");
                }
            }

            @Override
            public boolean onLongClick(View v) {
                MyLog.i(TAG, "onLongClick");
                if (v.getId() == R.id.main) {
                    int position = getAdapterPosition();
                    DiaryTrash diaryTrash = trashList.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowTrashActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("确定删除日记？日记标题: " + diaryTrash.get_title());
                    builder.setCancelable(false);//禁用返回按键
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //从数据库删除
                            diaryTrashDao.delete(diaryTrash.get_id());
                            CommonUtil.showToast(getApplicationContext(), "删除成功");
                            // Here the position is read again when the user confirms, not when
                            // they press. No sort or full notify follows, unlike the delete
                            // button.
                            int index = getAdapterPosition();
                            trashList.remove(index);
                            notifyItemRemoved(index);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
                return false;
            }
        }
    }

    /**
     * Reloads from the start each time the screen resumes. On first launch this comes right after
     * the load in initView, so the query runs twice.
     */
    @Override
    protected void onResume() {
        startupGetTrashList();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs the default back handling, then calls finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
