/*
 * Robolectric tests for the trash screen. Diaries are put straight into the trash with
 * DiaryTrashDao.add, never into the diary table, and ShowTrashActivity lists them newest first in
 * pages. The tests drive paging and refresh, restore through the untrash button and delete forever
 * by button or long press. Restored diaries are checked in the diary table, where they come back
 * pinned, and in the media table. Two tests force failure paths: a database capped so it cannot
 * grow, and a tap on a row that is already being removed. In both the diary must stay in the trash
 * and nothing must be restored.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The trash (ShowTrashActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShowTrashActivityTest {

    /**
     * trash seeds and counts trashed diaries; dao checks what a restore wrote into the diary
     * table.
     */
    private final DiaryTrashDao trash = new DiaryTrashDao(RuntimeEnvironment.getApplication());
    private final DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());

    /**
     * The update time is set 5 s after creation so that both times are distinct values.
     */
    private void trashed(String title, long createTime, String content) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content(content);
        d.set_create_time(createTime);
        d.set_update_time(createTime + 5);
        d.set_weather("晴");
        d.set_energy("positive");
        trash.add(d);
    }

    private static ShowTrashActivity start() throws Exception {
        ShowTrashActivity a = Robolectric.buildActivity(ShowTrashActivity.class).setup().get();
        AppHost.run(300);
        return a;
    }

    private static RecyclerView list(ShowTrashActivity a) {
        return a.findViewById(R.id.rv_list_main);
    }

    private static String title(ShowTrashActivity a, int position) throws Exception {
        return ((TextView) AppHost.row(list(a), position).findViewById(R.id.tv_list_title)).getText().toString();
    }

    @Test
    public void listsRefreshesAndLoadsMore() throws Exception {
        // Ten trashed diaries: the first page shows 9, "废10" first.
        for (int i = 1; i <= 10; i++) {
            trashed("废" + i, 1600000000L + i, "正文");
        }
        ShowTrashActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.hint).getVisibility());
        RecyclerView rv = list(a);
        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals("废10", title(a, 0));

        // Reaching the last row and reporting an idle scroll loads the tenth, the oldest, at
        // position 9.
        AppHost.row(list(a), 8);
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        AppHost.run(200);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("废1", title(a, 9));

        // After a refresh the list is back to one page of 9, with the newest "废新" on top.
        trashed("废新", 1700000000L, "正文");
        SwipeRefreshLayout srl = a.findViewById(R.id.swipeRefreshLayout_main);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        AppHost.run(200);
        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals("废新", title(a, 0));
    }

    @Test
    public void restoreBringsBackThePinnedDiaryWithItsMedia() throws Exception {
        // A 123-byte file stands in for the picture; its size is what the restored Media row must
        // report.
        File pic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[123]);
        }
        Diary full = new Diary();
        full.set_title("恢复我");
        full.set_subtitle("副");
        // The picture tag carries a local path, a global id and a url. The audio path points at no
        // file, yet the audio is still counted after the restore.
        full.set_content("文<img local=\"" + pic.getPath() + "\" img_gid=\"5\" url=\"http://x/p.jpg\"/>"
                + "<audio local=\"/nowhere/a.amr\"/>");
        full.set_tag_1("t1");
        full.set_tag_2("t2");
        full.set_tag_3("t3");
        full.set_create_time(1600000001L);
        full.set_update_time(1600000006L);
        full.set_latitude(31.2304123456);
        full.set_longitude(121.4737123456);
        full.set_city("上海");
        full.set_location_text("外滩");
        full.set_weather("晴");
        full.set_step_number(1234);
        full.set_paper("paper2");
        full.set_energy("positive");
        trash.add(full);
        ShowTrashActivity a = start();
        AppHost.row(list(a), 0).findViewById(R.id.untrash).performClick();
        AppHost.run(200);
        assertEquals("已经恢复并置顶", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertEquals(0, trash.getAllTrashCount());

        // A restored diary comes back pinned, so it is the only one in the "top" query. Comparing
        // two lists shows every field in one failure message. After boxing, each literal's type
        // (long, double, int) must match its getter's return type for equals to hold.
        List<Diary> top = dao.queryDBDiary("top", 0);
        assertEquals(1, top.size());
        Diary d = top.get(0);
        assertEquals(List.of("恢复我", "副", full.get_content(), "t1", "t2", "t3", 1600000001L, 1600000006L,
                        31.2304123456, 121.4737123456, "上海", "外滩", "晴", 1234, "paper2", "positive"),
                List.of(d.get_title(), d.get_subtitle(), d.get_content(), d.get_tag_1(), d.get_tag_2(), d.get_tag_3(),
                        d.get_create_time(), d.get_update_time(), d.get_latitude(), d.get_longitude(), d.get_city(),
                        d.get_location_text(), d.get_weather(), d.get_step_number(), d.get_paper(), d.get_energy()));
        // The restore registers one picture and one audio for the new local id. The picture's row
        // has the file's size, type "jpg", the url from the tag, and is not synced.
        MediaDao media = new MediaDao(a);
        assertEquals(1, media.getDiaryPicsCountByLocalID(d.get_local_id()));
        assertEquals(1, media.getDiaryAudiosCountByLocalID(d.get_local_id()));
        Media m = media.getMediaByPath(d.get_local_id(), pic.getPath());
        assertEquals(123, m.get_sizebyte());
        assertEquals("jpg", m.get_type());
        assertEquals("http://x/p.jpg", m.get_url());
        assertFalse(m.get_synced());
    }

    /** A diary with no title and a null tag goes to the trash like any other. */
    @Test
    public void diaryWithoutTitleIsTrashed() throws Exception {
        // Only content and a creation time are set, and tag_2 is null; add still stores one row
        // that reads back with the same content.
        Diary d = new Diary();
        d.set_content("只有正文");
        d.set_tag_2(null);
        d.set_create_time(1600000001L);
        trash.add(d);
        assertEquals(1, trash.getAllTrashCount());
        assertEquals("只有正文", trash.queryDBDiaryTrash(0).get(0).get_content());
    }

    @Test
    public void deleteForeverByButtonOrLongPress() throws Exception {
        // Listed newest first: "丙", "乙", "甲". Row 1 is "乙".
        trashed("甲", 1600000001L, "正文");
        trashed("乙", 1600000002L, "正文");
        trashed("丙", 1600000003L, "正文");
        ShowTrashActivity a = start();
        AppHost.row(list(a), 1).findViewById(R.id.delete).performClick();
        // The negative button cancels the delete, so all three stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, trash.getAllTrashCount());
        // Confirming removes "乙", leaving "甲" as row 1. A long press then deletes "丙" at row 0.
        AppHost.row(list(a), 1).findViewById(R.id.delete).performClick();
        AppHost.confirm();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("甲", title(a, 1));
        AppHost.row(list(a), 0).findViewById(R.id.main).performLongClick();
        AppHost.confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("甲", title(a, 0));
        assertEquals(1, trash.getAllTrashCount());
        // Deleting forever never puts anything back into the diary table.
        assertTrue(dao.queryDBDiary("nottop", 0).isEmpty());
    }

    /** On a full storage the diary is not restored and stays in the trash. */
    @Test
    public void restoreThatCannotBeStoredKeepsTheTrashedDiary() throws Exception {
        // The content is the sentence repeated 1000 times, so storing it needs more database space
        // than the capped file allows.
        trashed("满了", 1600000001L, "很长的一天。".repeat(1000));
        ShowTrashActivity a = start();
        // The screen's own connection may not grow the database file: a full storage.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "diaryDao"), "helper");
        // The cap cannot shrink the file below its current size, so the restore's insert fails for
        // lack of room.
        helper.getWritableDatabase().setMaximumSize(1);
        AppHost.row(list(a), 0).findViewById(R.id.untrash).performClick();
        AppHost.run(200);
        // The failed restore shows "恢复失败", keeps the diary in the trash and on screen, and writes
        // no pinned diary.
        assertEquals("恢复失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, trash.getAllTrashCount());
        assertEquals("满了", title(a, 0));
        assertTrue(dao.queryDBDiary("top", 0).isEmpty());
    }

    /** A tap on a row's button while that row is being removed does nothing. */
    @Test
    public void tapOnARowBeingRemovedDoesNothing() throws Exception {
        // "乙" is newer, so it is row 0 and is the one deleted.
        trashed("甲", 1600000001L, "正文");
        trashed("乙", 1600000002L, "正文");
        ShowTrashActivity a = start();
        View row = AppHost.row(list(a), 0);
        row.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper runs one task at a time only until the delete has reached the table, so
        // the row view is still attached and being removed.
        while (trash.getAllTrashCount() == 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Untrash on that same row view must neither restore "乙" nor touch "甲": the trash keeps
        // one diary and nothing is pinned.
        row.findViewById(R.id.untrash).performClick();
        AppHost.run(200);
        assertEquals(1, trash.getAllTrashCount());
        assertEquals("甲", title(a, 0));
        assertTrue(dao.queryDBDiary("top", 0).isEmpty());
    }
}
