/*
 * Exercises HomeFragment inside MainActivity, found by its tag "home", with diaries seeded through
 * AppHost.diary and DiaryDao and, for server cases, a local server started once for the class.
 * Tests read a row's diary from the Diary kept as its itemView tag and press row buttons with tap,
 * which then lets pending work run for 200 ms. Results are checked in the adapter, the intents the
 * activity starts, DiaryDao, DiaryTrashDao and the server's replies. The cases cover paging order,
 * pinning and favorites, deleting with and without trash, picker results and the daily and total
 * limits.
 */
package com.dorvimex.riji.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.EditDiaryActivity;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Home's diary list and its row actions, with MainActivity hosting the fragment. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        // One server serves every test in the class; the sync test makes a fresh user name with
        // System.nanoTime so its account never clashes with one created before.
        AppHost.startServer();
    }


    private static HomeFragment home(MainActivity a) {
        return (HomeFragment) a.getSupportFragmentManager().findFragmentByTag("home");
    }

    private static RecyclerView list(MainActivity a) {
        return home(a).getView().findViewById(R.id.rv_list_main);
    }

    private static String title(RecyclerView rv, int i) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // positions on screen can be read this way.
        return ((Diary) rv.findViewHolderForAdapterPosition(i).itemView.getTag()).get_title();
    }

    private static void tap(RecyclerView rv, int i, int id) throws Exception {
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id).performClick();
        AppHost.run(200);
    }

    @Test
    public void listShowsPinnedFirstThenPagesOfNineAndLoadsMore() throws Exception {
        // A fixed epoch second: d1 to d12 are created 1000 s apart after it, so d1 is the oldest
        // and d12 the newest, and the pinned diary is older than all of them.
        long t = 1600000000L;
        Diary pinned = AppHost.diary("pinned", t);
        pinned.set_top(true);
        new DiaryDao(RuntimeEnvironment.getApplication()).updateDiaryTop(pinned);
        for (int i = 1; i <= 12; i++) {
            AppHost.diary("d" + i, t + i * 1000);
        }
        MainActivity a = AppHost.main();
        RecyclerView rv = list(a);
        // The first load shows the pinned diary and then a page of nine unpinned ones, newest
        // first: pinned, d12 down to d4, which is 10 rows with d4 at position 9.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("pinned", title(rv, 0));
        assertEquals("d12", title(rv, 1));
        assertEquals("d4", title(rv, 9));

        // Load more appends the next page, d3 down to d1, which makes 13 rows.
        home(a).loadMore();
        AppHost.run(300);
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("d3", title(rv, 10));
        assertEquals("d1", title(rv, 12));
    }

    /** Unpinning a diary older than the loaded pages leaves it to load more, which still brings every diary. */
    @Test
    public void unpinningAnOldDiaryKeepsLoadMoreComplete() throws Exception {
        long t = 1600000000L;
        Diary old = AppHost.diary("old", t);
        old.set_top(true);
        new DiaryDao(RuntimeEnvironment.getApplication()).updateDiaryTop(old);
        for (int i = 1; i <= 12; i++) {
            AppHost.diary("d" + i, t + i * 1000);
        }
        MainActivity a = AppHost.main();
        RecyclerView rv = list(a);
        // Unpinning the oldest diary makes it belong after d1, past the nine loaded rows, so only
        // load more can bring it; 13 rows in all with old last shows that no diary is skipped or
        // shown twice.
        tap(rv, 0, R.id.topuntop);
        home(a).loadMore();
        AppHost.run(300);
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("d1", title(rv, 11));
        assertEquals("old", title(rv, 12));
    }

    @Test
    public void rowOpensPinsAndFavorites() throws Exception {
        AppHost.diary("older", 1600000000L);
        Diary newer = AppHost.diary("newer", 1600001000L);
        MainActivity a = AppHost.main();
        RecyclerView rv = list(a);

        // Row 0 is the newer diary; the open intent passes it as the serializable "diary" inside
        // the bundle "data".
        tap(rv, 0, R.id.main);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowDiaryActivity.class.getName(), open.getComponent().getClassName());
        Diary shown = (Diary) open.getBundleExtra("data").getSerializable("diary");
        assertEquals(newer.get_local_id(), shown.get_local_id());

        // Pinning row 1 moves the older diary to the top, so the newer one is now row 1 and is the
        // one marked as a favorite.
        tap(rv, 1, R.id.topuntop);
        assertEquals("older", title(rv, 0));
        tap(rv, 1, R.id.favorite);
        DiaryDao dao = new DiaryDao(a);
        assertTrue(dao.getDiaryByLocalID(newer.get_local_id()).get_favorite());
        // Only one diary is pinned afterwards, and it is the older one.
        assertEquals(1, dao.queryDBDiary("top", 0).size());
        assertEquals("older", dao.queryDBDiary("top", 0).get(0).get_title());
    }

    /** A press held past the long-press time asks to delete, and lifting the finger opens nothing. */
    @Test
    public void longPressDeletesWithoutTrash() throws Exception {
        Diary d = AppHost.diary("gone", 1600000000L);
        MainActivity a = AppHost.main();
        RecyclerView rv = list(a);
        // Lifting after the long press must not also count as a click that opens the diary.
        AppHost.hold(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Accepting the dialog deletes the row from the list and the database without a trash
        // entry, unlike the delete button in the next test.
        AppHost.confirm();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertNull(new DiaryDao(a).getDiaryByLocalID(d.get_local_id()));
        assertEquals(0, new DiaryTrashDao(a).getAllTrashCount());
    }

    @Test
    public void trashOfSyncedDiaryRemovesItOnServer() throws Exception {
        MainActivity a = AppHost.main();
        MyApplication app = (MyApplication) a.getApplication();
        String user = "u" + System.nanoTime();
        // The test registers a user and uploads a diary to the server to get its global id.
        AppHost.post("/user/createuser/", null, "username", user, "password", "pw123456");
        int gid = AppHost.post("/sync/updiary/", null, "username", user, "title", "cloud", "content", "c",
                "create_time", "1600000000").getInt("riji_global_id");
        // The app's user name is set so that the fragment's delete works as this user on the
        // server.
        app.gUserInfo.setUsername(user);
        Diary d = new Diary();
        d.set_riji_global_id(gid);
        d.set_title("cloud");
        d.set_subtitle("");
        d.set_content("c");
        d.set_create_time(1600000000L);
        // The local copy carries the server's global id, which links the two records.
        int localId = new DiaryDao(a).insertDiary(d);
        // The diary was inserted after MainActivity started, so the list is reloaded to show it.
        home(a).startupGetDiaryList();
        AppHost.run(200);
        RecyclerView rv = list(a);

        tap(rv, 0, R.id.delete);
        AppHost.confirm();
        // The server delete runs in the background, so the test polls getdiary until it reports
        // NODIARY for the global id; the local row is then gone and one trash entry remains.
        assertTrue(AppHost.waitFor(() -> "NODIARY".equals(AppHost.post("/sync/getdiary/", null, "username", user,
                "riji_global_id", Integer.toString(gid)).getString("retcode"))));
        assertEquals(0, rv.getAdapter().getItemCount());
        assertNull(new DiaryDao(a).getDiaryByLocalID(localId));
        assertEquals(1, new DiaryTrashDao(a).getAllTrashCount());
    }

    /** Picked items reach the editor: a picture by its compressed copy, a video (which has none) by its own path. */
    @Test
    public void pickedVideoReachesTheEditor() throws Exception {
        MainActivity a = AppHost.main();
        // Take photo opens PictureSelectorActivity; the test then hands a result straight to the
        // picker's static listener as the picker itself would.
        home(a).getView().findViewById(R.id.takephoto).performClick();
        AppHost.run(100);
        assertEquals(PictureSelectorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        LocalMedia picture = new LocalMedia();
        picture.setRealPath("/sdcard/DCIM/a.jpg");
        picture.setCompressed(true);
        picture.setCompressPath("/sdcard/cache/a.jpg");
        LocalMedia video = new LocalMedia();
        video.setPath("content://media/external/video/media/7");
        video.setRealPath("/sdcard/DCIM/v.mp4");
        PictureSelectionConfig.listener.onResult(Arrays.asList(picture, video));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        // The compressed picture reaches the editor by its compress path and the uncompressed
        // video by its real path, not its content URI.
        assertEquals(Arrays.asList("/sdcard/cache/a.jpg", "/sdcard/DCIM/v.mp4"), edit.getStringArrayListExtra("photo"));
    }

    @Test
    public void newDiaryRefusedPastDailyLimit() throws Exception {
        MainActivity a = AppHost.main();
        View button = home(a).getView().findViewById(R.id.newdiary);
        button.performClick();
        AppHost.run(100);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        // A new diary opens the editor with flag 0.
        assertEquals(0, edit.getIntExtra("flag", -1));

        MyApplication app = (MyApplication) a.getApplication();
        // Fills today's count up to the daily limit with diaries created now; the next click
        // starts nothing and shows a dialog instead.
        for (int i = 0; i < app.get_rijiDailyLimit(); i++) {
            AppHost.diary("today" + i, System.currentTimeMillis() / 1000);
        }
        button.performClick();
        AppHost.run(100);
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reset so the check below can only see a dialog from the next click.
        ShadowDialog.reset();

        // the total limit blocks as well, whatever today's count
        new DiaryDao(a).deleteDiary(new DiaryDao(a).queryDBDiary("nottop", 0).get(0).get_local_id());
        // One of today's diaries was deleted above, so today is under the limit again and only the
        // total count, now set equal to its limit, can refuse the click.
        app.gUserInfo.setRijiTotalCurrent(app.gUserInfo.getRijiTotalLimit());
        button.performClick();
        AppHost.run(100);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

}
