package app.magnetometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.pririvo.physicstoolboxsuite.MainKotlinActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The app started as a user starts it, a magnetometer to feed, and the screen in fragment_frame. */
abstract class SensorScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SensorManager sensors;
    ActivityController<MainKotlinActivity> controller;

    @Before
    public void addMagnetometer() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
    }

    /** Ends the activity, so that no screen task outlives the test. */
    @After
    public void end() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Starts the main screen (the graph) and moves by the bottom navigation to the given item. */
    Fragment start(int navigationItem) {
        controller = Robolectric.buildActivity(MainKotlinActivity.class).setup();
        if (navigationItem != R.id.graph) {
            navigate(navigationItem);
        }
        return screen();
    }

    void navigate(int navigationItem) {
        ((BottomNavigationView) view(R.id.bottom_navigation)).setSelectedItemId(navigationItem);
        idle();
    }

    Fragment screen() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    View view(int id) {
        return screen().requireView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    void send(float x, float y, float z) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s of real time for the screen's background task to bring the condition about. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The chart drawn in a container view, and the dataset or renderer it draws. */
    Object chart(int container, String part) throws ReflectiveOperationException {
        return field(((ViewGroup) view(container)).getChildAt(0), part);
    }

    /** FileProvider keeps each authority's files root in a static map; each test has its own files dir. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
