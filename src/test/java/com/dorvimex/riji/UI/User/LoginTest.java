/*
 * Tests registration in CreateUserActivity and login in StartLoginActivity against the AppHost
 * server, started once for the class. The two helpers fill the form fields, tap the submit button
 * and return the activity at once, so callers wait on isFinishing, a field error or a toast text.
 * Success is read from the application's logged-in flag, the stored user and the next activity
 * started; refusal is read from field errors and the absence of both. The first test then carries
 * the login's intent into MainActivity to check the drawer header against the server.
 */
package com.dorvimex.riji.UI.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.UserDAO;
import com.google.android.material.navigation.NavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Registering through CreateUserActivity, logging in through StartLoginActivity, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Confirm goes into its own field, so passing two different passwords exercises the mismatch
     * check.
     */
    private static CreateUserActivity register(String name, String password, String confirm) throws Exception {
        CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextUserName)).setText(name);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) a.findViewById(R.id.editTextConfirmPassword)).setText(confirm);
        a.findViewById(R.id.createuser).performClick();
        return a;
    }

    /**
     * The intent is passed through so a test can add the "startup" extra that MainActivity
     * receives later.
     */
    private static StartLoginActivity login(Intent intent, String name, String password) {
        StartLoginActivity a = Robolectric.buildActivity(StartLoginActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.login_username)).setText(name);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_submit).performClick();
        return a;
    }

    @Test
    public void registeredUserLogsInAndMainShowsTheName() throws Exception {
        // Base-36 nanoTime gives each run a name the shared server has not seen, prefixed with a
        // letter.
        String name = "u" + Long.toString(System.nanoTime(), 36);
        CreateUserActivity create = register(name, "secret1", "secret1");
        AppHost.waitFor(create::isFinishing);
        assertTrue(app.getLogined());
        assertEquals(name, new UserDAO(app).open().getUser().getUsername());
        // A successful registration logs in, stores the user locally and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // Clearing the flag makes the following login the only thing that can set it again.
        app.setLogined(false);
        Intent intent = new Intent(app, StartLoginActivity.class).putExtra("startup", "true");
        StartLoginActivity login = login(intent, name, "secret1");
        AppHost.waitFor(login::isFinishing);
        assertTrue(app.getLogined());
        assertEquals(name + "登录成功", ShadowToast.getTextOfLatestToast());
        // The intent the login started is reused to build MainActivity, so the drawer sees the
        // same extras.
        Intent main = shadowOf(login).getNextStartedActivity();
        // a diary the user has in the cloud is counted in the drawer header
        AppHost.post("/sync/updiary/", null, "username", name, "title", "cloud", "content", "c", "create_time", "1600000000");
        AppHost.bindSyncService();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        NavigationView nav = m.findViewById(R.id.nav_view);
        // The header with the name is the last header view.
        TextView title = nav.getHeaderView(nav.getHeaderCount() - 1).findViewById(R.id.title);
        assertEquals(name, title.getText().toString());
        TextView cloudTotal = nav.getHeaderView(nav.getHeaderCount() - 1).findViewById(R.id.cloudTotal);
        assertTrue(AppHost.waitFor(() -> cloudTotal.getText().toString().equals("1")));
    }

    @Test
    public void registrationRefusesShortAndChineseNamesWithoutAsking() throws Exception {
        // Four characters are refused with the length message.
        CreateUserActivity a = register("abcd", "secret1", "secret1");
        assertEquals(a.getString(R.string.error_invalid_username_length),
                ((EditText) a.findViewById(R.id.editTextUserName)).getError().toString());
        // A name containing Chinese characters gets its own error text.
        a = register("ab用户cde", "secret1", "secret1");
        assertEquals("用户名不能含有中文", ((EditText) a.findViewById(R.id.editTextUserName)).getError().toString());
        // A valid name with mismatched passwords puts the error on the password field.
        a = register("abcdefg", "secret1", "secret2");
        assertEquals(a.getString(R.string.error_invalid_password),
                ((EditText) a.findViewById(R.id.editTextPassword)).getError().toString());
        // The wait gives any reply time to arrive; afterwards there is no login and no started
        // activity for the last form.
        AppHost.run(500);
        assertFalse(app.getLogined());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void takenNameAndWrongPasswordAreRefused() throws Exception {
        String name = "u" + Long.toString(System.nanoTime(), 36);
        CreateUserActivity first = register(name, "secret1", "secret1");
        AppHost.waitFor(first::isFinishing);
        app.setLogined(false);

        // Same name again, with a different password, is refused by the server.
        CreateUserActivity again = register(name, "secret2", "secret2");
        EditText field = again.findViewById(R.id.editTextUserName);
        AppHost.waitFor(() -> field.getError() != null);
        // The refusal shows both a field error and an "already exists" toast, and the form stays
        // open.
        assertEquals(again.getString(R.string.error_createuser), field.getError().toString());
        assertEquals("用户名已存在！", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // A wrong password gives a "login failed" toast, leaves the flag cleared and keeps the
        // login screen open.
        StartLoginActivity login = login(new Intent(app, StartLoginActivity.class), name, "wrong12");
        AppHost.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getLogined());
        assertFalse(login.isFinishing());
    }
}
