/*
 * Drives SyncService under Robolectric against a test server that AppHost starts once for the
 * class. Diaries and their picture rows are written straight through DiaryDao and MediaDao, and
 * the tests check that they end up uploaded and marked synced. Each test builds a service that
 * only syncs when the test posts message 1 to uploadHandler, either directly or through tickUntil.
 * Results are read from the local DAOs (synced, intact) and from the server through AppHost.post.
 * The service and the helpers share the app's database, its picture folder and its gokHttpClient.
 */
package com.dorvimex.riji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dorvimex.riji.UI.User.StartLoginActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;


/** SyncService uploads new and changed diaries and their pictures, checks integrity, re-fetches files. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * The application object under Robolectric; the DAOs below and SyncService work on its
     * database, so rows written here are the ones the service reads.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final DiaryDao diaries = new DiaryDao(app);
    private final MediaDao medias = new MediaDao(app);

    /**
     * Runs once before any test in the class, so all tests talk to the same server and tell their
     * data apart by the user each one registers.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Fills the file with 3000 random bytes, giving each picture a known non-zero length that
     * intact later compares with the stored sizebyte; reusing a name overwrites the file.
     */
    private File picture(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        byte[] bytes = new byte[3000];
        new Random().nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Stores a diary and its picture rows as EditDiaryActivity.saveDiary does. */
    private Diary write(String title, File... pictures) {
        // Content is the title followed by one img tag per picture, with the file path in its
        // local attribute; after sync the tests expect an img_gid attribute right after it.
        StringBuilder content = new StringBuilder(title);
        for (File p : pictures) {
            content.append("<img local=\"").append(p.getPath()).append("\"/>");
        }
        // Times are epoch seconds, and sync_needed set to true is what puts the row up for upload.
        long now = System.currentTimeMillis() / 1000;
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content(content.toString());
        d.set_create_time(now);
        d.set_update_time(now);
        d.set_allupdate_ts(now);
        d.set_sync_needed(true);
        // insertDiary returns the new local id, which must be set before the ext row and the media
        // rows are written, since both are keyed by it.
        d.set_local_id(diaries.insertDiary(d));
        diaries.insertUpdateDiary_ext(d);
        for (File p : pictures) {
            Media m = new Media();
            m.set_riji_local_id(d.get_local_id());
            m.set_localpath_app(p.getPath());
            m.set_type("jpg");
            m.set_sizebyte(p.length());
            medias.insertMedia(m);
        }
        return d;
    }

    /** A bound service whose timer is stopped: the test sends the ticks. */
    private SyncService service() {
        // create() runs the service's onCreate; a null callback means nothing is reported, and
        // pictureReplyAfterItsDiaryIsDeletedIsHandled later sets one to count reports.
        SyncService s = Robolectric.buildService(SyncService.class).create().get();
        s.setBackgroundTimer();
        s.setCallBack(null);
        return s;
    }

    /** Sends the timer's tick about every 500 ms of looper time until done holds (AppHost.waitFor's deadline). */
    private static boolean tickUntil(SyncService s, AppHost.Check done) throws Exception {
        // A one-element array so the lambda can change the count; waitFor calls the check
        // repeatedly, and sending only on calls 0, 10, 20 and so on spaces the ticks about 500 ms
        // apart.
        int[] checks = {0};
        return AppHost.waitFor(() -> {
            if (done.holds()) {
                return true;
            }
            if (checks[0]++ % 10 == 0) {
                s.uploadHandler.sendEmptyMessage(1);
            }
            return false;
        });
    }

    /**
     * True only when each given diary's row is synced and no media row of any diary is still
     * unsynced, so a leftover picture from another diary also keeps it false.
     */
    private boolean synced(Diary... ds) {
        for (Diary d : ds) {
            if (!diaries.getDiaryByLocalID(d.get_local_id()).get_synced()) {
                return false;
            }
        }
        return medias.queryAllUnsynced().isEmpty();
    }

    /**
     * Server totals for the user; the tests read allDiarysCount and allPicsCount from the reply.
     */
    private static JSONObject count(String name) throws Exception {
        return AppHost.post("/sync/getalldiaryscount/", null, "username", name);
    }

    /**
     * The reply's diary field is a JSON array sent as a string, and its first item's fields are
     * again a string, so both are parsed before the diary's columns can be read.
     */
    private static JSONObject cloudDiary(String name, int gid) throws Exception {
        JSONObject item = new JSONArray(AppHost.post("/sync/getdiary/", null, "username", name, "riji_global_id", "" + gid)
                .getString("diary")).getJSONObject(0);
        return new JSONObject(item.getString("fields"));
    }

    @Test
    public void uploadsNewDiariesWithPictureThenAChangedOne() throws Exception {
        String name = AppHost.register();
        File pic = picture("a.jpg");
        Diary a = write("first", pic);
        Diary b = write("second");
        SyncService s = service();
        assertTrue(tickUntil(s, () -> synced(a, b)));

        JSONObject count = count(name);
        assertEquals(2, count.getInt("allDiarysCount"));
        assertEquals(1, count.getInt("allPicsCount"));
        Media m = medias.getRijiAllMedias(a.get_local_id()).get(0);
        Diary up = diaries.getDiaryByLocalID(a.get_local_id());
        // The picture's global id now sits in the local img tag, and the server's content equals
        // the local content, so the diary was uploaded after the tag got its gid.
        assertTrue(up.get_content().contains(" img_gid=\"" + m.get_media_global_id() + "\""));
        assertEquals(up.get_content(), cloudDiary(name, up.get_riji_global_id()).getString("content"));

        // updateDiary must mark the row for sync again; the cloud count staying at 2 shows the
        // existing cloud diary was updated by its global id and no new one was added.
        up.set_title("first, changed");
        diaries.updateDiary(up);
        assertTrue(tickUntil(s, () -> synced(a)));
        assertEquals("first, changed", cloudDiary(name, up.get_riji_global_id()).getString("title"));
        assertEquals(2, count(name).getInt("allDiarysCount"));
    }

    /** Each picture row's file exists with its size and the content points at it by gid. */
    private boolean intact(Diary d) {
        // Comparing the file length with sizebyte makes a missing or short file fail the check.
        String content = diaries.getDiaryByLocalID(d.get_local_id()).get_content();
        for (Media m : medias.getRijiAllMedias(d.get_local_id())) {
            if (new File(m.get_localpath_app()).length() != m.get_sizebyte()
                    || !content.contains("local=\"" + m.get_localpath_app() + "\" img_gid=\"" + m.get_media_global_id() + "\"")) {
                return false;
            }
        }
        return synced(d);
    }

    @Test
    public void missingFilesAreFetchedAgainAndUnreferencedPictureIsDropped() throws Exception {
        String name = AppHost.register();
        File keep = picture("keep.jpg");
        File drop = picture("drop.jpg");
        Diary d = write("two pictures", keep, drop);
        SyncService s = service();
        assertTrue(tickUntil(s, () -> synced(d)));
        assertTrue(AppHost.waitFor(() -> intact(d)));
        assertEquals(2, medias.getRijiAllMedias(d.get_local_id()).size());
        assertEquals(2, count(name).getInt("allPicsCount"));

        // Both local copies are removed so the service has to fetch them from the server again.
        assertTrue(keep.delete() && drop.delete());
        // The fetched files may land at new paths: keep must stay absent while every media row
        // points at an existing file and intact holds.
        assertTrue(tickUntil(s, () -> intact(d) && !keep.exists()
                && medias.getRijiAllMedias(d.get_local_id()).stream().allMatch(m -> new File(m.get_localpath_app()).exists())));
        assertEquals(2, medias.getRijiAllMedias(d.get_local_id()).size());

        // The diary is edited to drop the second picture; the next bound service checks it.
        Media second = medias.getRijiAllMedias(d.get_local_id()).get(1);
        Diary now = diaries.getDiaryByLocalID(d.get_local_id());
        // Removes the whole img tag that carries that gid, allowing other attributes on either
        // side of it.
        now.set_content(now.get_content().replaceAll("<img[^>]* img_gid=\"" + second.get_media_global_id() + "\"[^>]*>", ""));
        diaries.updateDiary(now);
        assertTrue(tickUntil(s, () -> synced(d)));
        // The local row count falling to 1 and the server's picture count following show that both
        // sides dropped the unreferenced picture.
        SyncService next = service();
        assertTrue(tickUntil(next, () -> medias.getRijiAllMedias(d.get_local_id()).size() == 1));
        assertTrue(AppHost.waitFor(() -> count(name).getInt("allPicsCount") == 1));
    }

    @Test
    public void serverStaysReachableAfterManyUploadsWithMainBound() throws Exception {
        String name = AppHost.register();
        // MainActivity holds its own bound SyncService; its timer is handled like the others so
        // that only the test's ticks drive it.
        MainActivity main = AppHost.main();
        main.mService.setBackgroundTimer();
        Diary[] six = new Diary[6];
        for (int i = 0; i < six.length; i++) {
            six[i] = write("diary " + i);
        }
        assertTrue(tickUntil(main.mService, () -> synced(six)));

        // After six uploads, a login through the UI must still reach the server, and the test
        // waits until the login screen finishes.
        StartLoginActivity login = Robolectric.buildActivity(StartLoginActivity.class,
                new Intent(app, StartLoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_submit).performClick();
        assertTrue(AppHost.waitFor(login::isFinishing));
    }

    /** A destroyed service's timer posts no more ticks. */
    @Test
    public void destroyedServiceTicksNoMore() throws Exception {
        // create and destroy in one chain, so any timer started in onCreate must have been stopped
        // by onDestroy.
        SyncService s = Robolectric.buildService(SyncService.class).create().destroy().get();
        // Real time, not looper time: the sleep runs past the first due time so that a timer that
        // is still running would have posted its message.
        Thread.sleep(3500); // the timer's first tick is due after 3 s
        assertFalse(s.uploadHandler.hasMessages(1));
    }

    /** The diary is deleted while its picture's upload waits for the reply; the reply is still handled and reported, and the next tick runs. */
    @Test
    public void pictureReplyAfterItsDiaryIsDeletedIsHandled() throws Exception {
        AppHost.register();
        Diary d = write("soon gone", picture("gone.jpg"));
        SyncService s = service();
        // A synchronized list because the callback may be called on another thread while the test
        // thread reads its size.
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        s.setCallBack(said::add);
        s.uploadHandler.sendEmptyMessage(1);
        assertTrue(AppHost.waitFor(() -> said.size() == 1)); // the diary is accepted; the picture goes next
        // The reply handles the picture under the app's lock, so holding it keeps the reply until the diary is gone.
        synchronized (app) {
            // Idling the looper runs the tick that sends the picture upload; the diary is deleted
            // while the lock is still held, so the reply is handled only after the row is gone.
            s.uploadHandler.sendEmptyMessage(1);
            shadowOf(Looper.getMainLooper()).idle();
            diaries.deleteDiary(d.get_local_id());
        }
        assertTrue(AppHost.waitFor(() -> said.size() == 2));
        // the list of the diary's pictures asked for by that tick comes back too; the next tick still runs
        AppHost.run(1500);
        s.uploadHandler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A diary, then its picture, whose uploads take longer than a tick are each posted once. */
    @Test
    public void slowUploadsArePostedOnce() throws Exception {
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<CountDownLatch> slow = new AtomicReference<>();
        AppHost.register();
        Diary d = write("slow", picture("slow.jpg"));
        SyncService s = service();
        // Each request records its path and then blocks on the current latch until the test counts
        // it down, so a second tick arrives while the first upload is still pending.
        app.gokHttpClient = app.gokHttpClient.newBuilder().addInterceptor(chain -> {
            posted.add(chain.request().url().encodedPath());
            try {
                slow.get().await();
            } catch (InterruptedException e) {
                // An interceptor may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();

        String[] paths = {"/sync/updiary/", "/sync/upmedia/"};
        // Round one ends when the picture row holds the diary's global id, which shows the diary
        // reply was handled; round two ends when synced shows the picture went up.
        AppHost.Check[] replied = {() -> medias.getRijiAllMedias(d.get_local_id()).get(0).get_riji_global_id() != 0,
                () -> synced(d)};
        for (int i = 0; i < paths.length; i++) {
            slow.set(new CountDownLatch(1));
            posted.clear();
            // Two ticks are sent while the first request is held; exactly one POST to the round's
            // path may be recorded.
            s.uploadHandler.sendEmptyMessage(1);
            s.uploadHandler.sendEmptyMessage(1);
            shadowOf(Looper.getMainLooper()).idle();
            slow.get().countDown();
            assertTrue(AppHost.waitFor(replied[i]));
            assertEquals(paths[i], 1, Collections.frequency(posted, paths[i]));
        }
    }
}
