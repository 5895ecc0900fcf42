/*
 * Checks the record button on each of the three sensor screens through the SensorScreens helpers.
 * A tap starts recording, readings are sent, and a second tap offers a timestamp name. The name
 * accepted is checked in the files dir, in the fileName preference and in the shared content URI.
 * Leaving a screen mid-recording must release its listener and still write the temporary log.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.widget.EditText;


import com.pririvo.android.physicstoolboxmagnetometer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The record button of each screen: rows of readings to a CSV file, named by the user and shared. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends SensorScreens {

    /**
     * Each test has its own files dir, so FileProvider's cached roots from an earlier test must be
     * cleared.
     */
    @Before
    public void forgetFileRoots() throws Exception {
        SensorScreens.forgetFileProviderRoots();
    }

    @Test
    public void graphScreenRecordsNamesAndShares() throws Exception {
        checkRows(record(R.id.graph, 150));
    }

    @Test
    public void digitalScreenRecordsNamesAndShares() throws Exception {
        checkRows(record(R.id.digital, 150));
    }

    @Test
    public void fourChartScreenRecordsNamesAndShares() throws Exception {
        checkRows(record(R.id.multichart, 150));
    }

    @Test
    public void commaDecimalLocaleGetsSemicolonsAndLocalTimeColumnOnEachScreen() throws Exception {
        // With this setting the time column takes the clock form hh:mm:ss:SSS instead of seconds
        // with six decimals.
        prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
        Locale locale = Locale.getDefault();
        // In the German locale the decimal mark is a comma, so values read 1,00 and fields are
        // split by semicolons.
        Locale.setDefault(Locale.GERMANY);
        try {
            for (int screen : new int[]{R.id.graph, R.id.digital, R.id.multichart}) {
                // One reading per screen gives the header and a single row.
                List<String> lines = record(screen, 1);
                assertEquals("time;Bx;By;Bz;BT", lines.get(0));
                assertTrue(lines.get(1), lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\\d{3};1,00;0,00;0,00;1,00"));
                assertEquals(2, lines.size());
            }
        } finally {
            // Restores the locale, so later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void leavingAScreenWhileRecordingReleasesTheSensorAndWritesTheRows() throws Exception {
        // Each pair leaves one screen for another, so every screen is left once while recording.
        int[][] moves = {{R.id.graph, R.id.digital}, {R.id.digital, R.id.multichart}, {R.id.multichart, R.id.graph}};
        for (int[] move : moves) {
            // The screen fragment is the registered listener, so it is kept to check its release.
            SensorEventListener left = (SensorEventListener) start(move[0]);
            tap(R.id.fab);
            send(1, 0, 0);
            send(2, 0, 0);
            navigate(move[1]);
            assertFalse(shadowOf(sensors).hasListener(left));
            List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "accelerometer_log.csv").toPath());
            assertEquals("time,Bx,By,Bz,BT", lines.get(0));
            // Header plus the two readings sent.
            assertEquals(3, lines.size());
            // Ends here, because the next pass builds a new activity.
            end();
        }
    }

    /** Header, then the readings sent, in order: the batch of 100 and the rest written at stop. */
    private static void checkRows(List<String> lines) {
        assertEquals("time,Bx,By,Bz,BT", lines.get(0));
        // 150 rows pass one batch of 100 and leave 50 for the stop.
        assertEquals(151, lines.size());
        for (int i = 1; i <= 150; i++) {
            // Reading i has Bx = i and zeros for y and z, so the total BT is also i.
            assertTrue(lines.get(i), lines.get(i).matches("\\d+\\.\\d{6}," + i + "\\.00,0\\.00,0\\.00," + i + "\\.00"));
        }
    }

    /**
     * Taps record on the screen, sends readings (i, 0, 0) for i = 1..rows, taps it again, accepts
     * the suggested timestamp name changed to NAME and checks the file's name, the stored name and
     * the share; returns the lines of NAME.csv.
     */
    private List<String> record(int screen, int rows) throws Exception {
        start(screen);
        tap(R.id.fab);
        for (int i = 1; i <= rows; i++) {
            send(i, 0, 0);
        }
        tap(R.id.fab);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The suggested name is made of digits grouped by the pattern.
        assertTrue(name.getText().toString(), name.getText().toString().matches("\\d{4}-\\d\\d-\\d{4}\\.\\d\\d\\.\\d\\d"));
        name.setText("NAME");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted save and share work.
        idle();

        assertFalse(new File(app.getFilesDir(), "accelerometer_log.csv").exists());
        assertEquals("NAME.csv", prefs.getString("fileName", null));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.android.physicstoolboxmagnetometer.provider/files/NAME.csv", uri.toString());
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "NAME.csv").toPath());
        // Ended here, so each record call starts a new activity; the @After end then finds no
        // controller.
        end();
        return lines;
    }
}
