/*
 * Tests MainActivity's tabs, drawer, toolbar, rotation handling and first-run privacy consent,
 * plus the WebViewActivity pages opened from the drawer and from the consent dialog. The server
 * starts once for the class and the sync service is bound before every test. Most tests call
 * main() to store consent first, so no dialog covers the screen; the consent test instead starts
 * with an empty config so the dialog appears. diary and media insert rows directly through the
 * DAOs, so the drawer counts depend only on what a test added. Started screens are read from
 * Robolectric's record of intents via shadowOf.
 */
package com.dorvimex.riji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorvimex.riji.UI.ExportActivity;
import com.dorvimex.riji.UI.HelpActivity;
import com.dorvimex.riji.UI.MyAccountActivity;
import com.dorvimex.riji.UI.PaymentActivity;
import com.dorvimex.riji.UI.SearchActivity;
import com.dorvimex.riji.UI.SettingActivity;
import com.dorvimex.riji.UI.ShowFavoriteActivity;
import com.dorvimex.riji.UI.ShowTrashActivity;
import com.dorvimex.riji.UI.SyncActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.dao.SysConfigDAO;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen (MainActivity) and the terms page it opens (WebViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // One server serves every test in the class, since each test's activities make requests at
        // start.
        AppHost.startServer();
    }

    @Before
    public void service() {
        // Bound before each test, as the activities started in these tests expect the sync service
        // to be present.
        AppHost.bindSyncService();
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** MainActivity with the privacy consent already given, so no dialog is on top. */
    private static MainActivity main() throws Exception {
        // The consent value is written before the activity is built, because MainActivity decides
        // on the dialog while it starts.
        new SysConfigDAO(app()).open().setConfigValue("showprivacy", "alreadyyes");
        return AppHost.main();
    }

    private static Diary diary(String title) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content(title);
        // Times are in seconds, matching the diary columns filled here.
        d.set_create_time(System.currentTimeMillis() / 1000);
        d.set_update_time(System.currentTimeMillis() / 1000);
        return d;
    }

    private static void media(int diaryId, String type) {
        Media m = new Media();
        m.set_riji_local_id(diaryId);
        m.set_type(type);
        // The path points to no file; only the type matters to the counts.
        m.set_localpath_app("/nowhere/x." + type);
        new MediaDao(app()).insertMedia(m);
    }

    /** Each bottom tab shows its fragment alone and sets the title. */
    @Test
    public void bottomTabsShowTheirFragment() throws Exception {
        MainActivity main = main();
        BottomNavigationView bottom = main.findViewById(R.id.bottom_nav);
        // The order ends on home, so every other tab is left and revisited before the last check.
        int[] ids = {R.id.bottom_nav_pic, R.id.bottom_nav_map, R.id.bottom_nav_calender, R.id.bottom_nav_home};
        String[] tags = {"gallery", "gaodemap", "calender", "home"};
        String[] titles = {"图片", "地图", "日历", "日记"};
        for (int i = 0; i < ids.length; i++) {
            bottom.setSelectedItemId(ids[i]);
            AppHost.run(200);
            // All five tags are checked on each pass, trash included, so exactly one fragment may
            // be visible; this also expects each of them to exist from the start, or isHidden
            // would fail on null.
            for (String tag : new String[]{"home", "gallery", "gaodemap", "calender", "trash"}) {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                assertEquals(tags[i] + " / " + tag, tag.equals(tags[i]), !f.isHidden());
            }
            assertEquals(titles[i], ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    /** Every drawer item starts its screen; terms opens the privacy page in WebViewActivity. */
    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        MainActivity main = main();
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] ids = {R.id.nav_favorite, R.id.nav_sync, R.id.nav_export, R.id.nav_trash, R.id.nav_setting,
                R.id.nav_help, R.id.nav_myaccount, R.id.nav_payment, R.id.nav_terms};
        Class<?>[] screens = {ShowFavoriteActivity.class, SyncActivity.class, ExportActivity.class, ShowTrashActivity.class,
                SettingActivity.class, HelpActivity.class, MyAccountActivity.class, PaymentActivity.class, WebViewActivity.class};
        // Kept outside the loop so the intent of the last item, terms, can be opened after it.
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            // performIdentifierAction returns true only when the item was handled.
            assertTrue(nav.getMenu().performIdentifierAction(ids[i], 0));
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        assertEquals("http://www.diary-app.example/web/rijiappprivacy.html", started.getStringExtra("homepage"));
        Activity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals("隐私政策", ((Toolbar) page.findViewById(R.id.toolbar_note)).getTitle().toString());
        assertEquals("http://www.diary-app.example/web/rijiappprivacy.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The drawer header counts the local diaries, pictures and audios, the trash item its diaries; refreshed on resume. */
    @Test
    public void drawerHeaderShowsLocalCounts() throws Exception {
        // The returned id ties the media rows to the first diary; expected counts are 2 diaries, 3
        // pictures (jpg, png, jpg) and 1 audio (amr).
        int id = new DiaryDao(app()).insertDiary(diary("一"));
        new DiaryDao(app()).insertDiary(diary("二"));
        media(id, "jpg");
        media(id, "png");
        media(id, "jpg");
        media(id, "amr");
        // A trashed diary is counted only in the trash item's title, not in the header's total.
        new DiaryTrashDao(app()).add(diary("旧"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("2", ((TextView) nav.getHeaderView(0).findViewById(R.id.localTotal)).getText().toString());
        assertEquals("3", ((TextView) nav.getHeaderView(0).findViewById(R.id.localPic)).getText().toString());
        assertEquals("1", ((TextView) nav.getHeaderView(0).findViewById(R.id.localAud)).getText().toString());
        assertEquals("垃圾桶（1）", nav.getMenu().findItem(R.id.nav_trash).getTitle().toString());
        new DiaryTrashDao(app()).add(diary("更旧"));
        // pause and resume alone must refresh the title, going from 1 to 2 without rebuilding the
        // activity.
        controller.pause().resume();
        assertEquals("垃圾桶（2）", nav.getMenu().findItem(R.id.nav_trash).getTitle().toString());
    }

    /** Turning the device keeps the main screen and its tab fragments (the manifest lets MainActivity handle it). */
    @Test
    public void rotationKeepsTheMainScreen() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = c.get().getSupportFragmentManager().findFragmentByTag("home");
        // "+land" adds the landscape qualifier to the current configuration instead of replacing
        // it.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppHost.run(300);
        // assertSame passes only if the activity and its fragments were kept rather than
        // recreated.
        assertSame(home, c.get().getSupportFragmentManager().findFragmentByTag("home"));
        assertTrue(home.isVisible());
    }

    /** The toolbar's search opens SearchActivity. */
    @Test
    public void toolbarSearchOpensSearch() throws Exception {
        MainActivity main = main();
        // The click is delivered through the options menu the activity inflated, not through a
        // view.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The privacy consent dialog (links to the terms and privacy pages) is shown until "同意" stores showprivacy; "暂不使用" closes the app. */
    @Test
    public void privacyConsentShownUntilAccepted() throws Exception {
        SysConfigDAO config = new SysConfigDAO(app()).open();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No consent is stored in this test, so the first MainActivity must show the dialog at
        // once.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(100);
        // The negative button finishes the activity without storing anything, so the next start
        // asks again.
        assertTrue(first.isFinishing());
        assertNull(config.getConfigValue("showprivacy"));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // its two links open the terms and the privacy page
        TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        String[][] links = {{"服务条款", "servicepolicy", "http://www.diary-app.example/web/rijiappservicepolicy.html"},
                {"隐私政策", "privacy", "http://www.diary-app.example/web/rijiappprivacy.html"}};
        // Spans are expected in text order, the terms first, so links[i] lines up with spans[i].
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(links[i][0], spanned.subSequence(spanned.getSpanStart(spans[i]), spanned.getSpanEnd(spans[i])).toString());
            // Each click records one started intent, which the next line takes, so the pages are
            // read one at a time.
            spans[i].onClick(text);
            Intent page = shadowOf(second).getNextStartedActivity();
            assertEquals(links[i][1], page.getStringExtra("homepagetype"));
            assertEquals(links[i][2], page.getStringExtra("homepage"));
            Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(links[i][0], ((Toolbar) web.findViewById(R.id.toolbar_note)).getTitle().toString());
        }
        // The positive button closes the dialog and stores "alreadyyes" under showprivacy.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertFalse(dialog.isShowing());
        assertEquals("alreadyyes", config.getConfigValue("showprivacy"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // A third start shows no new dialog, so the latest one is still the dialog just accepted.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
