/*
 * Process-wide startup hook: on creation it obtains the default shared preferences and sets the
 * dark app theme on the application context.
 */
package com.pririvo.physicstoolboxsuite;

import android.preference.PreferenceManager;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(R.style.AppTheme_Dark);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
