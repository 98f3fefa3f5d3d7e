package com.syvovo.tpm2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The screen behind the action com.syvovo.tpm2.PREFS: the currency ("currencykey") and sound
// ("soundpref") that Setup and Game read from the default SharedPreferences.
public class Prefs extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
