/*
 * Shows a static screen by inflating the activity_about_us_play layout on creation; the activity
 * does nothing beyond that.
 */
package com.pririvo.physicstoolboxsuite;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class AboutActivityPlay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_play);
    }

}
