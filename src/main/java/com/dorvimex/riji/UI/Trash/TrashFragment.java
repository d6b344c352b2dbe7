/*
 * Shows the diary entries held in the trash table as a pull-to-refresh list, where each one can be
 * opened, restored or permanently deleted. Entries flow from DiaryTrashDao into trashList, which
 * the adapter holds by reference, so the fragment fills or trims that one list and then asks the
 * adapter to redraw. A refresh, or the fragment becoming visible, clears the list and reloads it
 * from the start. The list view's load-more callback appends a further page, keyed by the oldest
 * creation time already loaded. Row buttons write through DiaryDao, MediaDao and DiaryTrashDao
 * before removing the row.
 */
package com.dorvimex.riji.UI.Trash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrash;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrashFragment extends Fragment implements OnTrashFooterAutoLoadMoreListener {

    private static final String TAG = "TrashFragment";
    private TrashViewModel     trashViewModel;

    private MyTrashRecyclerView  rv_list_diary;
    private MyTrashListAdapter mTrashListAdapter;

    private DiaryDao           diaryDao;
    private MediaDao           mediaDao;
    private DiaryTrashDao      diaryTrashDao;
    /**
     * This one list is shared with MyTrashListAdapter through setmDiaries and notifyAllDatas. It
     * is cleared and refilled in place rather than replaced, so that shared reference stays valid.
     */
    private List<DiaryTrash> trashList = new ArrayList<>();

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the inflated layout so initView can look up its child views; it is set in onCreateView
     * before initView runs.
     */
    View root;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Scoped to this fragment, so the same TrashViewModel instance is returned while the
        // fragment lives.
        trashViewModel =
                ViewModelProviders.of(this).get(TrashViewModel.class);
        root = inflater.inflate(R.layout.fragment_trash, container, false);

        // Must come after inflation, because initView finds every view under root and then loads
        // the first page.
        initView();
        return root;
    }

    /**
     * Creates the three DAOs, wires the RecyclerView with a vertical layout, a divider, the
     * adapter and the listeners, then loads data. The adapter is created and given trashList
     * before startupGetTrashList runs, because that method calls into the adapter.
     */
    private void initView(){
        diaryDao = new DiaryDao(getContext());
        diaryTrashDao = new DiaryTrashDao(getContext());
        mediaDao = new MediaDao(getContext());

        rv_list_diary = root.findViewById(R.id.rv_list_main);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        rv_list_diary.addItemDecoration(divider);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv_list_diary.setLayoutManager(linearLayoutManager);
        mTrashListAdapter = new MyTrashListAdapter();
        mTrashListAdapter.setmDiaries(trashList);
        rv_list_diary.setAdapter(mTrashListAdapter);
        // Lets the list view call loadMore on this fragment when it wants the next page.
        rv_list_diary.addFooterAutoLoadMoreListener(this);
        rv_list_diary.addOnItemTouchListener(new TrashSwipeItemLayout.OnSwipeItemTouchListener(getContext()));

        // Needed by loadMore and by the refresh listener set below.
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout_main);
        startupGetTrashList();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyLog.i(TAG, "swipeRefreshLayout onRefresh...");
                if (diaryDao==null) {
                    diaryDao = new DiaryDao(getContext());
                }

                // The reload returns its results directly, so the spinner can be stopped right
                // after; notifyAllDatas also posts one more full redraw after this callback
                // returns.
                startupGetTrashList();
                mTrashListAdapter.notifyAllDatas(trashList, rv_list_diary);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Clears trashList and fills it with the first page. Because the list was just cleared,
     * getMinNotTopCreateTime returns 0, so the query below is always passed a cursor of 0.
     */
    public void startupGetTrashList(){
        MyLog.i(TAG, "startupGetTrashList");
        // Cleared in place because the adapter holds this same list.
        trashList.clear();
        if (diaryDao==null) {
            diaryDao = new DiaryDao(getContext());
        }

        long   create_time_from = 0;
        diaryTrashDao.queryDBDiaryTrash(create_time_from);

        create_time_from = getMinNotTopCreateTime();
        List<DiaryTrash> list = diaryTrashDao.queryDBDiaryTrash(create_time_from);
        MyLog.i(TAG, "startupGetTrashList queryDBDiaryTrash create_time_from "+create_time_from+", return "+ list.size());
        if (list!=null){
            trashList.addAll(list);
        }

        if (trashList!=null) {
            // Re-sets the same reference and redraws every row at once, unlike notifyAllDatas,
            // which posts the redraw.
            mTrashListAdapter.setmDiaries(trashList);
            mTrashListAdapter.notifyDataSetChanged();
        }
    }

    // Oldest creation time among the loaded entries, used as the paging cursor; 0 when nothing is loaded.
    private long   getMinNotTopCreateTime(){
        // 0 doubles as "not set yet". For create times 300, 100 and 200 the result is 100, and an
        // entry whose time is 0 is replaced by the next non-zero time.
        long minCreateTime = 0;
        for (DiaryTrash trash: trashList){
            if (minCreateTime==0) minCreateTime = trash.get_create_time();
            else if (minCreateTime > trash.get_create_time()) minCreateTime = trash.get_create_time();
        }
        return minCreateTime;
    }

    /**
     * Reloads whenever the fragment is shown again after being hidden, so the list reflects the
     * trash table each time it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MyLog.i(TAG, "onHiddenChanged "+hidden);
        if (!hidden){
            startupGetTrashList();
        }
    }

    /**
     * Appends whatever queryDBDiaryTrash returns for the oldest loaded creation time; for loaded
     * times 500 and 400 the cursor is 400. Nothing already loaded is removed. The spinner is
     * stopped in case a refresh had started it.
     */
    @Override
    public void loadMore() {
        MyLog.i(TAG, "loadMore...");
        long   create_time_from = getMinNotTopCreateTime();
        MyLog.i(TAG, "loadMore...create_time_from is "+create_time_from);

        List<DiaryTrash> list = diaryTrashDao.queryDBDiaryTrash(create_time_from);
        MyLog.i(TAG, "loadMore queryDBDiaryTrash return "+list.size());
        if (list!=null){
            trashList.addAll(list);
        }
        mTrashListAdapter.notifyAllDatas(trashList, rv_list_diary);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Hides the keyboard only when the input manager is active and some view in the activity has
     * focus, because the window token comes from that focused view.
     */
    private void closeSoftKeyInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }



    /**
     * Binds DiaryTrash entries to list_item_trash rows. Its list is the fragment's trashList, so
     * the ViewHolder handlers read from and remove from trashList, and the adapter sees the same
     * change.
     */
    public class MyTrashListAdapter extends RecyclerView.Adapter<MyTrashListAdapter.ViewHolder> {
        private static final String TAG = "MyTrashListAdapter";

        private Context          mContext;
        private List<DiaryTrash> mDiaries = new ArrayList<>();

        public MyTrashListAdapter() {

        }

        /**
         * Stores the reference without copying, so later changes to the caller's list show up here
         * after the next notify call.
         */
        public void setmDiaries(List<DiaryTrash> mDiaries) {
            this.mDiaries = mDiaries;
        }

        @Override
        public MyTrashListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Taken from the parent when a row is created and reused for inflating.
            mContext = parent.getContext();
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_trash, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyTrashListAdapter.ViewHolder holder, int position) {

            final DiaryTrash diaryTrash = mDiaries.get(position);
            // Attaches the entry to the row view as its tag.
            holder.itemView.setTag(diaryTrash);
            holder.tv_list_title.setText(diaryTrash.get_title());
            MyLog.i(TAG, "diaryTrash.get_content: " + diaryTrash.get_content());
            // Content passes through StringUtils.removeMedia before display, and both timestamps
            // are formatted by CommonUtil.time_long2str.
            holder.tv_list_summary.setText(StringUtils.removeMedia(diaryTrash.get_content()));
            holder.tv_list_createtime.setText(CommonUtil.time_long2str(diaryTrash.get_create_time()));
            holder.tv_list_updatetime.setText(CommonUtil.time_long2str(diaryTrash.get_update_time()));

            String one_img_url = diaryTrash.get_onePic();
            // Both branches set visibility because row views are recycled. Without the GONE
            // branch, a reused row would keep the previous entry's image area.
            if (one_img_url == null) {
                holder.tv_list_content_image.setVisibility(View.GONE);
            } else {
                holder.tv_list_content_image.setVisibility(View.VISIBLE);
                // Glide loads the path or URL asynchronously and scales it to fit the ImageView.
                Glide.with(TrashFragment.this.getContext()).load(one_img_url).fitCenter().into(holder.tv_list_content_image);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 both for a null list and for an empty one.
            if (mDiaries != null && mDiaries.size() > 0) {
                return mDiaries.size();
            } else {
                return 0;
            }
        }


        /**
         * Swaps in the given list and posts notifyDataSetChanged to the RecyclerView's queue. The
         * redraw then runs after the current callback has finished, such as a scroll that
         * triggered loadMore, rather than inside it.
         */
        public void notifyAllDatas(List<DiaryTrash> diaryTrashes, MyTrashRecyclerView recyclerView) {
            this.mDiaries = diaryTrashes;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Looks up a row's views once, then routes clicks on the card body and on the restore and
         * delete buttons, plus long presses on the body, to the handlers below.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public        TrashSwipeItemLayout card_view_diary;
            public TextView  tv_list_title;
            public TextView  tv_list_summary;
            public TextView  tv_list_createtime;
            public TextView  tv_list_updatetime;
            public Button    tv_list_untrash;
            public Button    tv_list_delete;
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

                View main = itemView.findViewById(R.id.main);
                main.setOnClickListener(this);


                tv_list_delete.setOnClickListener(this);
                tv_list_untrash.setOnClickListener(this);
                main.setOnClickListener(this);
                main.setOnLongClickListener(this);
            }

            /**
             * Resizes the button's top compound drawable to a square 0.8 times the button's layout
             * width; a width of 100 gives 80 by 80. getCompoundDrawables orders left, top, right,
             * bottom, so index 1 is the top one, and only that one is set back.
             */
            void setRightButtonPicturePos(Button button){
                Drawable[] drawables = button.getCompoundDrawables();
                MyLog.i(TAG, "setRightButtonPicturePos " + button.getLayoutParams().width+", " + button.getLayoutParams().height);
                Rect       rect      = new Rect(0, 0, (int) (0.8*button.getLayoutParams().width), (int) (0.8*button.getLayoutParams().width));
                drawables[1].setBounds(rect);

                button.setCompoundDrawables(null, drawables[1], null, null);
            }


            @Override
            public void onClick(View v) {
                // The holder's current adapter position indexes trashList directly, which works
                // because the adapter displays that same list.
                int position = getAdapterPosition();
                DiaryTrash diaryTrash = trashList.get(position);
                MyLog.i(TAG, "onClick");
                switch (v.getId()) {
                    case R.id.main:
                        // Opens ShowDiaryActivity with the trash entry serialized under "diary"
                        // inside a Bundle stored as the "data" extra.
                        Intent intent = new Intent(getContext(), ShowDiaryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("diary", diaryTrash);
                        intent.putExtra("data", bundle);
                        startActivity(intent);
                        break;
                    case R.id.untrash:
                        // Restore the entry as a pinned diary, re-register its media, then drop it from the trash.
                        Diary diary = new Diary();
                        try {
                            diary.set_title(diaryTrash.get_title());
                            diary.set_subtitle(diaryTrash.get_subtitle());
                            diary.set_content(diaryTrash.get_content());
                            diary.set_create_time(diaryTrash.get_create_time());
                            diary.set_update_time(diaryTrash.get_update_time());
                            diary.set_latitude(diaryTrash.get_latitude());
                            diary.set_longitude(diaryTrash.get_longitude());
                            diary.set_location_text(diaryTrash.get_location_text());
                            diary.set_city(diaryTrash.get_city());
                            diary.set_weather(diaryTrash.get_weather());
                            diary.set_step_number(diaryTrash.get_step_number());
                            diary.set_paper(diaryTrash.get_paper());
                            diary.set_tag_1(diaryTrash.get_tag_1());
                            diary.set_tag_2(diaryTrash.get_tag_2());
                            diary.set_tag_3(diaryTrash.get_tag_3());
                            diary.set_energy(diaryTrash.get_energy());
                            diary.set_top(true);
                            int diaryLocalId = diaryDao.insertDiary(diary);
                            MyLog.i(TAG, "diaryLocalId: " + diaryLocalId);
                            // insertDiary returns 0 when it fails; the entry then stays in the trash.
                            if (diaryLocalId <= 0) break;
                            diary.set_local_id(diaryLocalId);

                            // Runs only after the new local id has been set on the diary. Any
                            // exception in this block breaks out and leaves the trash entry
                            // untouched.
                            diaryDao.insertUpdateDiary_ext(diary);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        MyLog.i(TAG, "save media database...");
                        try {
                            // Splits the content around image and audio tags. Each piece with a
                            // local media path becomes a Media row linked to the new diary's local
                            // and global ids.
                            List<String> list = StringUtils.cutStringByImgAudioTag(diaryTrash.get_content());
                            for (int i = 0; i < list.size(); i++) {
                                String cutString = list.get(i);
                                MyLog.i(TAG, "handle " + cutString);
                                String mediaPath = StringUtils.getMediaLocal(cutString);
                                // Pieces without a local path are skipped.
                                if (mediaPath == null) continue;

                                String mediaUrl = StringUtils.getMediaUrl(cutString);
                                MyLog.i(TAG, "mediaPath " + mediaPath+", url " +mediaUrl);

                                Media media = new Media();
                                media.set_riji_local_id(diary.get_local_id());
                                media.set_riji_global_id(diary.get_riji_global_id());
                                media.set_localpath_app(mediaPath);
                                if (mediaUrl!=null){
                                    media.set_url(mediaUrl);
                                }
                                // File.length returns 0 for a missing file, so a missing path
                                // still gets a row, with size 0.
                                media.set_sizebyte(new File(mediaPath).length());
                                media.set_type(CommonUtil.getMediaType(mediaPath.toLowerCase()));
                                // New media rows start as not synced.
                                media.set_synced(false);
                                mediaDao.insertMedia(media);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs once the diary and its ext row are written, whether or not the
                        // media rows above were.
                        diaryTrashDao.delete(diaryTrash.get_id());
                        // Removes the entry from the shared list at the clicked position and
                        // animates that removal. It then re-sorts by DiaryTrash's natural order
                        // and redraws all rows.
                        trashList.remove(position);
                        notifyItemRemoved(position);
                        Collections.sort(trashList);
                        mTrashListAdapter.notifyDataSetChanged();
                        CommonUtil.showToast(getContext(), "已经恢复并置顶");
                        break;
                    case R.id.delete:
                        // Permanent delete asks first. setCancelable(false) means back or an
                        // outside touch won't close the dialog, so only the two buttons do.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("提示");
                        builder.setMessage("确定永久删除？日记标题: " + diaryTrash.get_title());
                        builder.setCancelable(false);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on confirm, using the position captured when the row
                                // was clicked.
                                diaryTrashDao.delete(diaryTrash.get_id());
                                trashList.remove(position);
                                notifyItemRemoved(position);
                                Collections.sort(trashList);
                                mTrashListAdapter.notifyDataSetChanged();
                            }
                        });
                        // A null listener just closes the dialog.
                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                        break;

                }
            }

            @Override
            public boolean onLongClick(View view) {
                MyLog.i(TAG, "onLongClick");
                switch (view.getId()) {
                    case R.id.main:
                        // Long pressing the card body offers a delete with its own confirmation.
                        final int position = getAdapterPosition();
                        final DiaryTrash diaryTrash = trashList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("提示");
                        builder.setMessage("确定删除日记？日记标题: " + diaryTrash.get_title());
                        builder.setCancelable(false);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                diaryTrashDao.delete(diaryTrash.get_id());
                                CommonUtil.showToast(getContext(), "删除成功");
                                // The position is read again when the user confirms, rather than
                                // taken from the press.
                                int position = getAdapterPosition();
                                trashList.remove(position);
                                notifyItemRemoved(position);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                }
                // The long press is consumed, so the card's click handler does not also run when
                // the finger lifts.
                return true;
            }
        }


    }

}
