/*
 * Drives SyncActivity against the test server started once per class through AppHost: each test
 * registers a fresh user, seeds cloud diaries and an uploaded picture with direct posts, then
 * builds the activity and taps the sync button. Results are read back through DiaryDao and
 * MediaDao on the app's own database, which starts empty in each test, so local counts begin at
 * zero. Because the sync work finishes later than the click, every check is wrapped in
 * AppHost.waitFor, whose boolean is asserted. The tests cover counts, login on tap, replacing an
 * older local copy, and refusing an overlapping second sync.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.widget.TextView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;


/** SyncActivity shows the counts, logs in if needed and brings the cloud diaries and pictures down. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    /**
     * Picture path written into the cloud diary content before any download; after sync, the
     * content must point at the path the picture was saved to instead.
     */
    private static final String OLD_PATH = "/storage/emulated/0/Android/data/com.dorvimex.riji/files/Pictures/p.jpg";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final DiaryDao diaries = new DiaryDao(app);
    private final MediaDao medias = new MediaDao(app);

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Creates one diary for the user on the server with riji_global_id "0" and every optional
     * field empty or zero, using ts for create, update and allupdate times, and returns the global
     * id the server assigns.
     */
    private static int cloudDiary(String name, String title, String content, long ts) throws Exception {
        return AppHost.post("/sync/updiary/", null, "username", name, "riji_global_id", "0", "title", title,
                "subtitle", "", "content", content, "tag_1", "", "tag_2", "", "tag_3", "", "create_time", "" + ts,
                "update_time", "" + ts, "top", "0", "favorite", "0", "latitude", "0.0", "longitude", "0.0",
                "city", "", "location_text", "", "weather", "", "step_number", "0", "paper", "", "energy", "",
                "allupdate_ts", "" + ts, "content_version", "version_1").getInt("riji_global_id");
    }

    @Test
    public void loginAndSyncBringBackDiariesAndPicture() throws Exception {
        String name = AppHost.register();
        app.setLogined(false);
        int withPicture = cloudDiary(name, "with picture", "a<img local=\"" + OLD_PATH + "\"/>", 1000);
        cloudDiary(name, "text only", "b", 1001);
        // Uploads 2500 zero bytes as a jpg attached to the diary; media_global_id "-1" asks for a
        // new id, and the reply carries that id and the picture's url.
        JSONObject up = AppHost.post("/sync/upmedia/", new byte[2500], "username", name, "riji_global_id", "" + withPicture,
                "media_global_id", "-1", "type", "jpg", "sizebyte", "2500", "localpath", OLD_PATH);
        int gid = up.getInt("media_global_id");
        // Rewrites the content with img_gid and url so the picture can be fetched; allupdate_ts
        // 1002 is later than the diary's 1000.
        AppHost.post("/sync/updiarycontent/", null, "username", name, "riji_global_id", "" + withPicture, "allupdate_ts", "1002",
                "content", "a<img local=\"" + OLD_PATH + "\" img_gid=\"" + gid + "\" url=\"" + up.getString("url") + "\"/>");

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        TextView cloud = sync.findViewById(R.id.cloud);
        // The cloud line reports 2 diaries, 1 with a picture and 0 audio, counted from what was
        // posted above.
        assertTrue(AppHost.waitFor(() -> cloud.getText().toString().equals("云日记：2，含图片：1，声音：0")));
        assertEquals("本地日记0条，含图片0，声音0", ((TextView) sync.findViewById(R.id.local)).getText().toString());

        sync.findViewById(R.id.syncstart).performClick();
        // The tap logs in first, because the logged-in flag was cleared before the activity was
        // built.
        assertTrue(AppHost.waitFor(app::getLogined));
        assertTrue(AppHost.waitFor(() -> {
            Media m = medias.getMediaByMediaGlobalID(gid);
            // All four must hold together: both diaries stored, the media row found by its global
            // id, the file on disk matching the 2500 uploaded bytes, and the diary content
            // rewritten to the new local path.
            return diaries.getAllDiaryCount() == 2 && m != null && new File(m.get_localpath_app()).length() == 2500
                    && diaries.getDiaryByGlobalID(withPicture).get_content().contains("local=\"" + m.get_localpath_app() + "\"");
        }));
        assertEquals(1, medias.getAllPicsCount());
    }

    @Test
    public void newerCloudCopyReplacesTheLocalOneAndEveryTapIsAnswered() throws Exception {
        String name = AppHost.register();
        // The cloud copy has allupdate_ts 2000, while the local copy below has 1000, so the cloud
        // copy counts as newer.
        int gid = cloudDiary(name, "second version", "v2", 2000);
        Diary old = new Diary();
        old.set_riji_global_id(gid);
        old.set_title("first version");
        old.set_subtitle("");
        old.set_content("v1");
        old.set_allupdate_ts(1000);
        old.set_sync_needed(true);
        // The same global id and local id are kept, so a correct sync replaces this row rather
        // than adding a second one.
        old.set_local_id(diaries.insertDiary(old));
        diaries.insertUpdateDiary_ext(old);

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.syncstart).performClick();
        assertTrue(AppHost.waitFor(() -> "second version".equals(diaries.getDiaryByGlobalID(gid).get_title())));
        // After extra time the count is checked again, so a late second download would show up as
        // another row.
        AppHost.run(1000);
        assertEquals(1, diaries.getAllDiaryCount());
        assertEquals(old.get_local_id(), diaries.getDiaryByGlobalID(gid).get_local_id());

        // Nothing newer now: each tap answers that all is local.
        int shown = ShadowToast.shownToastCount();
        for (int i = 1; i <= 6; i++) {
            sync.findViewById(R.id.syncstart).performClick();
            // The expected count is fixed per pass because the lambda can only capture an
            // effectively final value; each tap must add exactly one toast.
            int expected = shown + i;
            assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() == expected));
        }
        assertEquals("本地都已经存在，无需从云端下载。", ShadowToast.getTextOfLatestToast());
    }

    /** A device refuses network use on the main thread; the login on tap must be sent from another thread. */
    @Test
    public void loginOnTapIsSentOffTheMainThread() throws Exception {
        String name = AppHost.register();
        app.setLogined(false);
        cloudDiary(name, "cloud", "c", 1000);
        // Any request made on the main looper fails the way a device would fail it, so the sync
        // can only succeed if the login is sent from another thread.
        app.gokHttpClient = app.gokHttpClient.newBuilder().addInterceptor(chain -> {
            if (Looper.getMainLooper().isCurrentThread()) {
                throw new NetworkOnMainThreadException();
            }
            return chain.proceed(chain.request());
        }).build();

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.syncstart).performClick();
        assertTrue(AppHost.waitFor(() -> diaries.getAllDiaryCount() == 1));
        assertTrue(app.getLogined());
        // No alert dialog may appear, so the tap did not surface an error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A second tap while the sync's requests run starts nothing; once all are answered, a tap syncs again. */
    @Test
    public void tapWhileSyncRunsStartsNoSecondSync() throws Exception {
        String name = AppHost.register();
        int withPicture = cloudDiary(name, "with picture", "a<img local=\"" + OLD_PATH + "\"/>", 1000);
        cloudDiary(name, "text only", "b", 1001);
        int gid = AppHost.post("/sync/upmedia/", new byte[2500], "username", name, "riji_global_id", "" + withPicture,
                "media_global_id", "-1", "type", "jpg", "sizebyte", "2500", "localpath", OLD_PATH).getInt("media_global_id");

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        TextView cloud = sync.findViewById(R.id.cloud);
        assertTrue(AppHost.waitFor(() -> cloud.getText().toString().startsWith("云日记：2")));
        sync.findViewById(R.id.syncstart).performClick();
        // The second tap comes before any reply, while the first sync's requests are still
        // pending.
        sync.findViewById(R.id.syncstart).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog shows the downloading message from the first tap.
        assertEquals("正在下载中...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertTrue(AppHost.waitFor(() -> {
            Media m = medias.getMediaByMediaGlobalID(gid);
            return diaries.getAllDiaryCount() == 2 && m != null && new File(m.get_localpath_app()).length() == 2500;
        }));
        AppHost.run(1000);
        // Still 2 diaries and 1 picture after extra time, so the second tap downloaded nothing
        // again.
        assertEquals(2, diaries.getAllDiaryCount());
        assertEquals(1, medias.getAllPicsCount());

        int shown = ShadowToast.shownToastCount();
        sync.findViewById(R.id.syncstart).performClick();
        // Once everything is local, a further tap gives exactly one toast saying nothing needs
        // downloading.
        assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() == shown + 1));
        assertEquals("本地都已经存在，无需从云端下载。", ShadowToast.getTextOfLatestToast());
    }
}
