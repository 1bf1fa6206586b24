/*
 * Shows the app's settings screen, filling it from the counter_preferences XML resource each time
 * the activity is created.
 */
package de.seldania.cashcounter.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.util.PreferenceConsts;

/**
 * Preference page.
 */
public class CounterPreferenceActivity extends PreferenceActivity implements PreferenceConsts {
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.counter_preferences);
    }
}
