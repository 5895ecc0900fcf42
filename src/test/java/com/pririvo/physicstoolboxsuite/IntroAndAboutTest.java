/*
 * Runs the intro twice, once leaving by Done and once by the get_started label. Each run checks
 * the slide fragments, the bar and separator colours, and that the exit starts MainKotlinActivity
 * and finishes the intro. A second case opens three about activities after confirming each is in
 * the manifest, and expects the same visible text in each. shown is the shared depth-first search
 * and matches only visible TextViews.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.magnetometer.IntroFragment;
import app.magnetometer.SecondSlideFragment;

/** The intro slides (Done and getStarted) and the about screens. */
@RunWith(RobolectricTestRunner.class)
public class IntroAndAboutTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void introSlidesThenDoneOrGetStartedOpenTheMainScreen() {
        // The second label is read from resources, so both exits are expected to lead to the same
        // place whatever that string holds.
        for (String button : new String[] {"Done", app.getString(R.string.get_started)}) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Confirms that the launcher is Intro, so the run covers the screen a user sees first.
            assertEquals(Intro.class.getName(), launch.getComponent().getClassName());
            Intro intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
            View root = intro.getWindow().getDecorView();
            // Index 0 assumes the manager holds one slide fragment at a time.
            assertTrue(intro.getSupportFragmentManager().getFragments().get(0) instanceof IntroFragment);
            assertTrue(shown(root, app.getString(R.string.intro_title)) != null);

            // Skip's parent is taken to be the button bar and the bar's parent the vertical
            // column; the separator is expected to be the child just above the bar.
            View bar = (View) shown(root, "Skip").getParent();
            ViewGroup column = (ViewGroup) bar.getParent();
            // The ColorDrawable casts hold only when the colours were applied as plain background
            // colours.
            assertEquals(0xFFD32F2F, ((ColorDrawable) bar.getBackground()).getColor());
            View separator = column.getChildAt(column.indexOfChild(bar) - 1);
            assertEquals(0xFF2196F3, ((ColorDrawable) separator.getBackground()).getColor());

            shown(root, "Next").performClick();
            // The slide change is a fragment transaction committed asynchronously, so the main
            // looper is idled before the new fragment is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(intro.getSupportFragmentManager().getFragments().get(0) instanceof SecondSlideFragment);
            assertTrue(shown(root, app.getString(R.string.intro2_title)) != null);

            // On the last slide, Done is expected to be visible; shown matches only shown views,
            // so this click also proves that.
            shown(root, button).performClick();
            Intent next = shadowOf(intro).getNextStartedActivity();
            assertEquals(MainKotlinActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(intro.isFinishing());
        }
    }

    @Test
    public void aboutScreensShowTheirText() throws Exception {
        for (Class<? extends Activity> screen : List.of(AboutActivity.class, AboutActivityPlay.class, AboutUsActivity.class)) {
            Intent intent = new Intent(app, screen);
            // Throws unless the manifest registers the screen.
            app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            ActivityController<? extends Activity> about = Robolectric.buildActivity(screen, intent).setup();
            // All three screens must contain a view with this id that shows the same string
            // resource.
            TextView text = about.get().findViewById(R.id.chrystianTextView);
            assertTrue(text.isShown());
            assertEquals(app.getString(R.string.chrystian), text.getText().toString());
            about.pause().stop().destroy();
        }
    }

    /** The shown TextView (or button) with this text, or null. */
    private static View shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The loop condition folds in the ViewGroup check, so leaf views end without a cast; the
        // first match in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
