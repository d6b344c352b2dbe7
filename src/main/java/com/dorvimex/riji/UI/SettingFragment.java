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

        SwitchPreferenceCompat autologin = findPreference("autologin");
        autologin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                myApp.setting_autologin = (Boolean) newValue;
                MyLog.i(TAG, "autologin " + myApp.setting_autologin);
                return true;
            }
        });

        SwitchPreferenceCompat autosync = findPreference("autosync");
        autosync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                myApp.setting_autosync = (Boolean) newValue;
                MyLog.i(TAG, "autosync " + myApp.setting_autosync);
                return true;
            }
        });

        SwitchPreferenceCompat autosave = findPreference("autosave");
        autosave.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                myApp.setting_autosave = (Boolean) newValue;
                MyLog.i(TAG, "autosave " + myApp.setting_autosave);
                return true;
            }
        });
    }
}
