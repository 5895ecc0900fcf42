/*
 * Drives the compass screen of the main activity under Robolectric. start registers fake sensors,
 * marks the compass feature present and builds the activity. openCompass selects the drawer's
 * compass item and runs the main looper, and send pushes one reading to the registered listeners.
 * settle then advances simulated looper time so the screen's periodic update can move the shown
 * heading toward the reading. Each test calls start before anything else, and end tears the
 * activity down after each one.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.pririvo.physicstoolboxsuite.MainKotlinActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The compass screen reached from the drawer, fed by the sensors it registers for. */
@RunWith(RobolectricTestRunner.class)
public class CompassScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The sensor manager whose shadow holds the added sensors and hands events to every registered
     * listener; send finds its sensor here by type.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private ActivityController<MainKotlinActivity> main;

    /**
     * Sensors are added before the activity is built, so the screen can find them when it
     * registers; a test may clear the feature afterwards to change what the drawer item opens.
     */
    private void start(int... sensorTypes) {
        for (int type : sensorTypes) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        setCompassFeature(true);
        main = Robolectric.buildActivity(MainKotlinActivity.class).setup();
    }

    private void setCompassFeature(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, present);
    }

    /**
     * Calls the activity's drawer handler directly instead of tapping the drawer; idling the main
     * looper runs the pending fragment transaction so findFragmentById returns the new screen.
     */
    private Fragment openCompass() {
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.compass));
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /**
     * The event carries the default sensor of the given type, which start must have added; for the
     * orientation type the values are azimuth, pitch and roll in degrees.
     */
    private void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    /** Runs the update loop for 3 s, noting each heading shown; returns the last. */
    private String settle(Fragment compass, Set<String> seen) {
        TextView heading = compass.getView().findViewById(R.id.headingTextView);
        // 150 ticks of 20 ms make 3 s of simulated time; sampling after each tick puts the
        // in-between headings into seen.
        for (int tick = 0; tick < 150; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            seen.add(heading.getText().toString());
        }
        return heading.getText().toString();
    }

    @After
    public void end() {
        // Lifecycle calls in order; main is set by start, which every test here calls.
        main.pause().stop().destroy();
    }

    @Test
    public void orientationReadingTurnsHeadingAndDialTheShortWay() {
        start(Sensor.TYPE_ORIENTATION);
        Fragment compass = openCompass();
        Set<String> seen = new HashSet<>();
        send(Sensor.TYPE_ORIENTATION, 90, 0, 0);
        String heading = settle(compass, seen);
        // Accepts 89 or 90, since the eased heading may stop just short of the reading.
        assertTrue(heading, heading.matches("(89|90)° E"));
        float[] turned = {0};
        // The canvas keeps the first nonzero rotation it receives, so the dial's turn is recorded
        // and the 30-degree tick turns that follow it don't overwrite it.
        compass.getView().findViewById(R.id.compass).draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                if (turned[0] == 0) {
                    turned[0] = degrees;
                }
            }
        });
        // Facing east, the dial's north points left: turned by -90, that is 270.
        assertEquals(270, turned[0], 1);

        // From 90 to 350 the short way runs back through 0, 100 degrees, rather than 260 degrees
        // through 180.
        send(Sensor.TYPE_ORIENTATION, 350, 0, 0);
        heading = settle(compass, seen);
        assertTrue(heading, heading.matches("(349|350)° N"));
        // North to east and east to 350 both take the short way: south is never passed.
        for (String shown : seen) {
            assertFalse(shown, shown.endsWith(" S"));
        }
    }

    @Test
    public void gravityAndMagneticFieldGiveTheTrueHeading() {
        // No orientation sensor here, so the heading has to come from gravity and magnetic field
        // together.
        start(Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD);
        Fragment compass = openCompass();
        // Both readings are sent before settle runs, so the screen has a gravity and a field value
        // when its update loop works out the heading.
        send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        // Lying flat with north along -x: the top of the device points east.
        send(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
        String heading = settle(compass, new HashSet<>());
        assertTrue(heading, heading.matches("(89|90)° E"));
    }

    @Test
    public void compassItemNeedsTheFeatureAsksPortraitAndCalibrates() {
        // The activity starts in landscape, so the portrait request checked later is a change the
        // compass screen makes.
        RuntimeEnvironment.setQualifiers("+land");
        start(Sensor.TYPE_ORIENTATION);
        // The feature is cleared after the activity is built: the drawer's compass item then opens
        // the graph screen with a not-detected dialog.
        setCompassFeature(false);
        assertTrue(openCompass() instanceof MagnetometerFragment2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.magnetometer_not_detected),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // No toast yet, so the portrait notice asserted below comes only with the compass screen.
        assertNull(ShadowToast.getTextOfLatestToast());

        setCompassFeature(true);
        Fragment compass = openCompass();
        assertTrue(compass instanceof CompassFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
        assertEquals(app.getString(R.string.compass_portrait), ShadowToast.getTextOfLatestToast());

        // Calibrate opens a dialog whose custom view holds the steps text as its first child.
        compass.getView().findViewById(R.id.calibrateButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup custom = dialog.findViewById(R.id.custom);
        assertEquals(app.getString(R.string.calibrate_steps), ((TextView) custom.getChildAt(0)).getText().toString());
    }
}
