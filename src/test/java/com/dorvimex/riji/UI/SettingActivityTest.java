/*
 * Checks the settings screen's three switches: "autologin", "autosync" and "autosave" all start
 * on. Each click flips the value under the same key in the default SharedPreferences and the
 * matching public setting_* field on MyApplication at the same time. A second click restores both.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The settings (SettingActivity, SettingFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Each switch stores its default preference and changes MyApplication's setting_* at once; on again restores both. */
    @Test
    public void switchesChangePreferencesAndAppAtOnce() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets the fragment transaction posted during setup run, so findFragmentById returns the
        // SettingFragment.
        ShadowLooper.idleMainLooper();
        SettingFragment fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.setting_container);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String key : new String[]{"autologin", "autosync", "autosave"}) {
            SwitchPreferenceCompat sw = fragment.findPreference(key);
            assertTrue(key, sw.isChecked());
            sw.performClick();
            // The fallback passed to getBoolean is the opposite of the expected value, so a key
            // that was never written fails the check.
            assertFalse(key, prefs.getBoolean(key, true));
            assertFalse(key, setting(app, key));
            sw.performClick();
            assertTrue(key, prefs.getBoolean(key, false));
            assertTrue(key, setting(app, key));
        }
    }

    /**
     * Maps a key to its MyApplication field. Any key other than the first two reads
     * setting_autosave.
     */
    private static boolean setting(MyApplication app, String key) {
        return key.equals("autologin") ? app.setting_autologin : key.equals("autosync") ? app.setting_autosync : app.setting_autosave;
    }
}
