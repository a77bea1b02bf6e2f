/*
 * Loads the settings preferences from XML and ties a SettingsChangeListener to their shared
 * preferences while the screen is in the foreground.
 */
package com.brirovel.screen.Views;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.brirovel.screen.R;

/**
 * The settings screen. While shown, SettingsChangeListener acts on each change of its settings.
 */
public class SettingsActivity extends PreferenceActivity {

    private SettingsChangeListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        mListener = new SettingsChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so changes made while the screen is hidden
        // reach no listener here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
        super.onPause();
    }
}
