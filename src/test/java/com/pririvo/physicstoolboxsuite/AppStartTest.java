/*
 * Drives the cold start end to end. It resolves the launcher activity from the manifest, starts it
 * and clicks the view reading Skip. It then builds the activity that the intro asked for and
 * expects the Magnetometer title and a MagnetometerFragment2 in fragment_frame. print and collect
 * walk each screen's view tree depth-first and echo its visible texts to standard output, and
 * findText uses the same walk to locate Skip.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.magnetometer.MagnetometerFragment2;

/**
 * The start: Android (Robolectric) launches the manifest's launcher activity, a user skips the intro
 * and reaches the main screen. Each screen's title and visible texts are printed, so
 * `mvn -q test -Dtest=AppStartTest` shows the app running.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntroSkipReachesGraphScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the merged manifest, so no activity class is hard-coded; a
        // manifest without a launcher leaves launch null and fails at getComponent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views exist and are
        // attached before they are searched.
        ActivityController<? extends Activity> intro = Robolectric.buildActivity(launcher, launch).setup();
        print(intro.get());

        // If no view reads exactly Skip, findText returns null and this line throws
        // NullPointerException instead of failing an assertion.
        findText(intro.get().getWindow().getDecorView(), "Skip").performClick();
        // The shadow only records the started intent, so the main screen has to be built by hand
        // from it.
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        assertTrue(intro.get().isFinishing());
        ActivityController<MainKotlinActivity> main =
                Robolectric.buildActivity(MainKotlinActivity.class, next).setup();
        MainKotlinActivity activity = main.get();
        print(activity);

        assertEquals("Magnetometer", activity.titleView.getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame)
                instanceof MagnetometerFragment2);
        main.pause().stop().destroy();
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": ");
        // The cast assumes each printed screen is an AppCompatActivity; any other Activity throws
        // ClassCastException.
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar != null && bar.isShowing()) {
            // A custom TextView in the action bar stands in for the title, so its text is printed
            // instead of getTitle.
            text.append(bar.getCustomView() instanceof TextView ? ((TextView) bar.getCustomView()).getText() : bar.getTitle());
        }
        collect(activity.getWindow().getDecorView(), text);
        System.out.println(text);
    }

    private static void collect(View view, StringBuilder text) {
        // isShown drops views that are gone or invisible themselves or under a hidden parent, and
        // empty texts are skipped, so only readable text is printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static View findText(View view, String wanted) {
        // contentEquals matches any CharSequence, spanned text included; unlike collect,
        // visibility is not checked here.
        if (view instanceof TextView && wanted.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched in order and the first match found depth-first wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
