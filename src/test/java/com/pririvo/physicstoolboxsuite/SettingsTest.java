/*
 * Opens the settings activity through the main screen's menu and checks that its list carries
 * every preference key the screens read. It taps gauss to turn it on, then resumes the main screen
 * and feeds one magnetic reading to see the value in the new unit. The main controller is only
 * paused and stopped while settings is open, so returning runs restart and resume as Android
 * would.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen shows the keys the screens read and a change reaches the graph screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsShowKeysAndGaussReachesGraphScreen() {
        ActivityController<MainKotlinActivity> main = MainScreenTest.start(true);
        MainKotlinActivity activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        main.pause().stop();
        ActivityController<PreferencesMagnetometer> settings = Robolectric.buildActivity(
                PreferencesMagnetometer.class, shadowOf(activity).getNextStartedActivity()).setup();
        ListView list = settings.get().getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> keys = new ArrayList<>();
        int gauss = -1;
        // Keys are read in list order and gauss keeps the row to click; if that key is absent, it
        // stays -1 and containsAll fails first.
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(((Preference) adapter.getItem(i)).getKey());
            if ("gauss".equals(keys.get(i))) {
                gauss = i;
            }
        }
        assertTrue(keys.containsAll(Arrays.asList("fastest", "game", "ui", "normal", "gauss",
                "checkboxPrefLocal", "axisMX", "axisMY", "axisMZ", "axisMT",
                "linesmall", "linemedium", "linelarge", "screen_on")));
        // The row view, position and id are passed as a real tap would pass them; the click is
        // expected to turn the stored gauss flag on.
        list.performItemClick(adapter.getView(gauss, null, list), gauss, adapter.getItemId(gauss));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("gauss", false));
        settings.pause().stop().destroy();

        // The same activity instance comes back, so anything it reads on restart or resume sees
        // the new flag.
        main.restart().resume();
        MainScreenTest.idle(activity);
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Magnetic readings are in microtesla and 1 gauss is 100 microtesla, so 50 on x is
        // expected as 0.50, with a trailing space in the text.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {50f, 0f, 0f}).build());
        assertEquals("x: 0.50 ", ((TextView) activity.findViewById(R.id.x_values)).getText().toString());
        main.pause().stop().destroy();
    }
}
