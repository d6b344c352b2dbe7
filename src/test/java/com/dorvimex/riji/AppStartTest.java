/*
 * Covers the app's cold start: the splash screen, the ad-control handling, the lists MyApplication
 * fetches from the server, and the per-tier writing limits. Each test drives WelcomeActivity or
 * MainActivity through Robolectric and advances the main looper in slices with AppHost.run. Work
 * done on other threads, such as HTTP replies or asset copies, is awaited by polling with
 * AppHost.waitFor. Results are read back through DAOs opened on the application context. restart
 * builds a second MyApplication on the same base context to see what a later start loads from the
 * database.
 */
package com.dorvimex.riji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ViewGroup;

import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.dao.ProductDAO;
import com.dorvimex.riji.dao.SysConfigDAO;
import com.dorvimex.riji.dao.TagDAO;
import com.dorvimex.riji.dao.User;
import com.dorvimex.riji.dao.UserDAO;
import com.dorvimex.riji.dao.UserType;
import com.dorvimex.riji.dao.UserTypeDAO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okio.Buffer;

/** The app's start, ads at the splash and in banners, app data at start; the tier limits (MyApplication). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Started once for the whole class, so the HTTP requests every test's application sends find
     * the server already running.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Robolectric creates a fresh application for each test, so these lists and fields start from
     * what that test's onCreate loaded.
     */
    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Builds the splash and runs the looper up to steps x 100 ms until it starts the next activity. */
    private static Intent splash(int steps) throws Exception {
        // setup() takes the activity through create, start and resume before the looper is
        // advanced; the loop stops at the first started intent, so splash(50) waits at most 5 s of
        // looper time and returns null if nothing was started by then.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < steps && next == null; i++) {
            AppHost.run(100);
            next = shadowOf(welcome).getNextStartedActivity();
        }
        return next;
    }

    /** Waits for the replies to MyApplication.onCreate's /sys/getusertype/, /sys/getproduct/, /sys/gettag/. */
    private static void serverLists() throws Exception {
        // Tables and in-memory lists are both polled because a full table alone does not prove the
        // list was set; the expected sizes are 4 tags, 3 products and 3 tiers, and each poll opens
        // fresh DAOs.
        assertTrue(AppHost.waitFor(() -> new TagDAO(app()).open().getAllTag().size() == 4
                && new ProductDAO(app()).open().getAllProduct().size() == 3
                && new UserTypeDAO(app()).open().getAllUserType().size() == 3
                && app().userTypeList.size() == 3 && app().productList.size() == 3 && app().tagList.size() == 4));
    }

    /** A second MyApplication on the same data, as at the next start of the app. */
    private static MyApplication restart() throws Exception {
        // This instance is separate from the one app() returns, so assertions on it see only what
        // its own onCreate loaded.
        MyApplication again = new MyApplication();
        // attachBaseContext is protected, hence reflection; giving it the first application's base
        // context makes both read the same databases and preferences.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(again, app().getBaseContext());
        again.onCreate();
        return again;
    }

    /** The launcher splash goes on to MainActivity and writes the first-run guide diary. */
    @Test
    public void startShowsMainWithGuideDiary() throws Exception {
        AppHost.bindSyncService();
        // 50 steps allow up to 5 s for the splash to decide where to go.
        Intent next = splash(50);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MediaDao mediaDao = new MediaDao(app());
        // A first run writes one guide diary carrying two pictures and two audio clips.
        assertEquals(1, new DiaryDao(app()).getAllDiaryCount());
        assertEquals(2, mediaDao.getAllPicsCount());
        assertEquals(2, mediaDao.getAllAudiosCount());
        // the guide's files are copied from the assets on threads of their own
        assertTrue(AppHost.waitFor(() -> mediaDao.queryAllMedias().stream()
                .allMatch(m -> new File(m.get_localpath_app()).length() > 0)));
        // the next start finds a diary and adds no second guide
        assertNotNull(splash(50));
        assertEquals(1, new DiaryDao(app()).getAllDiaryCount());
    }

    /** With the server's ad control (every slot at 100 %), the ad SDK serves none; the splash moves on, the banner stays empty. */
    @Test
    public void adsServeNoneSoSplashMovesOnAndBannerStaysEmpty() throws Exception {
        AppHost.bindSyncService();
        // The first splash start lets MyApplication fetch the ad control; the wait confirms the
        // splash slot's chance was stored as 100 before the second start.
        splash(50);
        assertTrue(AppHost.waitFor(() -> app().adKaiping_showchance == 100));
        // the splash ad is asked for and fails at once, well before the 1.5 s no-ad delay
        Intent next = splash(10);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Stored consent keeps the privacy dialog away, and reset clears older dialogs, so the
        // null check below sees only dialogs from this MainActivity.
        new SysConfigDAO(app()).open().setConfigValue("showprivacy", "alreadyyes");
        ShadowDialog.reset();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // 2.5 s covers both the banner request and the ad check that runs 2 s after start.
        AppHost.run(2500);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adsBanner)).getChildCount());
        // the ad between screens: MainActivity's ad check 2 s after the start shows no ad and starts nothing
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A splash slot the app cannot show (other ad type or platform) still leads on to MainActivity. */
    @Test
    public void unknownSplashAdTypeOrPlatformMovesOn() throws Exception {
        // The two %s placeholders fill adplat and adtype; the first call keeps the platform and
        // swaps the type to banner, the second keeps the kaiping type and swaps the platform, and
        // each must still start an activity within 3 s.
        String control = "{\"version\":1,\"others_switchon\":true,\"android\":{\"kaiping\":"
                + "{\"adplat\":\"%s\",\"showchance\":100,\"adtype\":\"%s\",\"posid\":\"1\"}}}";
        app().handleADControlString(String.format(control, "chuanshanjia", "banner"));
        assertNotNull(splash(30));
        app().handleADControlString(String.format(control, "gdt", "kaiping"));
        assertNotNull(splash(30));
    }

    /** Back on the splash leaves the app: no MainActivity is started afterwards. */
    @Test
    public void backOnSplashStartsNothing() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Back is pressed before the full teardown; the 2 s looper run then covers any delayed
        // start that survived it.
        welcome.get().onBackPressed();
        welcome.pause().stop().destroy();
        AppHost.run(2000);
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
    }

    /** The tiers, products and tags from the server fill MyApplication's lists and their tables. */
    @Test
    public void serverListsFillTiersProductsTags() throws Exception {
        // Waiting first makes the index checks below deterministic, since the lists are filled
        // asynchronously.
        serverLists();
        assertEquals(3, app().userTypeList.size());
        assertEquals("VIP会员", app().userTypeList.get(1).get_displayName());
        // The row at index 1 is the VIP tier, with a daily limit of 50.
        assertEquals(50, new UserTypeDAO(app()).open().getAllUserType().get(1).get_rijiDailyLimit());
        assertEquals("vip_year", app().productList.get(0).get_productName());
        assertEquals("vip_year", new ProductDAO(app()).open().getAllProduct().get(0).get_productName());
        assertEquals("生活", app().tagList.get(0).get_name());
        assertEquals("生活", new TagDAO(app()).open().getAllTag().get(0).get_name());
    }

    /** At the next start the user and the stored tiers and tags come from the database. */
    @Test
    public void nextStartLoadsUserAndListsFromDatabase() throws Exception {
        serverLists();
        // A nanoTime suffix gives a username that matches no other row.
        String name = "u" + System.nanoTime();
        User user = new User();
        user.setUsername(name);
        user.setUserType("vip");
        user.setRijiTotalLimit(5000);
        user.setAdExpireTime(4102444800L);
        UserDAO userDAO = new UserDAO(app()).open();
        userDAO.insertUser(user);
        userDAO.updateEntry(name, "小明", "13800000000", "ming@example.com");
        // Appended after the three server tiers, so after the restart it is expected at index 3;
        // likewise the tag lands at index 4 after the four server tags.
        UserType gold = new UserType("gold");
        gold.set_displayName("金");
        new UserTypeDAO(app()).open().insertUserType(gold);
        new TagDAO(app()).open().insertEntry("散步", "system");

        MyApplication again = restart();
        assertEquals(4, again.userTypeList.size());
        assertEquals("金", again.userTypeList.get(3).get_displayName());
        assertEquals("散步", again.tagList.get(4).get_name());
        assertEquals(3, again.productList.size());
        // The user row inserted above is what the new instance loads as the current user,
        // including the alias, mobile and email set through updateEntry.
        assertEquals(name, again.gUserInfo.getUsername());
        assertEquals("vip", again.gUserInfo.getUserType());
        assertEquals(5000, again.gUserInfo.getRijiTotalLimit());
        assertEquals(List.of("小明", "13800000000", "ming@example.com"),
                List.of(again.gUserInfo.getAlias(), again.gUserInfo.getMobile(), again.gUserInfo.getEMail()));
        // With the ad expiry time set above, the reloaded user must not count as expired.
        assertTrue(!again.isUserAdExpired());
    }

    /** MainActivity.onStop reports the open and close times to /sys/appopenduration/ (the test build is not debuggable). */
    @Test
    public void stopReportsUsageToServer() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        // The body is copied into a buffer before proceed, which consumes it, and the list is
        // copy-on-write because OkHttp runs the interceptor off the test thread while the test
        // reads it.
        app().gokHttpClient = app().gokHttpClient.newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            if (chain.request().body() != null) {
                chain.request().body().writeTo(body);
            }
            Response response = chain.proceed(chain.request());
            sent.add(chain.request().url().encodedPath() + " " + response.code() + " " + body.readUtf8());
            return response;
        }).build();
        AppHost.bindSyncService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.run(1500);
        Thread.sleep(1100); // open and close are whole seconds apart, whichever clock they read
        main.pause().stop();
        // Each entry reads "path status body", so the prefix finds the usage report and the checks
        // require status 200 and the anonymous user in the body.
        assertTrue(AppHost.waitFor(() -> sent.stream().anyMatch(s -> s.startsWith("/sys/appopenduration/ "))));
        String report = sent.stream().filter(s -> s.startsWith("/sys/appopenduration/ ")).findFirst().get();
        assertTrue(report, report.startsWith("/sys/appopenduration/ 200") && report.contains("anonymous"));
    }

    /** The tier limits that gate writing, with the tiers as the server sends them: common, vip, svip, and an unknown tier. */
    @Test
    public void tierLimitsFollowTheUsersTier() throws Exception {
        serverLists();
        MyApplication app = app();
        // Each row gives tier, daily limit, next-tier limit and display name; for example vip
        // gives 50 and 200, svip has 0 as its next limit, and an unlisted tier gives 0, 0 and an
        // empty name.
        String[][] cases = {{"common", "10", "50", "普通用户"}, {"vip", "50", "200", "VIP会员"},
                {"svip", "200", "0", "超级会员"}, {"gold", "0", "0", ""}};
        for (String[] c : cases) {
            app.gUserInfo.setUserType(c[0]);
            // The tier name is the assertion message, so a failure names the failing row.
            assertEquals(c[0], Integer.parseInt(c[1]), app.get_rijiDailyLimit());
            assertEquals(c[0], Integer.parseInt(c[2]), app.get_rijiDailyLimit_next());
            assertEquals(c[0], c[3], app.get_userTypeDisplay());
        }
    }
}
