/*
 * Runs the digital readout and four-chart screens through the SensorScreens helpers. Each reading
 * shows its components and its magnitude: for 30, 40, 0 that is sqrt(900 + 1600) = 50. Chart
 * series fill on a background task, so the test polls them with waitFor.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitalAndFourChartTest extends SensorScreens {

    @Test
    public void digitalReadoutShowsMagnitudeWithUnitAndPauseFreezesIt() {
        start(R.id.digital);
        send(30, 40, 0);
        assertEquals("50.00 µT", text(R.id.textView7));
        // Paused, the reading 1, 2, 2 (magnitude 3) must leave 50.00 on screen.
        tap(R.id.imageButton);
        send(1, 2, 2);
        assertEquals("50.00 µT", text(R.id.textView7));
        tap(R.id.imageButton);

        // The pause and resume let the screen read the setting again; 50 µT is 0.50 G at 100 µT
        // per gauss.
        prefs.edit().putBoolean("gauss", true).commit();
        controller.pause().resume();
        send(30, 40, 0);
        assertEquals("0.50 G", text(R.id.textView7));
    }

    @Test
    public void fourChartsGetTheirReadingsAndLineWidthAndRestartGoesToTheGraph() throws Exception {
        // Committed before start, so the charts take the wider line of 4.
        prefs.edit().putBoolean("linelarge", true).commit();
        start(R.id.multichart);
        send(30, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals("y: 40.00 ", text(R.id.y_values));
        assertEquals("z: 0.00       ", text(R.id.z_values));
        assertEquals(" = 50.00", text(R.id.valueg));

        int[] charts = {R.id.xchart, R.id.ychart, R.id.zchart, R.id.totalchart};
        double[] values = {30, 40, 0, 50};
        for (int i = 0; i < charts.length; i++) {
            XYSeries series = ((XYMultipleSeriesDataset) chart(charts[i], "dataset")).getSeriesAt(0);
            // Polls in real time until the background task has put the first point into this
            // chart's series.
            waitFor(() -> series.getItemCount() > 0);
            assertEquals(values[i], series.getY(0), 1e-9);
            XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart(charts[i], "renderer");
            assertEquals(4f, renderer.getSeriesRendererAt(0).getLineWidth(), 0f);
        }

        // Restart swaps the four charts for the graph screen.
        tap(R.id.restart_button);
        assertTrue(screen() instanceof MagnetometerFragment2);
    }
}
