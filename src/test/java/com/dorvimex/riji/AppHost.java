/*
 * Test support for Robolectric tests of the app. It starts a separate server process that the
 * app's network calls reach, posts to that server directly, binds SyncService, seeds diaries, and
 * drives activities, dialogs and touches. Nearly every step ends by running the main looper in
 * short slices with real sleeps between them, because server replies and background work arrive on
 * other threads in real time. Server start-up is shared through a static process field; everything
 * else acts on the current test's application.
 */
package com.dorvimex.riji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.UI.User.CreateUserActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import java.time.Duration;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What a device gives the app and Robolectric does not by itself: the app's server (here its
 * stand-in), the bound SyncService, and activities started in turn; and the steps the tests share.
 */
public final class AppHost {
    /**
     * This holds the server process started in this JVM. It is null until then, and stays null
     * when an existing listener was found.
     */
    private static Process process;

    /**
     * Starts the stand-in server (stubs/server/DiaryServer.java) as its own process, once per
     * test JVM, on 127.0.0.1:443; the JVM reaches it as www.diary.example through the hosts file
     * and trust store set in surefire's argLine.
     */
    public static synchronized void startServer() throws Exception {
        // A port 443 that is already listening counts as started, so a server left running
        // elsewhere is reused instead of started twice.
        if (process != null || listening()) {
            return;
        }
        File data = Files.createTempDirectory("diaryserver").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the source file directly, and stdout and stderr come through one
        // stream.
        process = new ProcessBuilder(java, "stubs/server/DiaryServer.java", "443", data.getPath())
                .redirectErrorStream(true).start();
        // The hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // readLine blocks, so this waits for the server, echoing its start-up lines until the
        // ready line appears.
        while ((line = out.readLine()) != null && !line.startsWith("DiaryServer listening")) {
            System.out.println(line);
        }
        // Null means the output ended without the ready line, so the process exited or closed its
        // output.
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        // This thread keeps reading so the child never stalls on a full output pipe; it is a
        // daemon so it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // The connect gives up after 500 ms, and any failure counts as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A form POST to the stand-in server, as another device or the server's admin makes it;
     * file, when given, is sent as the part "mediafile". Returns the JSON reply. The client is made
     * per call: one made before Robolectric installs its security provider fails the TLS handshake.
     */
    public static JSONObject post(String path, byte[] file, String... kv) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // kv alternates names and values; an odd count throws ArrayIndexOutOfBoundsException at
        // the last name.
        for (int i = 0; i < kv.length; i += 2) {
            b.addFormDataPart(kv[i], kv[i + 1]);
        }
        if (file != null) {
            // The file name and content type are fixed whatever the bytes are.
            b.addFormDataPart("mediafile", "x.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file));
        }
        Request r = new Request.Builder().url("https://www.diary.example" + path).post(b.build()).build();
        // The response is closed when the block ends. A body that is not a JSON object throws
        // JSONException.
        try (Response resp = new OkHttpClient().newCall(r).execute()) {
            return new JSONObject(resp.body().string());
        }
    }

    /** Lets bindService reach a created SyncService, as the system would. */
    public static void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class);
        // The service is built and created now, and its binder is registered so that a later
        // bindService for this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
    }

    /** Saves a diary as the app's screens do: its row, then its ext row. Returns it with its local id. */
    public static Diary diary(String title, long createTimeSeconds) {
        DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content(title);
        d.set_create_time(createTimeSeconds);
        d.set_update_time(createTimeSeconds);
        // The id returned by the insert is set before the ext row is written, so that write sees
        // it.
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        return d;
    }

    /** MainActivity with the SyncService bound, its start run through. */
    public static MainActivity main() throws Exception {
        // The service is bound first so that the activity's binding during start-up finds it.
        bindSyncService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(300);
        return main;
    }

    /** Clicks the positive button of the latest alert dialog and lets its work run. */
    public static void confirm() throws Exception {
        // With no alert dialog shown, getLatestAlertDialog gives null and this throws
        // NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
    }

    /** FileProvider keeps its roots in a static cache; each Robolectric test has its own app dirs. */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper for about the given time, letting the server's replies arrive. */
    public static void run(long millis) throws InterruptedException {
        // Each step advances the looper 100 ms and sleeps 20 ms of real time, rounding up:
        // run(250) takes three steps, 300 ms of looper time and about 60 ms of sleep.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Scrolls the list to the row, lets it lay out and gives the row's view. */
    public static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        run(200);
        // If the row is still not bound after the scroll, the holder is null and this throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger put on the view, held past the long-press timeout, and lifted. */
    public static void hold(View v) throws Exception {
        long down = SystemClock.uptimeMillis();
        // The touch lands at (5,5) in the view's own coordinates. The looper is advanced past the
        // long-press timeout, so the long-press callback runs before the finger is lifted.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        run(ViewConfiguration.getLongPressTimeout() + 200);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        run(200);
    }

    /** Starts the activity, then each activity it starts in turn; returns the last one. */
    public static Activity launch(Intent intent) throws Exception {
        Activity activity = null;
        // Each pass builds the activity named by the intent's component, using that intent, then
        // polls up to 60 times, 100 ms of looper time each, for the next activity it starts. A
        // null intent returns null, and an intent without a component throws.
        while (intent != null) {
            System.out.println("launching " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = null;
            for (int i = 0; i < 60 && intent == null; i++) {
                run(100);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return activity;
    }

    /** A condition waited for; it may ask the server, so it may throw. */
    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper in small steps until done holds or 15 s of real time have passed;
     * says whether it holds. The deadline is real time because the replies and io-thread work
     * waited for take real time, whatever the looper's clock says. A check that throws counts as
     * not holding; if it still throws at the deadline, that exception is thrown.
     */
    public static boolean waitFor(Check done) throws Exception {
        // The deadline is 15 s from now in real time.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            Exception failure = null;
            try {
                if (done.holds()) {
                    return true;
                }
            } catch (Exception e) {
                failure = e;
            }
            // The deadline is tested by the sign of a difference, which stays correct if nanoTime
            // wraps. The check always runs at least once, and once more after the deadline passes.
            if (System.nanoTime() - deadline > 0) {
                if (failure != null) {
                    throw failure;
                }
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Registers a new user through the app's own form, which logs it in; returns its name. */
    public static String register() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The base-36 form of nanoTime gives a fresh name on each call, so repeated registrations
        // do not collide.
        String name = "u" + Long.toString(System.nanoTime(), 36);
        CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextUserName)).setText(name);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText("secret1");
        ((EditText) a.findViewById(R.id.editTextConfirmPassword)).setText("secret1");
        // The click submits the form; login happens afterwards, so waitFor polls getLogined until
        // it turns true or time runs out.
        a.findViewById(R.id.createuser).performClick();
        if (!waitFor(app::getLogined)) {
            throw new AssertionError("registration of " + name + " did not log in");
        }
        return name;
    }
}
