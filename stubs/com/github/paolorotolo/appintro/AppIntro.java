// Small stand-in for the AppIntro library's AppIntro activity: the registry's only build is for the
// old support library and cannot take this app's androidx fragments. Written from its one caller,
// com.pririvo.physicstoolboxsuite.Intro.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows added slides one at a time above a separator and a bottom bar with Skip, Next and Done.
 * The first slide added is shown at once; Next moves on and gives way to Done on the last slide.
 */
public abstract class AppIntro extends AppCompatActivity {

    private static final String CONTAINER_ID = "appintro.containerId";

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private boolean fade;
    private int containerId;
    private View separator;
    private LinearLayout bar;
    private Button next;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        // Slides restored after recreation look for the container by its old id, so it is kept.
        containerId = savedInstanceState != null
                ? savedInstanceState.getInt(CONTAINER_ID) : View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        bar = new LinearLayout(this);
        Button skip = addButton("Skip");
        next = addButton("Next");
        done = addButton("Done");
        skip.setOnClickListener(v -> onSkipPressed());
        next.setOnClickListener(v -> showSlide(current + 1));
        done.setOnClickListener(v -> onDonePressed());
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CONTAINER_ID, containerId);
    }

    private Button addButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (current < 0) {
            showSlide(0);
        } else {
            updateButtons();
        }
    }

    private void showSlide(int index) {
        if (index >= slides.size()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fade) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(containerId, slides.get(index)).commit();
        current = index;
        updateButtons();
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void onSkipPressed() {
    }

    public void onDonePressed() {
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    /** Later slide changes fade out the old slide and fade in the new one. */
    public void setFadeAnimation() {
        fade = true;
    }

}
