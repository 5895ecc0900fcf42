package com.pririvo.physicstoolboxsuite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pririvo.android.physicstoolboxmagnetometer.R;

/** Settings screen; it writes the default preferences the fragments read. */
@SuppressWarnings("deprecation")
public class PreferencesMagnetometer extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}
