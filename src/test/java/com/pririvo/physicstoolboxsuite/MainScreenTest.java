/*
 * Covers the main activity's navigation. It checks the drawer opened by the home item, the toolbar
 * button and Back, and the drawer items that swap the fragment in fragment_frame. It also checks
 * the dialog shown when the compass feature is absent and the settings, info, load and
 * orientation-lock menu items. start and idle are public and reused by SettingsTest. start sets up
 * the sensor and the feature flag before creation, and idle settles the drawer after each
 * interaction.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.magnetometer.CompassDescriptionFragment;
import app.magnetometer.CompassFragment;
import app.magnetometer.MagnetometerFragment;
import app.magnetometer.MagnetometerFragment2;

/** The main screen, its drawer, Back and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The sensor and the feature flag are set before buildActivity, so they are already in place
     * when the activity is created.
     */
    public static ActivityController<MainKotlinActivity> start(boolean compass) {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A magnetic-field sensor is added in both cases; only FEATURE_SENSOR_COMPASS varies with
        // the compass argument.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
        return Robolectric.buildActivity(MainKotlinActivity.class).setup();
    }

    /** Robolectric draws nothing, so the drawer's slide is settled by the computeScroll a frame would run. */
    public static void idle(MainKotlinActivity activity) {
        // A second of looper time runs callbacks due in that window; computeScroll then advances
        // the drawer's drag helper, and a final idle runs whatever it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer(activity).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DrawerLayout drawer(MainKotlinActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    private static Fragment shown(MainKotlinActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    private static void tapDrawerItem(MainKotlinActivity activity, int id) {
        // Opening the drawer first means the later closed-drawer assertions show that the item
        // handler closed it.
        drawer(activity).openDrawer(GravityCompat.START);
        idle(activity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the navigation view's item listener as a tap would; flag 0
        // adds no special behaviour.
        nav.getMenu().performIdentifierAction(id, 0);
        idle(activity);
    }

    @Test
    public void drawerToggleOpensDrawerFromHomeAndToolbarButton() {
        ActivityController<MainKotlinActivity> main = start(true);
        MainKotlinActivity activity = main.get();
        // android.R.id.home is the action bar home item, which the drawer toggle is expected to
        // handle.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle(activity);
        assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));
        drawer(activity).closeDrawer(GravityCompat.START);
        idle(activity);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Child 0 is taken to be the toolbar's navigation button; if a title view came first, this
        // click would do nothing and the assertion would fail.
        toolbar.getChildAt(0).performClick();
        idle(activity);
        assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));
        main.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "land")
    public void drawerItemsShowScreensAndCloseDrawer() {
        ActivityController<MainKotlinActivity> main = start(true);
        MainKotlinActivity activity = main.get();
        tapDrawerItem(activity, R.id.compass);
        assertTrue(shown(activity) instanceof CompassFragment);
        assertEquals("Compass", activity.titleView.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(activity.getString(R.string.compass_portrait), ShadowToast.getTextOfLatestToast());
        assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
        tapDrawerItem(activity, R.id.magnetometer);
        assertTrue(shown(activity) instanceof MagnetometerFragment2);
        assertEquals("Magnetometer", activity.titleView.getText().toString());
        assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
        main.pause().stop().destroy();
    }

    @Test
    public void drawerItemsWithoutCompassFeatureShowNotDetectedDialog() {
        ActivityController<MainKotlinActivity> main = start(false);
        MainKotlinActivity activity = main.get();
        // Without the feature, both items are expected to give the not-detected dialog and leave
        // the default MagnetometerFragment2 in place.
        for (int id : new int[] {R.id.compass, R.id.magnetometer}) {
            // The earlier latest dialog is kept so that assertNotSame proves this tap opened a new
            // dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            tapDrawerItem(activity, id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotSame(before, dialog);
            assertEquals(activity.getString(R.string.magnetometer_not_detected),
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertTrue(shown(activity) instanceof MagnetometerFragment2);
            assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
        }
        main.pause().stop().destroy();
    }

    @Test
    public void backOpensDrawerThenFinishes() {
        ActivityController<MainKotlinActivity> main = start(true);
        MainKotlinActivity activity = main.get();
        // With the drawer closed, Back is expected to open it; a second Back with the drawer open
        // finishes the activity.
        activity.onBackPressed();
        idle(activity);
        assertTrue(drawer(activity).isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        main.pause().stop().destroy();
    }

    @Test
    public void optionsMenuSettingsInfoLoadAndPortraitLock() {
        ActivityController<MainKotlinActivity> main = start(true);
        MainKotlinActivity activity = main.get();
        // From the graph screen, settings starts PreferencesMagnetometer, and it still does after
        // info swaps in MagnetometerFragment.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesMagnetometer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        idle(activity);
        assertTrue(shown(activity) instanceof MagnetometerFragment);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesMagnetometer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapDrawerItem(activity, R.id.compass);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes each intent it returns, so null means the compass
        // screen's settings item started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        idle(activity);
        assertTrue(shown(activity) instanceof CompassDescriptionFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_load_file);
        // The fresh test environment holds no saved files, so the load item is expected to show
        // the empty_folder dialog.
        Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.empty_folder),
                ((TextView) empty.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Each tap flips the lock: first to landscape with 1 stored under orientation, then back
        // to portrait with 0.
        shadowOf(activity).clickMenuItem(R.id.menu_portrait_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // -1 is only the fallback for a missing key, so reading 1 proves the key was written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("orientation", -1));
        // A newly built activity reads the stored value at creation, which shows the lock lasts
        // beyond the activity that set it.
        ActivityController<MainKotlinActivity> again = Robolectric.buildActivity(MainKotlinActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.get().getRequestedOrientation());
        again.pause().stop().destroy();
        shadowOf(activity).clickMenuItem(R.id.menu_portrait_lock);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("orientation", -1));
        main.pause().stop().destroy();
    }
}
