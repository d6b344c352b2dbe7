package com.dorvimex.riji.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/** J3: Home's diary list and its row actions, with MainActivity hosting the fragment. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private static Diary diary(String title, long createTime, boolean top) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content("text of " + title);
        d.set_create_time(createTime);
        d.set_update_time(createTime);
        d.set_top(top);
        DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        return d;
    }

    private static MainActivity start() throws Exception {
        AppHost.bindSyncService();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(300);
        return a;
    }

    private static HomeFragment home(MainActivity a) {
        return (HomeFragment) a.getSupportFragmentManager().findFragmentByTag("home");
    }

    private static RecyclerView list(MainActivity a) {
        return home(a).getView().findViewById(R.id.rv_list_main);
    }

    private static String title(RecyclerView rv, int i) {
        return ((Diary) rv.findViewHolderForAdapterPosition(i).itemView.getTag()).get_title();
    }

    private static void tap(RecyclerView rv, int i, int id) throws Exception {
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id).performClick();
        AppHost.run(200);
    }

    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
    }

    @Test
    public void listShowsPinnedFirstThenPagesOfNineAndLoadsMore() throws Exception {
        long t = 1600000000L;
        diary("pinned", t, true);
        for (int i = 1; i <= 12; i++) {
            diary("d" + i, t + i * 1000, false);
        }
        MainActivity a = start();
        RecyclerView rv = list(a);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("pinned", title(rv, 0));
        assertEquals("d12", title(rv, 1));
        assertEquals("d4", title(rv, 9));

        home(a).loadMore();
        AppHost.run(300);
        assertEquals(13, rv.getAdapter().getItemCount());
        assertEquals("d3", title(rv, 10));
        assertEquals("d1", title(rv, 12));
    }

    @Test
    public void rowOpensPinsAndFavorites() throws Exception {
        diary("older", 1600000000L, false);
        Diary newer = diary("newer", 1600001000L, false);
        MainActivity a = start();
        RecyclerView rv = list(a);

        tap(rv, 0, R.id.main);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowDiaryActivity.class.getName(), open.getComponent().getClassName());
        Diary shown = (Diary) open.getBundleExtra("data").getSerializable("diary");
        assertEquals(newer.get_local_id(), shown.get_local_id());

        tap(rv, 1, R.id.topuntop);
        assertEquals("older", title(rv, 0));
        tap(rv, 1, R.id.favorite);
        DiaryDao dao = new DiaryDao(a);
        assertTrue(dao.getDiaryByLocalID(newer.get_local_id()).get_favorite());
        assertEquals(1, dao.queryDBDiary("top", 0).size());
        assertEquals("older", dao.queryDBDiary("top", 0).get(0).get_title());
    }

    @Test
    public void longPressDeletesWithoutTrash() throws Exception {
        Diary d = diary("gone", 1600000000L, false);
        MainActivity a = start();
        RecyclerView rv = list(a);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performLongClick();
        confirm();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertNull(new DiaryDao(a).getDiaryByLocalID(d.get_local_id()));
        assertEquals(0, new DiaryTrashDao(a).getAllTrashCount());
    }

    @Test
    public void trashOfSyncedDiaryRemovesItOnServer() throws Exception {
        MainActivity a = start();
        MyApplication app = (MyApplication) a.getApplication();
        String user = "u" + System.nanoTime();
        post(app, app.gWeb_createuser, "username", user, "password", "pw123456");
        int gid = post(app, app.gWeb_updiary, "username", user, "title", "cloud", "content", "c",
                "create_time", "1600000000").getInt("riji_global_id");
        app.gUserInfo.setUsername(user);
        Diary d = new Diary();
        d.set_riji_global_id(gid);
        d.set_title("cloud");
        d.set_subtitle("");
        d.set_content("c");
        d.set_create_time(1600000000L);
        int localId = new DiaryDao(a).insertDiary(d);
        home(a).startupGetDiaryList();
        AppHost.run(200);
        RecyclerView rv = list(a);

        tap(rv, 0, R.id.delete);
        confirm();
        AppHost.run(1000);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertNull(new DiaryDao(a).getDiaryByLocalID(localId));
        assertEquals(1, new DiaryTrashDao(a).getAllTrashCount());
        assertEquals("NODIARY", post(app, app.gWeb_getdiary, "username", user,
                "riji_global_id", Integer.toString(gid)).getString("retcode"));
    }

    @Test
    public void newDiaryRefusedPastDailyLimit() throws Exception {
        MainActivity a = start();
        View button = home(a).getView().findViewById(R.id.newdiary);
        button.performClick();
        AppHost.run(100);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("flag", -1));

        MyApplication app = (MyApplication) a.getApplication();
        for (int i = 0; i < app.get_rijiDailyLimit(); i++) {
            diary("today" + i, System.currentTimeMillis() / 1000, false);
        }
        button.performClick();
        AppHost.run(100);
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowDialog.reset();

        // the total limit blocks as well, whatever today's count
        new DiaryDao(a).deleteDiary(new DiaryDao(a).queryDBDiary("nottop", 0).get(0).get_local_id());
        app.gUserInfo.setRijiTotalCurrent(app.gUserInfo.getRijiTotalLimit());
        button.performClick();
        AppHost.run(100);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    private static JSONObject post(MyApplication app, String url, String... kv) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < kv.length; i += 2) {
            b.addFormDataPart(kv[i], kv[i + 1]);
        }
        if (app.gokHttpClient == null) {
            app.setokhttpclient();
        }
        try (Response r = app.gokHttpClient.newCall(new Request.Builder().url(url).post(b.build()).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }
}
