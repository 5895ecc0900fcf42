/*
 * Inflates the same activity_about_us layout that AboutActivity uses, as a static screen with no
 * behavior beyond creation.
 */
package com.pririvo.physicstoolboxsuite;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }

}
