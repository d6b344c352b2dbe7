/*
 * Tests the account overview and profile screens against the test server. Each test registers a
 * fresh user through CreateUserActivity, which leaves the app logged in and gUserInfo filled; the
 * profile edits, the avatar upload and cloudProfile all rely on that state. Screens are driven by
 * clicking views and reading their text, and the results are compared with the stored user row and
 * with what the server returns at login. Started activities are read from Robolectric's shadow
 * queue, so register empties that queue first.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.User.CreateUserActivity;
import com.dorvimex.riji.UI.User.StartLoginActivity;
import com.dorvimex.riji.WebViewActivity;
import com.dorvimex.riji.dao.User;
import com.dorvimex.riji.dao.UserDAO;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The account overview (MyAccountActivity) and the profile (MyProfileActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private String register() throws Exception {
        // A base-36 form of nanoTime gives each test a user name that an earlier user on the
        // shared server is unlikely to have.
        String name = "u" + Long.toString(System.nanoTime(), 36);
        CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextUserName)).setText(name);
        ((EditText) a.findViewById(R.id.editTextAliasName)).setText("Ann");
        ((EditText) a.findViewById(R.id.editTextPassword)).setText("secret1");
        ((EditText) a.findViewById(R.id.editTextConfirmPassword)).setText("secret1");
        a.findViewById(R.id.createuser).performClick();
        // Registration counts as done once the app reports that it is logged in.
        assertTrue(AppHost.waitFor(app::getLogined));
        // Drains every intent the registration screen started, so the first intent a test later
        // reads is one its own click caused.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        return name;
    }

    /** The profile the server gives at login. */
    private JSONObject cloudProfile(String name) throws Exception {
        // Logging in with the stored encoded password returns the profile the server holds, which
        // makes the reply a read of the cloud copy.
        return AppHost.post("/user/userlogin/", null, "username", name, "password", app.gUserInfo.getPasswordE());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(android.app.Activity a, int id) {
        // Returns the class name of the activity the click started, and throws if the click
        // started none.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void overviewShowsUserTierAndCountsAndOpensItsPages() throws Exception {
        String name = register();
        // The tier text is filled some time after login, so the test waits for it before building
        // the screen that shows it.
        assertTrue(AppHost.waitFor(() -> !app.get_userTypeDisplay().isEmpty()));
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals("用户名: " + name, text(a, R.id.username));
        assertEquals("昵称: Ann", text(a, R.id.alias));
        assertEquals("用户等级: 普通用户", text(a, R.id.usertype));
        assertEquals("本地日记0条，含图片0，声音0", text(a, R.id.local));
        // The cloud counts come from a request and are polled; the local counts are checked at
        // once.
        assertTrue(AppHost.waitFor(() -> text(a, R.id.cloud).equals("云日记：0，含图片：0，声音：0")));
        assertEquals("退出登录", text(a, R.id.loginorlogout));

        assertEquals(MyProfileActivity.class.getName(), started(a, R.id.more));
        assertEquals(PaymentActivity.class.getName(), started(a, R.id.upgrade));
        a.findViewById(R.id.showprivacy).performClick();
        Intent policy = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("privacy", policy.getStringExtra("homepagetype"));
    }

    @Test
    public void everyLogoutIsAnsweredThenLoginIsOffered() throws Exception {
        register();
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // Login is forced on each round so that all six logouts go through the confirm dialog and
        // each one must produce the success toast.
        for (int i = 0; i < 6; i++) {
            app.setLogined(true);
            a.findViewById(R.id.loginorlogout).performClick();
            AppHost.confirm();
            assertTrue("logout " + i, AppHost.waitFor(() -> "成功退出登录".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(app.getLogined());
            assertEquals("登录", text(a, R.id.loginorlogout));
            // Clearing the toast keeps the next round from passing on this round's message.
            ShadowToast.reset();
        }
        // Once logged out, the same button opens the login screen.
        assertEquals(StartLoginActivity.class.getName(), started(a, R.id.loginorlogout));
    }

    private void edit(MyProfileActivity p, int more, String value) {
        p.findViewById(more).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's edit field is the only child of its custom frame; pressing the positive
        // button submits the value.
        EditText field = (EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0);
        field.setText(value);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileEditsAndAvatarReachTheServer() throws Exception {
        String name = register();
        MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Ann", text(p, R.id.alias));
        edit(p, R.id.alias_more, "Ann Lee");
        edit(p, R.id.phone_more, "138 0000 0000");
        edit(p, R.id.email_more, "ann@example.com");
        assertTrue(AppHost.waitFor(() -> {
            User stored = new UserDAO(app).open().getUser();
            // The stored values show that spaces are removed from the alias and the phone number
            // before saving, while the email is kept as typed.
            return stored.getAlias().equals("AnnLee") && stored.getMobile().equals("13800000000")
                    && stored.getEMail().equals("ann@example.com");
        }));
        assertEquals("AnnLee", text(p, R.id.alias));

        // The picker's answer is given to the listener MyProfileActivity hands to PictureSelector.
        p.findViewById(R.id.pic_more).performClick();
        File picked = new File(p.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 40 by 40 PNG, so the activity has a decodable image to save.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setCompressPath(picked.getPath());
        media.setFileName("face.png");
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        String avatar = app.gUserInfo.getHeadimgurl();
        // The avatar is saved as a non-empty copy whose name ends with _face.png, and both
        // gUserInfo and the stored user row hold its path.
        assertTrue(avatar.endsWith("_face.png") && new File(avatar).length() > 0);
        assertEquals(avatar, new UserDAO(app).open().getUser().getHeadimgurl());
        // The upload runs asynchronously, so the server's headimgurl is polled until it changes.
        assertTrue(AppHost.waitFor(() -> cloudProfile(name).getString("headimgurl").endsWith("_face.png")));
        JSONObject cloud = cloudProfile(name);
        assertEquals("AnnLee", cloud.getString("alias"));
        assertEquals("13800000000", cloud.getString("mobile"));
        assertEquals("ann@example.com", cloud.getString("email"));
    }

    /** A picked video (the picker offers all media) cannot become the head image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedVideoLeavesTheHeadImage() throws Exception {
        // No user is registered here; whatever head image the app held before must be left
        // unchanged.
        MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        String before = app.gUserInfo.getHeadimgurl();
        p.findViewById(R.id.pic_more).performClick();
        File clip = new File(p.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // These bytes are not a decodable image, and with native graphics the decode actually
            // runs and fails, so the activity shows its error toast.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        LocalMedia media = new LocalMedia();
        media.setCompressPath(clip.getPath());
        media.setFileName("clip.mp4");
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        assertEquals("无法读取所选图片", ShadowToast.getTextOfLatestToast());
        assertEquals(before, app.gUserInfo.getHeadimgurl());
    }
}
