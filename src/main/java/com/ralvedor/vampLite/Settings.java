/*
 * Inflates the preference screen from the preferences XML resource, and edits made there are
 * stored in the app's default shared preferences.
 */
package com.ralvedor.vampLite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen opened from main with the Menu key; main.onResume reads its keys.
 */
public class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
