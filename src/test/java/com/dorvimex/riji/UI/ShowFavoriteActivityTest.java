/*
 * Robolectric tests for the Favorites screen. Diaries are seeded through DiaryDao with a favorite
 * flag and a global id, then ShowFavoriteActivity is started and AppHost.run lets its first load
 * finish. The tests drive paging, pull-to-refresh, unfavorite, pin and delete through the row
 * buttons and a long press. Each result is checked both in the RecyclerView and in the database.
 * One test switches off every network type to show that a diary with a nonzero global id cannot be
 * deleted offline, while local ones can.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Favorites screen (ShowFavoriteActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShowFavoriteActivityTest {

    private final DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());

    /**
     * A nonzero globalId marks the diary as a cloud one for the delete test. Other tests pass 0.
     */
    private Diary add(String title, long createTime, boolean favorite, int globalId) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content("正文" + title);
        d.set_create_time(createTime);
        d.set_update_time(createTime);
        d.set_favorite(favorite);
        d.set_riji_global_id(globalId);
        d.set_local_id(dao.insertDiary(d));
        // Runs after set_local_id, so the diary handed to insertUpdateDiary_ext already carries
        // its new local id.
        dao.insertUpdateDiary_ext(d);
        return d;
    }

    private static ShowFavoriteActivity start() throws Exception {
        ShowFavoriteActivity a = Robolectric.buildActivity(ShowFavoriteActivity.class).setup().get();
        AppHost.run(300);
        return a;
    }

    private static RecyclerView list(ShowFavoriteActivity a) {
        return a.findViewById(R.id.rv_list_main);
    }

    private static String title(ShowFavoriteActivity a, int position) throws Exception {
        return ((TextView) AppHost.row(list(a), position).findViewById(R.id.tv_list_title)).getText().toString();
    }

    @Test
    public void listsFavoritesRefreshesAndLoadsMore() throws Exception {
        // Eleven favorites with rising create times, plus a newer non-favorite that must never
        // appear on this screen.
        for (int i = 1; i <= 11; i++) {
            add("收藏" + i, 1600000000L + i, true, 0);
        }
        add("普通", 1700000000L, false, 0);
        ShowFavoriteActivity a = start();
        assertEquals("收藏", ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar_note)).getTitle());
        assertEquals(View.GONE, a.findViewById(R.id.hint).getVisibility());
        RecyclerView rv = list(a);
        // The first page holds 9 rows, newest first, so "收藏11" leads and "收藏3" is last.
        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals("收藏11", title(a, 0));

        // Reaching row 8, the last of the first page, and then reporting an idle scroll state
        // loads the rest: 9 + 2 = 11 rows, with "收藏1" last.
        AppHost.row(list(a), 8);
        rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        AppHost.run(200);
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals("收藏1", title(a, 10));

        // The new favorite's time 1650000000 is later than every 1600000000 + i, so it must head
        // the list after the refresh.
        add("收藏新", 1650000000L, true, 0);
        SwipeRefreshLayout srl = a.findViewById(R.id.swipeRefreshLayout_main);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        AppHost.run(200);
        // A refresh starts paging over again: 9 rows with the newest on top, and the spinner is
        // stopped.
        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals("收藏新", title(a, 0));
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void unfavoriteRemovesTheRow() throws Exception {
        // "甲" is older, so it is row 1. Unfavoriting it removes the row and clears the flag in the
        // table.
        Diary d = add("甲", 1600000001L, true, 0);
        add("乙", 1600000002L, true, 0);
        ShowFavoriteActivity a = start();
        AppHost.row(list(a), 1).findViewById(R.id.favorite).performClick();
        AppHost.run(200);
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("乙", title(a, 0));
        assertFalse(dao.getDiaryByLocalID(d.get_local_id()).get_favorite());
    }

    /** The row's pin button pins (and unpins) the diary. */
    @Test
    public void pinButtonPinsAndMovesTheRowFirst() throws Exception {
        // Pinning the older diary moves it to row 0 and switches its button label from "置顶" to
        // "取消置顶". Unpinning reverses both.
        Diary d = add("旧", 1600000001L, true, 0);
        add("新", 1600000002L, true, 0);
        ShowFavoriteActivity a = start();
        Button pin = AppHost.row(list(a), 1).findViewById(R.id.topuntop);
        assertEquals("置顶", pin.getText().toString());
        pin.performClick();
        AppHost.run(200);
        assertTrue(dao.getDiaryByLocalID(d.get_local_id()).get_top());
        assertEquals("旧", title(a, 0));
        assertEquals("取消置顶", ((Button) AppHost.row(list(a), 0).findViewById(R.id.topuntop)).getText().toString());
        AppHost.row(list(a), 0).findViewById(R.id.topuntop).performClick();
        AppHost.run(200);
        assertFalse(dao.getDiaryByLocalID(d.get_local_id()).get_top());
        assertEquals("新", title(a, 0));
    }

    @Test
    public void deleteMovesToTrashButNeedsNetworkForACloudDiary() throws Exception {
        add("本地", 1600000001L, true, 0);
        add("长按", 1600000002L, true, 0);
        // Global id 77 makes this a cloud diary. Being the newest, it is row 0.
        Diary cloud = add("云端", 1600000003L, true, 77);
        ShowFavoriteActivity a = start();
        DiaryTrashDao trash = new DiaryTrashDao(a);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi report DISCONNECTED, so no network is available.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // Deleting the cloud diary is refused after the confirmation with a message, and the list
        // and table keep all three.
        AppHost.row(list(a), 0).findViewById(R.id.delete).performClick();
        AppHost.confirm();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要打开网络连接才能删除云端", shadowOf(refused).getMessage().toString());
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("云端", dao.getDiaryByLocalID(cloud.get_local_id()).get_title());

        // Row 2 is the local "本地" and goes by the delete button; row 1, "长按", goes by a long
        // press. Only the cloud diary stays a favorite, and both deleted diaries land in the
        // trash.
        AppHost.row(list(a), 2).findViewById(R.id.delete).performClick();
        AppHost.confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        AppHost.row(list(a), 1).findViewById(R.id.main).performLongClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("确定删除日记？日记标题: 长按"));
        AppHost.confirm();
        assertEquals(1, list(a).getAdapter().getItemCount());
        List<Diary> left = dao.queryDBDiary("favorite", 0);
        assertEquals(1, left.size());
        assertEquals(2, trash.getAllTrashCount());
    }

    /** A finger held on a row asks to delete it and opens nothing. */
    @Test
    public void holdingARowAsksToDeleteItAndOpensNothing() throws Exception {
        // Same held-finger rule as on the search screen: the delete prompt appears and no activity
        // starts.
        add("收藏", 1600000001L, true, 0);
        ShowFavoriteActivity a = start();
        AppHost.hold(AppHost.row(list(a), 0).findViewById(R.id.main));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("确定删除日记？日记标题: 收藏"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
