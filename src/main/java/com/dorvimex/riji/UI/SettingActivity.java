/*
 * Hosts the settings list: it sets up a toolbar whose back arrow finishes the screen and, on a
 * first creation only, puts a new SettingFragment into setting_container.
 */
package com.dorvimex.riji.UI;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.R;

/**
 * Settings screen (drawer item nav_setting): a toolbar over SettingFragment.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("设置");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After a recreation the restored fragment is already in the container.
        if (savedInstanceState == null) {
            // replace rather than add, so the container never holds more than one settings
            // fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_container, new SettingFragment())
                    .commit();
        }
    }
}
