/*
 * Tests the graph screen, and the moves to the other two screens, through the SensorScreens
 * helpers. Readings show in the labels at once and reach the chart's series through a background
 * task, which waitFor polls in real time. Preferences are committed before start, so the screen
 * has them when it is created. The chart's dataset and renderer are reached by reflection: series
 * 0 holds x and series 3 the total.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphScreenTest extends SensorScreens {

    @Test
    public void readingsShowInLabelsAndReachTheChartWithAnAxisSwitchedOff() throws Exception {
        // The switched-off x axis keeps its series and renderer, drawn transparent, so the indices
        // of the other series don't move.
        prefs.edit().putBoolean("axisMX", false).commit();
        start(R.id.graph);
        send(30, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals("y: 40.00 ", text(R.id.y_values));
        assertEquals(" = 50.00", text(R.id.valueg));

        // Index 3 is the total, 50 for the reading 30, 40, 0.
        XYSeries total = ((XYMultipleSeriesDataset) chart(R.id.chart, "dataset")).getSeriesAt(3);
        waitFor(() -> total.getItemCount() > 0);
        assertEquals(50, total.getY(0), 1e-9);
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart(R.id.chart, "renderer");
        assertEquals(Color.TRANSPARENT, renderer.getSeriesRendererAt(0).getColor());
        assertEquals(Color.WHITE, renderer.getSeriesRendererAt(3).getColor());
        assertEquals("Magnetic field (µT)", field(renderer, "yTitle"));
    }

    @Test
    public void gaussSettingShowsGaussOnLabelsChartAndAxisTitle() throws Exception {
        // 30 µT is 0.30 G and the total of 50 µT is 0.50 G.
        prefs.edit().putBoolean("gauss", true).commit();
        start(R.id.graph);
        send(30, 40, 0);
        assertEquals("x: 0.30 ", text(R.id.x_values));
        assertEquals(" = 0.50", text(R.id.valueg));

        XYSeries x = ((XYMultipleSeriesDataset) chart(R.id.chart, "dataset")).getSeriesAt(0);
        waitFor(() -> x.getItemCount() > 0);
        assertEquals(0.30, x.getY(0), 1e-6);
        assertEquals("Magnetic field (G)", field(chart(R.id.chart, "renderer"), "yTitle"));
    }

    @Test
    public void gaussWithTheNormalRatePlotsGaussBetweenTheOnceASecondRefreshes() throws Exception {
        // Even with the normal rate chosen, the plotted point must already be in gauss.
        prefs.edit().putBoolean("gauss", true).putBoolean("normal", true).commit();
        start(R.id.graph);
        send(30, 40, 0);
        XYSeries x = ((XYMultipleSeriesDataset) chart(R.id.chart, "dataset")).getSeriesAt(0);
        waitFor(() -> x.getItemCount() > 0);
        assertEquals(0.30, x.getY(0), 1e-6);
    }

    @Test
    public void gameSamplingRateAloneStillFeedsTheGraphAndDigitalScreens() {
        prefs.edit().putBoolean("game", true).commit();
        start(R.id.graph);
        send(30, 40, 0);
        assertEquals(" = 50.00", text(R.id.valueg));
        // The digital screen is fed by a new reading sent after the move.
        navigate(R.id.digital);
        send(30, 40, 0);
        assertEquals("50.00 µT", text(R.id.textView7));
    }

    @Test
    public void pauseFreezesLabelsResumeMovesThemAndRestartGivesAFreshGraph() {
        // The first screen is kept, so after the restart it can be told apart from the new one.
        Fragment graph = start(R.id.graph);
        send(30, 40, 0);
        tap(R.id.imageButton);
        // Sent while paused: the labels must keep 30 and 50.
        send(1, 2, 2);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals(" = 50.00", text(R.id.valueg));
        tap(R.id.imageButton);
        // Resumed, 1, 2, 2 shows with magnitude sqrt(1 + 4 + 4) = 3.
        send(1, 2, 2);
        assertEquals("x: 1.00 ", text(R.id.x_values));
        assertEquals(" = 3.00", text(R.id.valueg));

        tap(R.id.restart_button);
        assertTrue(screen() instanceof MagnetometerFragment2);
        // Restart builds a new graph fragment whose labels start empty.
        assertNotSame(graph, screen());
        assertEquals("", text(R.id.x_values));
    }

    @Test
    public void bottomNavigationMovesBetweenTheThreeScreens() {
        start(R.id.graph);
        // Together with the start on the graph, this order goes between each pair of screens in
        // both directions.
        int[] items = {R.id.digital, R.id.multichart, R.id.graph, R.id.multichart, R.id.digital, R.id.graph};
        Class<?>[] screens = {DigitalMagnetometerFragment.class, MagnetometerFragment3.class,
                MagnetometerFragment2.class, MagnetometerFragment3.class,
                DigitalMagnetometerFragment.class, MagnetometerFragment2.class};
        for (int i = 0; i < items.length; i++) {
            navigate(items[i]);
            assertEquals(screens[i], screen().getClass());
        }
    }
}
