package com.dorvimex.riji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dorvimex.riji.UI.User.CreateUserActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What a device gives the app and Robolectric does not by itself: the app's server (here its
 * stand-in), the bound SyncService, and activities started in turn.
 */
public final class AppHost {
    private static Process process;

    /**
     * Starts the stand-in server (stubs/server/DiaryServer.java) as its own process, once per
     * test JVM, on 127.0.0.1:443; the JVM reaches it as www.diary.example through the hosts file
     * and trust store set in surefire's argLine.
     */
    public static synchronized void startServer() throws Exception {
        if (process != null || listening()) {
            return;
        }
        File data = Files.createTempDirectory("diaryserver").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/DiaryServer.java", "443", data.getPath())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("DiaryServer listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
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
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets bindService reach a created SyncService, as the system would. */
    public static void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
    }

    /** Runs the main looper for about the given time, letting the server's replies arrive. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts the activity, then each activity it starts in turn; returns the last one. */
    public static Activity launch(Intent intent) throws Exception {
        Activity activity = null;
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

    /** Runs the main looper until done holds, for about 15 s at most; says whether it holds. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            run(100);
        }
        return done.getAsBoolean();
    }

    /** Registers a new user through the app's own form, which logs it in; returns its name. */
    public static String register() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String name = "u" + Long.toString(System.nanoTime(), 36);
        CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextUserName)).setText(name);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText("secret1");
        ((EditText) a.findViewById(R.id.editTextConfirmPassword)).setText("secret1");
        a.findViewById(R.id.createuser).performClick();
        if (!waitFor(app::getLogined)) {
            throw new AssertionError("registration of " + name + " did not log in");
        }
        return name;
    }
}
