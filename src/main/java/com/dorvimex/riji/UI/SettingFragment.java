/*
 * Inflates the preference screen from R.xml.preferences and gives the three switches one shared
 * change listener, so each toggle updates MyApplication's matching field at the moment the
 * preference library saves it.
 */
package com.dorvimex.riji.UI;

import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.MyLog;

/**
 * The settings list hosted by SettingActivity. Each switch is stored in the default
 * SharedPreferences ("autologin", "autosync", "autosave", default true), which MyApplication reads
 * at start; a change is also copied into MyApplication's setting_* field so it applies at once.
 */
public class SettingFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingFragment";

    /**
     * Implemented by screens that talk to this fragment (HelpActivity, MyProfileActivity).
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        final MyApplication myApp = (MyApplication) requireActivity().getApplication();

        // One listener for the three switches: the change also reaches myApp at once.
        Preference.OnPreferenceChangeListener apply = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the switch's new Boolean; the cast holds because this listener is
                // set only on the switches below.
                boolean on = (Boolean) newValue;
                // A key outside the three leaves myApp unchanged but is still logged.
                switch (preference.getKey()) {
                    case "autologin":
                        myApp.setting_autologin = on;
                        break;
                    case "autosync":
                        myApp.setting_autosync = on;
                        break;
                    case "autosave":
                        myApp.setting_autosave = on;
                        break;
                }
                MyLog.i(TAG, preference.getKey() + " " + on);
                // Returning true lets the library store the new value; returning false would keep
                // the old one.
                return true;
            }
        };
        for (String key : new String[] {"autologin", "autosync", "autosave"}) {
            // findPreference returns null for a key that is absent from the XML, so each of the
            // three keys must exist there as a SwitchPreferenceCompat, or the next line fails.
            SwitchPreferenceCompat pref = findPreference(key);
            pref.setOnPreferenceChangeListener(apply);
        }
    }
}
