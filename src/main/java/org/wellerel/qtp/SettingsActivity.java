/*
 * Binds one switch to the "settings_auto_syn" key in the "setting" preferences: it shows the
 * stored value, true when none is stored, and each toggle is saved at once.
 */
package org.wellerel.qtp;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

/**
 * The "setting" preferences: automatic sync (on unless turned off).
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
        SwitchCompat autoSyn = findViewById(R.id.settings_auto_syn);
        autoSyn.setChecked(setting.getBoolean("settings_auto_syn", true));
        // apply writes in the background, so toggling does not wait for the disk.
        autoSyn.setOnCheckedChangeListener((button, checked) ->
                setting.edit().putBoolean("settings_auto_syn", checked).apply());
    }
}
