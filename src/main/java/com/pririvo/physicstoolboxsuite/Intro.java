/*
 * Runs a two-slide AppIntro introduction and then hands off to MainKotlinActivity. Skip, done and
 * the getStarted view callback all leave the same way. That exit starts the main screen and
 * finishes this activity, so back does not return to the slides.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro;

import app.magnetometer.IntroFragment;
import app.magnetometer.SecondSlideFragment;

public class Intro extends AppIntro {

    private void startMainActivity() {
        startActivity(new Intent(this, MainKotlinActivity.class));
        finish();
    }

    public void getStarted(View v) {
        startMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides are shown in the order they are added: the intro slide first, then the second
        // slide.
        addSlide(new IntroFragment());
        addSlide(new SecondSlideFragment());

        getSupportActionBar().hide();
        // Both colors are parsed from hex strings each time the activity is created.
        setBarColor(Color.parseColor("#d32f2f"));
        setSeparatorColor(Color.parseColor("#2196F3"));

        setFadeAnimation();
    }

    @Override
    public void onSkipPressed() {
        startMainActivity();
    }

    @Override
    public void onDonePressed() {
        startMainActivity();
    }

}
