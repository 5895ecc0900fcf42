/*
 * Builds the main activity with one magnetometer that has a set name and vendor. It opens the info
 * page first from the starting screen and then from the compass screen. openInfo checks each
 * page's visible description, its two links, its movement method and the sensor labels. It returns
 * the page, so the sample-rate label on the first page can be read.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.pririvo.physicstoolboxsuite.MainKotlinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The info item shows the description of the current sensor screen. */
@RunWith(RobolectricTestRunner.class)
public class DescriptionsTest {

    @Test
    public void infoShowsDescriptionsWithPlainLinksSensorAndSampleRate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(magnetic).setName("Test magnetometer");
        // The vendor is written into the Sensor's private field by reflection, since the shadow
        // call above sets only the name.
        ReflectionHelpers.setField(magnetic, "mVendor", "Test vendor");
        shadowOf(sensors).addSensor(magnetic);
        // With the feature present, the drawer's compass item later opens the compass screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        ActivityController<MainKotlinActivity> main = Robolectric.buildActivity(MainKotlinActivity.class).setup();
        MainKotlinActivity activity = main.get();

        View page = openInfo(activity, MagnetometerFragment.class, R.string.magnetometer_text_desc);
        // Five readings with real sleeps between them give the screen four measured intervals.
        for (int reading = 0; reading < 5; reading++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
            Thread.sleep(25);
        }
        // Four intervals of at least 25 ms (real time): at most 40 Hz.
        String rate = ((TextView) page.findViewById(R.id.sample_rate)).getText().toString();
        // The pattern accepts 1 to 40 Hz.
        assertTrue(rate, rate.matches("Sample rate: ([1-9]|[1-3][0-9]|40) Hz"));
        // Back from a pause, readings arrive again and the count starts over.
        main.pause().resume();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
        // After the restart only one reading has arrived, so the label shows 0 Hz.
        assertEquals("Sample rate: 0 Hz", ((TextView) page.findViewById(R.id.sample_rate)).getText().toString());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Switches to the compass by the drawer; idling runs the fragment transaction before the
        // info item is chosen.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.compass));
        shadowOf(Looper.getMainLooper()).idle();
        openInfo(activity, CompassDescriptionFragment.class, R.string.compass_text_desc);
        main.pause().stop().destroy();
    }

    private static View openInfo(MainKotlinActivity activity, Class<?> page, int text) {
        // The menu item carries only the id, which is all the options handler needs to show the
        // description.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(String.valueOf(shown), page.isInstance(shown));
        View view = shown.getView();
        TextView description = view.findViewById(R.id.textView16);
        Spanned spanned = (Spanned) description.getText();
        // Html.fromHtml of the raw resource drops the markup, so this compares only the visible
        // text; links are checked separately.
        assertEquals(Html.fromHtml(activity.getString(text)).toString(), spanned.toString());
        // Without a LinkMovementMethod the links would not respond to taps.
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(2, links.length);
        for (URLSpan link : links) {
            // The styles over a link, applied in the order the text is drawn.
            TextPaint paint = new TextPaint();
            // A plain URLSpan turns underlining on in updateDrawState, so the check passes only if
            // the styles over the link leave it off in the end.
            for (CharacterStyle style : spanned.getSpans(spanned.getSpanStart(link), spanned.getSpanEnd(link), CharacterStyle.class)) {
                style.updateDrawState(paint);
            }
            assertFalse(paint.isUnderlineText());
        }
        // Both description pages show the same labels, since the magnetometer added above is the
        // only one.
        assertEquals("Sensor: Test magnetometer", ((TextView) view.findViewById(R.id.sensorName)).getText().toString());
        assertEquals("Vendor: Test vendor", ((TextView) view.findViewById(R.id.vendor)).getText().toString());
        return view;
    }
}
