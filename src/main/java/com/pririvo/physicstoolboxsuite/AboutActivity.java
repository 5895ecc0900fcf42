/*
 * Shows a static about screen: on creation it only inflates the activity_about_us layout and has
 * no logic of its own.
 */
package com.pririvo.physicstoolboxsuite;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }

}
