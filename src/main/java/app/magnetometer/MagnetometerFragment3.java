/*
 * Reads the device's magnetic field sensor, shows the x, y, z components and their magnitude as
 * text and as four scrolling line charts, and can record the readings to a CSV file that is shared
 * once recording stops. onSensorChanged keeps the newest components and magnitude in fields,
 * appends rows to recordBuffer while recording, and writes the buffer out every 100 rows.
 * ChartUpdateTask wakes every 100 ms in the background, advances its own clock and scrolls the
 * axes, then onProgressUpdate on the UI thread plots the newest stored sample. The sensor
 * callback, the task and the pause and record buttons all share sensorX/Y/Z, magnitude,
 * pauseToggle, recordingState and timeOffset. onCreateView must run before onResume, because the
 * renderers and series it builds are what onResume turns into chart views; onPause cancels the
 * task and onResume starts a fresh one.
 */
package app.magnetometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class MagnetometerFragment3 extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Used only for the time column of a recorded row, with six decimal places, while the field
     * values use the two-decimal shortFormat.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000000");  //allows units of final data to be displayed more precisely in the export


    /**
     * Set from System.nanoTime() when recording starts; onSensorChanged subtracts it from the
     * current nanoTime and divides by 1e9 to get seconds since the start.
     */
    double startTime = 0;
    /**
     * Chart clock in seconds, advanced by 0.1 on each 100 ms tick of ChartUpdateTask whether or
     * not the display is paused; it is not tied to sensor timestamps and supplies the x coordinate
     * of each plotted point.
     */
    double elapsedTime;
    double elapsedSeconds = 0;
    /**
     * Opened on the first press of the record button and closed on the second press, or in
     * onDestroyView if the view goes away while recording.
     */
    private BufferedWriter writer;
    /**
     * Starts as a timestamp with its whitespace removed and is later replaced by the name typed in
     * the dialog with ".csv" appended.
     */
    private String fileName;
    String timeText;

    double magnitude;
    /**
     * Rows added to recordBuffer since it was last written out; each row adds five strings, and at
     * 100 rows the buffer is appended to the writer and emptied.
     */
    private int bufferedRows;

    /**
     * Column separator for the CSV, chosen in loadPreferences so that it differs from the locale's
     * decimal separator used by the formatted numbers.
     */
    String separator;

    char decimalSeparator;

    private XYMultipleSeriesDataset xDataset = new XYMultipleSeriesDataset();
    private GraphicalView xChart;
    /**
     * When true, the time column holds the wall-clock time of day instead of seconds since
     * recording started.
     */
    boolean useLocalTime;

    private XYMultipleSeriesRenderer xChartRenderer = new XYMultipleSeriesRenderer();
    private XYSeries xSeries;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();

    private XYMultipleSeriesRenderer yChartRenderer = new XYMultipleSeriesRenderer();
    private XYSeries ySeries;
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset yDataset = new XYMultipleSeriesDataset();
    private GraphicalView yChart;
    /**
     * This renderer, not yRenderer, is the one configureYChart adds for the y series, and it is
     * the one whose line width onResume changes.
     */
    public XYSeriesRenderer yLineRenderer = new XYSeriesRenderer();


    private XYMultipleSeriesRenderer zChartRenderer = new XYMultipleSeriesRenderer();
    private XYSeries zSeries;
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset zDataset = new XYMultipleSeriesDataset();
    private GraphicalView zChart;
    public XYSeriesRenderer zLineRenderer = new XYSeriesRenderer();

    private XYMultipleSeriesRenderer totalChartRenderer = new XYMultipleSeriesRenderer();

    private XYSeries totalSeries;
    public XYSeriesRenderer magnitudeRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset totalDataset = new XYMultipleSeriesDataset();
    private GraphicalView totalChart;
    /**
     * Renderer added for the total series in configureTotalChart; onResume sets its width along
     * with the three component lines.
     */
    public XYSeriesRenderer totalLineRenderer = new XYSeriesRenderer();



    /**
     * Recreated in each onResume, because one AsyncTask instance can be executed only once; it is
     * cancelled in onPause and showGraphFragment.
     */
    protected ChartUpdateTask dataTask;
    InputMethodManager inputMethodManager;

    DecimalFormat shortFormat = new DecimalFormat("0.00");

    /**
     * Read from preferences; each one that is true causes onResume to register the sensor listener
     * at the matching rate.
     */
    private boolean fastestMode, gameMode, normalMode, uiMode;

    /**
     * Uptime in milliseconds when the display was paused; set back to 0 on resume.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    /**
     * Seconds of pause so far, subtracted from elapsedTime when points are plotted, so the graphs
     * close the gap left while paused.
     */
    long timeOffset = 0;


    private String totalText;
    float rawValue;

    TextView xLabel, yLabel, zLabel, totalLabel;


    /**
     * The recording checks in onSensorChanged require this to be non-negative; with its default of
     * 0 the check passes.
     */
    double gateValue;

    /**
     * Newest field components, in microtesla or converted to gauss, written by onSensorChanged and
     * read by onProgressUpdate when plotting.
     */
    private float sensorX = 0, sensorY = 0, sensorZ = 0;
    /**
     * Holds fragments of CSV rows: time, x, y, z each followed by the separator, then the total
     * followed by a newline, five strings per row.
     */
    ArrayList<String> recordBuffer = new ArrayList<>();

    /**
     * 0 while the display is live, 1 while it is paused; it reaches 2 only inside the pause
     * handler, which sets it straight back to 0.
     */
    public int pauseToggle = 0;

    /**
     * 1 locks the activity to landscape; any other stored value locks it to portrait.
     */
    int orientationSetting = 0;

    /**
     * 0 when idle and 1 while recording; the record handler moves it to 2 only while stopping and
     * then returns it to 0.
     */
    int recordingState = 0;
    /**
     * When true, readings are divided by 100 before display and recording, which converts
     * microtesla to gauss.
     */
    boolean gaussUnits;

    /**
     * The separator starts as a comma and is recomputed from the locale by loadPreferences
     * whenever the record button is pressed.
     */
    public MagnetometerFragment3() {
        fileName = "";
        separator = ",";
        bufferedRows = 0;
    }

    /**
     * Stops the chart task and the sensor listener first, so no further ticks or sensor events
     * reach this fragment's charts and labels, then puts MagnetometerFragment2 in its place in
     * fragment_frame.
     */
    private void showGraphFragment() {

        dataTask.cancel(true);
        sensorManager.unregisterListener(this);

        MagnetometerFragment2 graphFragment = new MagnetometerFragment2();
        FragmentManager magFM = getFragmentManager();
        magFM.beginTransaction()
                .replace(R.id.fragment_frame, graphFragment)
                .commit();
    }


    /**
     * Called on every press of the record button, so the separator and the time mode are current
     * when the header and the rows are written.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        DecimalFormatSymbols sym = new DecimalFormatSymbols();



        // Uses the default locale's symbols, the same ones the DecimalFormat fields use when they
        // format values.
        decimalSeparator = sym.getDecimalSeparator();       //detect device's decimal separator


        // With a comma as the decimal separator a row reads like "1,500000;12,34;…" instead of
        // putting commas in two roles; any other decimal separator leaves the previous value, a
        // comma by default.
        if (decimalSeparator == ',') {
            separator = ";";                              //use semicolon as separator if decimal separator is a comma
        }
        if (decimalSeparator == '.') {
            separator = ",";                               //use comma as separator if decimal separator is a period
        }

        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);

        // Rate flags are read here as well as in onResume, but only onResume registers the
        // listener with them.
        fastestMode = sharedPref.getBoolean("fastest", false);
        gameMode = sharedPref.getBoolean("game", false);
        uiMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);

    }

    /**
     * Sets text sizes and margins for the total-field chart from the screen density, styles it,
     * and adds its only series with its renderer; the chart view itself is built from these in
     * onResume.
     */
    public void configureTotalChart() {

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // Only exact density buckets match a case, so for example a 420 dpi screen takes the
        // default branch with 30-point text.
        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                totalChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                totalChartRenderer.setAxisTitleTextSize(14f);
                totalChartRenderer.setChartTitleTextSize(14f);
                totalChartRenderer.setLabelsTextSize(14f);
                totalChartRenderer.setLegendTextSize(14f);

                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                totalChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                totalChartRenderer.setAxisTitleTextSize(14f);
                totalChartRenderer.setChartTitleTextSize(14f);
                totalChartRenderer.setLabelsTextSize(14f);
                totalChartRenderer.setLegendTextSize(14f);

                break;
            case DisplayMetrics.DENSITY_TV:
                totalChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                totalChartRenderer.setAxisTitleTextSize(30f);
                totalChartRenderer.setChartTitleTextSize(30f);
                totalChartRenderer.setLabelsTextSize(30f);
                totalChartRenderer.setLegendTextSize(30f);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                totalChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                totalChartRenderer.setAxisTitleTextSize(21f);
                totalChartRenderer.setChartTitleTextSize(21f);
                totalChartRenderer.setLabelsTextSize(21f);
                totalChartRenderer.setLegendTextSize(21f);

                break;
            case DisplayMetrics.DENSITY_XHIGH:
                totalChartRenderer.setMargins(new int[]{20, 30, 25, 0});
                totalChartRenderer.setAxisTitleTextSize(30f);
                totalChartRenderer.setChartTitleTextSize(30f);
                totalChartRenderer.setLabelsTextSize(30f);
                totalChartRenderer.setLegendTextSize(30f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                totalChartRenderer.setMargins(new int[]{20, 40, 40, 0});
                totalChartRenderer.setAxisTitleTextSize(36f);
                totalChartRenderer.setChartTitleTextSize(36f);
                totalChartRenderer.setLabelsTextSize(36f);
                totalChartRenderer.setLegendTextSize(36f);

                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                totalChartRenderer.setMargins(new int[]{20, 75, 75, 0});
                totalChartRenderer.setAxisTitleTextSize(55f);
                totalChartRenderer.setChartTitleTextSize(55f);
                totalChartRenderer.setLabelsTextSize(55f);
                totalChartRenderer.setLegendTextSize(55f);
                break;
            default:
                totalChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                totalChartRenderer.setAxisTitleTextSize(30f);
                totalChartRenderer.setChartTitleTextSize(30f);
                totalChartRenderer.setLabelsTextSize(30f);
                totalChartRenderer.setLegendTextSize(30f);

                break;
        }
        // Densities strictly between 480 and 640 dpi, such as 560, first take the default branch
        // and are then raised here to 55-point text.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            totalChartRenderer.setMargins(new int[]{20, 55, 75, 0});
            totalChartRenderer.setAxisTitleTextSize(55f);
            totalChartRenderer.setChartTitleTextSize(55f);
            totalChartRenderer.setLabelsTextSize(55f);
            totalChartRenderer.setLegendTextSize(55f);

        }


        totalChartRenderer.setFitLegend(true);                   //creates legend to identify data series
        totalChartRenderer.setApplyBackgroundColor(true);
        totalChartRenderer.setBackgroundColor(Color.rgb(33, 33, 33));
        totalChartRenderer.setXTitle(getString(R.string.time));
        totalChartRenderer.setShowGrid(true);
        totalChartRenderer.setClickEnabled(true);                //allow viewing data points by tapping chart
        totalChartRenderer.setMarginsColor(Color.rgb(33, 33, 33));
        totalChartRenderer.setAxesColor(Color.WHITE);
        totalChartRenderer.setPanEnabled(true, true);
        totalChartRenderer.setZoomEnabled(true, true);
        totalChartRenderer.setYLabelsAlign(Paint.Align.LEFT);
        totalLineRenderer.setColor(Color.WHITE);
        totalChartRenderer.addSeriesRenderer(totalLineRenderer);
        // This series becomes series 0 of totalDataset, the index from which ChartUpdateTask and
        // onProgressUpdate read it.
        totalSeries = new XYSeries("total");
        totalLineRenderer.setLineWidth(2f);
        totalDataset.addSeries(totalSeries);

    }

    /**
     * Builds the y-component chart in the same way as the total chart: density-based sizes,
     * styling, and one series with its renderer in yDataset.
     */
    public void configureYChart() {

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                yChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                yChartRenderer.setAxisTitleTextSize(14f);
                yChartRenderer.setChartTitleTextSize(14f);
                yChartRenderer.setLabelsTextSize(14f);
                yChartRenderer.setLegendTextSize(14f);

                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                yChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                yChartRenderer.setAxisTitleTextSize(14f);
                yChartRenderer.setChartTitleTextSize(14f);
                yChartRenderer.setLabelsTextSize(14f);
                yChartRenderer.setLegendTextSize(14f);

                break;
            // Unlike the other charts, the y chart uses the wide 75-pixel margins for TV density
            // and for the default branch.
            case DisplayMetrics.DENSITY_TV:
                yChartRenderer.setMargins(new int[]{20, 75, 75, 0});
                yChartRenderer.setAxisTitleTextSize(30f);
                yChartRenderer.setChartTitleTextSize(30f);
                yChartRenderer.setLabelsTextSize(30f);
                yChartRenderer.setLegendTextSize(30f);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                yChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                yChartRenderer.setAxisTitleTextSize(21f);
                yChartRenderer.setChartTitleTextSize(21f);
                yChartRenderer.setLabelsTextSize(21f);
                yChartRenderer.setLegendTextSize(21f);

                break;
            case DisplayMetrics.DENSITY_XHIGH:
                yChartRenderer.setMargins(new int[]{20, 30, 25, 0});
                yChartRenderer.setAxisTitleTextSize(30f);
                yChartRenderer.setChartTitleTextSize(30f);
                yChartRenderer.setLabelsTextSize(30f);
                yChartRenderer.setLegendTextSize(30f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                yChartRenderer.setMargins(new int[]{20, 40, 40, 0});
                yChartRenderer.setAxisTitleTextSize(36f);
                yChartRenderer.setChartTitleTextSize(36f);
                yChartRenderer.setLabelsTextSize(36f);
                yChartRenderer.setLegendTextSize(36f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                yChartRenderer.setMargins(new int[]{20, 75, 75, 0});
                yChartRenderer.setAxisTitleTextSize(55f);
                yChartRenderer.setChartTitleTextSize(55f);
                yChartRenderer.setLabelsTextSize(55f);
                yChartRenderer.setLegendTextSize(55f);
                break;
            default:
                yChartRenderer.setMargins(new int[]{20, 75, 75, 0});
                yChartRenderer.setAxisTitleTextSize(30f);
                yChartRenderer.setChartTitleTextSize(30f);
                yChartRenderer.setLabelsTextSize(30f);
                yChartRenderer.setLegendTextSize(30f);
                break;
        }
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            yChartRenderer.setMargins(new int[]{20, 75, 75, 0});
            yChartRenderer.setAxisTitleTextSize(55f);
            yChartRenderer.setChartTitleTextSize(55f);
            yChartRenderer.setLabelsTextSize(55f);
            yChartRenderer.setLegendTextSize(55f);

        }


        yChartRenderer.setFitLegend(true);                   //creates legend to identify data series
        yChartRenderer.setApplyBackgroundColor(true);
        yChartRenderer.setBackgroundColor(Color.rgb(33, 33, 33));
        // onResume overwrites this Y title with the field or gauss title once it has read the
        // units preference.
        yChartRenderer.setYTitle(getString(R.string.angular_rad));
        yChartRenderer.setShowGrid(true);
        yChartRenderer.setClickEnabled(true);                //allow viewing data points by tapping chart
        yChartRenderer.setMarginsColor(Color.rgb(33, 33, 33));
        yChartRenderer.setAxesColor(Color.WHITE);
        yChartRenderer.setPanEnabled(true, true);
        yChartRenderer.setZoomEnabled(true, true);
        yChartRenderer.setYLabelsAlign(Paint.Align.LEFT);
        yLineRenderer.setColor(Color.rgb(76, 175, 80));
        // add single renderer to multiple renderer
        yChartRenderer.addSeriesRenderer(yLineRenderer);
        ySeries = new XYSeries("y");
        yLineRenderer.setLineWidth(2f);
        yDataset.addSeries(ySeries);

    }

    /**
     * Builds the z-component chart like the others, except that it sets neither an X nor a Y axis
     * title.
     */
    public void configureZChart() {

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                zChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                zChartRenderer.setAxisTitleTextSize(14f);
                zChartRenderer.setChartTitleTextSize(14f);
                zChartRenderer.setLabelsTextSize(14f);
                zChartRenderer.setLegendTextSize(14f);

                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                zChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                zChartRenderer.setAxisTitleTextSize(14f);
                zChartRenderer.setChartTitleTextSize(14f);
                zChartRenderer.setLabelsTextSize(14f);
                zChartRenderer.setLegendTextSize(14f);

                break;
            case DisplayMetrics.DENSITY_TV:
                zChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                zChartRenderer.setAxisTitleTextSize(30f);
                zChartRenderer.setChartTitleTextSize(30f);
                zChartRenderer.setLabelsTextSize(30f);
                zChartRenderer.setLegendTextSize(30f);

                break;

            case DisplayMetrics.DENSITY_HIGH:
                zChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                zChartRenderer.setAxisTitleTextSize(21f);
                zChartRenderer.setChartTitleTextSize(21f);
                zChartRenderer.setLabelsTextSize(21f);
                zChartRenderer.setLegendTextSize(21f);

                break;
            case DisplayMetrics.DENSITY_XHIGH:
                zChartRenderer.setMargins(new int[]{20, 30, 25, 0});
                zChartRenderer.setAxisTitleTextSize(30f);
                zChartRenderer.setChartTitleTextSize(30f);
                zChartRenderer.setLabelsTextSize(30f);
                zChartRenderer.setLegendTextSize(30f);

                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                zChartRenderer.setMargins(new int[]{20, 40, 40, 0});
                zChartRenderer.setAxisTitleTextSize(36f);
                zChartRenderer.setChartTitleTextSize(36f);
                zChartRenderer.setLabelsTextSize(36f);
                zChartRenderer.setLegendTextSize(36f);

                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                zChartRenderer.setMargins(new int[]{20, 75, 75, 0});
                zChartRenderer.setAxisTitleTextSize(55f);
                zChartRenderer.setChartTitleTextSize(55f);
                zChartRenderer.setLabelsTextSize(55f);
                zChartRenderer.setLegendTextSize(55f);

                break;
            default:
                zChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                zChartRenderer.setAxisTitleTextSize(30f);
                zChartRenderer.setChartTitleTextSize(30f);
                zChartRenderer.setLabelsTextSize(30f);
                zChartRenderer.setLegendTextSize(30f);

                break;
        }
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            zChartRenderer.setMargins(new int[]{20, 55, 75, 0});
            zChartRenderer.setAxisTitleTextSize(55f);
            zChartRenderer.setChartTitleTextSize(55f);
            zChartRenderer.setLabelsTextSize(55f);
            zChartRenderer.setLegendTextSize(55f);

        }


        zChartRenderer.setFitLegend(true);                   //creates legend to identify data series
        zChartRenderer.setApplyBackgroundColor(true);
        zChartRenderer.setBackgroundColor(Color.rgb(33, 33, 33));
        zChartRenderer.setShowGrid(true);
        zChartRenderer.setClickEnabled(true);                //allow viewing data points by tapping chart
        zChartRenderer.setMarginsColor(Color.rgb(33, 33, 33));
        zChartRenderer.setAxesColor(Color.WHITE);
        zChartRenderer.setPanEnabled(true, true);
        zChartRenderer.setZoomEnabled(true, true);
        zChartRenderer.setYLabelsAlign(Paint.Align.LEFT);
        zLineRenderer.setColor(Color.rgb(33, 150, 243));
        zChartRenderer.addSeriesRenderer(zLineRenderer);
        zSeries = new XYSeries("z");
        zLineRenderer.setLineWidth(2f);
        zDataset.addSeries(zSeries);

    }

    /**
     * Accuracy changes are ignored; each reading is shown and recorded as it arrives.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Inflates the layout, wires bottom navigation, the text labels, the record, pause and restart
     * buttons, and warns when the device lacks a compass feature, then configures all four chart
     * renderers and series. The chart views are left to onResume, which needs getView() to find
     * their containers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View magView = inflater.inflate(R.layout.fragment_magnetometer_g_x_y_z, container, false);

        BottomNavigationView bottomNavigationView = magView.findViewById(R.id.bottom_navigation);
        bottomNavigationView
                .setOnNavigationItemSelectedListener(    //Set the different click listeners on the buttons in the bottom navigation bar
                        new BottomNavigationView.OnNavigationItemSelectedListener() {
                            @Override
                            public boolean onNavigationItemSelected(MenuItem item) {
                                // Only the digital and graph items lead anywhere; any other item
                                // leaves selectedFragment null and nothing is replaced.
                                Fragment selectedFragment = null;    //Initialize null fragment
                                int itemId = item.getItemId();
                                if (itemId == R.id.digital) {
                                    selectedFragment = new DigitalMagnetometerFragment();
                                } else if (itemId == R.id.graph) {
                                    selectedFragment = new MagnetometerFragment2();
                                }


                                if (selectedFragment != null) {    //Insert the chosen fragment
                                    FragmentManager magFM = getFragmentManager();
                                    magFM.beginTransaction()
                                            .replace(R.id.fragment_frame, selectedFragment)
                                            .commit();
                                }
                                // Returning false leaves the tapped item unmarked as selected,
                                // since this fragment is replaced anyway.
                                return false;
                            }
                        });

        xLabel = magView.findViewById(R.id.x_values);

        yLabel = magView.findViewById(R.id.y_values);

        zLabel = magView.findViewById(R.id.z_values);

        totalLabel = magView.findViewById(R.id.valueg);


        // The listener is registered in onResume, not here, so it is matched with the unregister
        // in onPause.
        sensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);// Get an instance of the SensorManager
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        useLocalTime = appPrefs.getBoolean("checkboxPrefLocal", false);


        // The dialog only informs; the fragment goes on to set up its charts and still registers
        // for the magnetic field sensor.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_COMPASS)) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getString(R.string.magnetometer_not_detected));
            builder.setMessage(getString(R.string.no_magnetometer));
            builder.setPositiveButton("OK", null);
            builder.show();
        }

        xChartRenderer.setExternalZoomEnabled(true);
        final FloatingActionButton fab = magView.findViewById(R.id.fab);
        final ImageButton pauseButton = magView.findViewById(R.id.imageButton);
        final ImageButton restartButton = magView.findViewById(R.id.restart_button);



        // The orientation is applied every time the view is created, so a changed preference takes
        // effect the next time the screen opens.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientationSetting = sharedPref.getInt("orientation", orientationSetting);

        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Queues a layout request on the button's message queue, to run after the current pass
        // instead of during it.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() { //programming the floating action button to record data
            @Override
            public void onClick(View v) {

                // Each press moves the state on by one: 0 to 1 starts a recording, 1 to 2 stops it
                // and resets the state to 0.
                recordingState++;

                // Must run before the header is written, so the header and the later rows use the
                // same separator.
                loadPreferences();

                // The log has a fixed name in internal storage; FileWriter without append
                // truncates it, so each new recording overwrites the previous unrenamed log.
                File dataLog = new File(requireContext().getFilesDir(),"accelerometer_log.csv");

                if (recordingState == 1) { //start recording toggle the first time button is pressed

                    // The "yyyy-MM-dd HH.mm.ss" pattern has one space, and removing whitespace
                    // joins the date and time into a single token that becomes the suggested file
                    // name.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = (sdf.format(cal.getTime()));
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Taken before the file is opened; onSensorChanged measures each row's time
                    // from this instant.
                    startTime = System.nanoTime();

                    // Writes the header "time,Bx,By,Bz,BT", or the same with semicolons; an open
                    // or write failure is only logged.
                    try {
                        writer = new BufferedWriter(new FileWriter(dataLog));
                        writer.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stopping: the last rows that never filled a batch of 100 are written, then the
                // file is closed.
                if (recordingState == 2) {   //stop recording and show pop up window the second time button is pressed

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        StringBuilder sb = new StringBuilder();
                        for (String line : recordBuffer) {
                            sb.append(line);
                        }
                        writer.append(sb.toString());
                        writer.flush();
                        writer.close();
                        recordBuffer.clear();
                        // The state is also reset below, whether or not writing succeeded.
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }


                    // Asks for a file name, prefilled with the timestamp made when recording
                    // started.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so inputText equals fileName.
                    String inputText = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(inputText);
                    builder.setView(input);

                    // On OK, the fixed-name log is renamed to the typed name plus ".csv" in the
                    // same directory, the name is saved under "fileName", and the file is offered
                    // to other apps through a content URI.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileName = input.getText().toString();

                            fileName = fileName + ".csv";
                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString("fileName", fileName);
                            editor.apply();

                            final File dataLog2 = new File(requireContext().getFilesDir(), fileName);

                            // A failed rename is only printed; sharing continues with the new
                            // name.
                            boolean success = dataLog.renameTo(dataLog2);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                            }
                            // FileProvider turns the internal file into a content URI under the
                            // given authority, which the read-permission flag lets the receiving
                            // app open.
                            Uri path = FileProvider.getUriForFile(getContext(),
                                    "com.example.android.physicstoolboxmagnetometer.provider",
                                    dataLog2);

                            Intent intent = new Intent(Intent.ACTION_SEND);  //prepare intent to share data file as attachment to common destinations

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //grants read access to the file to the receiving application
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                            intent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, path);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });


                    // The dialog is not modal for this code: the lines after show() run at once,
                    // before the user confirms.
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


                    // Resets to the idle state whether or not the dialog is confirmed, so the next
                    // press starts a new recording. A paused display is resumed as its button does.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    recordBuffer.clear();
                    // callOnClick raises pauseToggle from 1 to 2, so the pause handler takes its
                    // resume branch, adding the paused time to timeOffset and restoring the pause
                    // icon.
                    if (pauseToggle == 1) pauseButton.callOnClick();
                    pauseToggle = 0;

                }

            }
        });

        // First press pauses the live labels and charts and notes the uptime; second press resumes
        // and turns the pause length into whole seconds added to timeOffset.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pauseToggle++;


                // While paused, onSensorChanged records no rows and stops updating the labels, and
                // onProgressUpdate adds no points.
                if (pauseToggle == 1) { //pause the live display the first time the button is pressed
                    pauseButton.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }

                if (pauseToggle == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseToggle = 0;

                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Integer arithmetic truncates: with timeOffset 0 a 2500 ms pause gives (2500
                    // + 0) / 1000 = 2, so timeOffset becomes 2; a following 1800 ms pause gives
                    // (1800 + 2) / 1000 = 1, so timeOffset becomes 3.
                    pausedSeconds = pauseEndMillis - pauseStartMillis;
                    pausedSeconds = pausedSeconds + timeOffset;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;

                    // elapsedTime keeps advancing during a pause, so subtracting this offset when
                    // plotting pulls later points back toward the last point drawn before the
                    // pause.
                    timeOffset = timeOffset + pausedSeconds;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }


                }
            }

        });

        // Leaving for the graph fragment stops the task and listener first through
        // showGraphFragment.
        restartButton.setOnClickListener(new View.OnClickListener() {      //switch to the graph fragment when button is pressed
            @Override
            public void onClick(View view) {
                showGraphFragment();
            }
        });


        // The x chart uses its own margin table, wider than the other charts at high densities,
        // such as 65 and 105 pixels at 640 dpi.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;


        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                xChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                xChartRenderer.setAxisTitleTextSize(14f);
                xChartRenderer.setChartTitleTextSize(14f);
                xChartRenderer.setLabelsTextSize(14f);
                xChartRenderer.setLegendTextSize(14f);


                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                xChartRenderer.setMargins(new int[]{20, 30, 15, 0});
                xChartRenderer.setAxisTitleTextSize(14f);
                xChartRenderer.setChartTitleTextSize(14f);
                xChartRenderer.setLabelsTextSize(14f);
                xChartRenderer.setLegendTextSize(14f);

                break;
            case DisplayMetrics.DENSITY_TV:
                xChartRenderer.setMargins(new int[]{20, 35, 25, 0});
                xChartRenderer.setAxisTitleTextSize(30f);
                xChartRenderer.setChartTitleTextSize(30f);
                xChartRenderer.setLabelsTextSize(30f);
                xChartRenderer.setLegendTextSize(30f);

                break;

            case DisplayMetrics.DENSITY_HIGH:
                xChartRenderer.setMargins(new int[]{20, 35, 25, 0});
                xChartRenderer.setAxisTitleTextSize(21f);
                xChartRenderer.setChartTitleTextSize(21f);
                xChartRenderer.setLabelsTextSize(21f);
                xChartRenderer.setLegendTextSize(21f);


                break;

            case DisplayMetrics.DENSITY_XHIGH:
                xChartRenderer.setMargins(new int[]{20, 30, 25, 0});
                xChartRenderer.setAxisTitleTextSize(30f);
                xChartRenderer.setChartTitleTextSize(30f);
                xChartRenderer.setLabelsTextSize(30f);
                xChartRenderer.setLegendTextSize(30f);


                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                xChartRenderer.setMargins(new int[]{20, 45, 50, 0});
                xChartRenderer.setAxisTitleTextSize(36f);
                xChartRenderer.setChartTitleTextSize(36f);
                xChartRenderer.setLabelsTextSize(36f);
                xChartRenderer.setLegendTextSize(36f);

                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                xChartRenderer.setMargins(new int[]{20, 65, 105, 0});
                xChartRenderer.setAxisTitleTextSize(55f);
                xChartRenderer.setChartTitleTextSize(55f);
                xChartRenderer.setLabelsTextSize(55f);
                xChartRenderer.setLegendTextSize(55f);

                break;


            default:
                xChartRenderer.setMargins(new int[]{20, 35, 25, 0});
                xChartRenderer.setAxisTitleTextSize(30f);
                xChartRenderer.setChartTitleTextSize(30f);
                xChartRenderer.setLabelsTextSize(30f);
                xChartRenderer.setLegendTextSize(30f);

                break;
        }
        // Densities between 480 and 640 dpi, such as 560, fall to the default branch and are then
        // raised here to the 640 dpi settings.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            xChartRenderer.setMargins(new int[]{20, 65, 105, 0});
            xChartRenderer.setAxisTitleTextSize(55f);
            xChartRenderer.setChartTitleTextSize(55f);
            xChartRenderer.setLabelsTextSize(55f);
            xChartRenderer.setLegendTextSize(55f);

        }


        xChartRenderer.setFitLegend(true);                   //creates legend to identify data series
        // Only the x chart gets a chart title; the others show just their axes and legends.
        xChartRenderer.setChartTitle(getString(R.string.magnetic_vs_time));
        xChartRenderer.setApplyBackgroundColor(true);
        xChartRenderer.setBackgroundColor(Color.rgb(33, 33, 33));
        xChartRenderer.setShowGrid(true);
        xChartRenderer.setClickEnabled(true);                //allow viewing data points by tapping chart
        xChartRenderer.setMarginsColor(Color.rgb(33, 33, 33));
        xChartRenderer.setAxesColor(Color.WHITE);
        xChartRenderer.setPanEnabled(true, true);
        xChartRenderer.setZoomEnabled(true, true);

        xChartRenderer.setYLabelsAlign(Paint.Align.LEFT);


        // On a first creation gaussUnits is still false here, because it is read from preferences
        // only in onResume, which sets the y title again.
        if (gaussUnits == true) {
            yChartRenderer.setYTitle(getString(R.string.magnetic_gauss));
        }
        xRenderer.setColor(Color.rgb(211, 47, 47));

        xChartRenderer.addSeriesRenderer(xRenderer);
        // Series 0 of xDataset; the background task reads its maximum X to decide the visible
        // range for all four charts.
        xSeries = new XYSeries("x");
        xDataset.addSeries(xSeries);



        // These calls must come before onResume, which builds chart views from the datasets and
        // renderers they fill.
        configureYChart();

        configureZChart();

        configureTotalChart();


        return magView;

    }

    /**
     * onPause keeps the listener while recording. Once the screen is left it is released, and the
     * rows still buffered are written before the log is closed.
     */
    @Override
    public void onDestroyView() {
        // The writer is open only while recordingState is 1; after a normal stop it is already
        // closed, so nothing is written here.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                // Rows are appended one string at a time and are not cleared from the buffer here.
                for (String line : recordBuffer) {
                    writer.append(line);
                }
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
        }
        super.onDestroyView();
    }

    /**
     * Cancelling interrupts the task's sleep; its loop then reaches the isCancelled check and
     * returns, so charts stop updating while the fragment is not visible.
     */
    @Override
    public void onPause() {

        dataTask.cancel(true);
        // During a recording the listener stays registered, so rows keep being buffered and
        // written while the fragment is paused, though the charts do not move.
        if (recordingState != 1) {  //do not pause recording sensor data if in the middle of recording
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // A task that is still running from before is cancelled, so only one update loop drives
        // the charts.
        if (dataTask == null || dataTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Do nothing
        } else {
            dataTask.cancel(true);
        }

        dataTask = new ChartUpdateTask();
        // The task is started before the chart views below exist; onProgressUpdate checks each
        // chart for null before repainting it.
        dataTask.execute(getActivity().getApplicationContext());

        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime = appPrefs.getBoolean("checkboxPrefLocal", false);

        fastestMode = appPrefs.getBoolean("fastest", false);
        gameMode = appPrefs.getBoolean("game", false);
        uiMode = appPrefs.getBoolean("ui", false);
        normalMode = appPrefs.getBoolean("normal", false);



        // Width starts at 2 and each set flag overrides in the order small, medium, large, so if
        // several are set the last one wins: small and large together give 4.
        boolean lineS = appPrefs.getBoolean("linesmall", false);
        boolean lineM = appPrefs.getBoolean("linemedium", false);
        boolean lineL = appPrefs.getBoolean("linelarge", false);


        // Keeping the screen on is applied to the whole activity window and is cleared again when
        // the preference is off.
        boolean screenStayOn = appPrefs.getBoolean("screen_on", false);  //get preference for device to stay on while graph is visible

        if (screenStayOn) {

            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // Units are read on every resume, and onSensorChanged uses them on the next reading;
        // points already plotted keep their old units.
        gaussUnits = appPrefs.getBoolean("gauss", false);

        yChartRenderer.setYTitle(getString(R.string.magnetic_field));
        if (gaussUnits == true) {
            yChartRenderer.setYTitle(getString(R.string.magnetic_gauss));
        }

        xRenderer.setLineWidth(2f);     //initialize line size, and change size according to settings in preferences menu
        yLineRenderer.setLineWidth(2f);
        zLineRenderer.setLineWidth(2f);
        totalLineRenderer.setLineWidth(2f);

        if (lineS) {
            xRenderer.setLineWidth(1f);
            yLineRenderer.setLineWidth(1f);
            zLineRenderer.setLineWidth(1f);
            totalLineRenderer.setLineWidth(1f);
        }

        if (lineM) {
            xRenderer.setLineWidth(2f);
            yLineRenderer.setLineWidth(2f);
            zLineRenderer.setLineWidth(2f);
            totalLineRenderer.setLineWidth(2f);
        }

        if (lineL) {
            xRenderer.setLineWidth(4f);
            yLineRenderer.setLineWidth(4f);
            zLineRenderer.setLineWidth(4f);
            totalLineRenderer.setLineWidth(4f);
        }

        // Each chart view is created once per fragment instance; the null check stops a resume
        // from adding a second view to the same container.
        if (xChart == null) {
            LinearLayout xchartContainer = getView().findViewById(R.id.xchart);
            xChart = ChartFactory.getLineChartView(getActivity(), xDataset, xChartRenderer);


            xChartRenderer.setClickEnabled(true);

            // Returns true, consuming the long press, only when the last touch selected a data
            // point; otherwise the press passes on.
            xChart.setOnLongClickListener(new View.OnLongClickListener() {    //long click is handled only when a data point is selected


                @Override
                public boolean onLongClick(View v) {
                    SeriesSelection selection = xChart.getCurrentSeriesAndPoint();
                    return selection != null;
                }
            });


            // Zoom and pan listeners are registered with empty bodies; the axis range that
            // ChartUpdateTask reads reflects any zoom or pan the user applies.
            xChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            xChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });

            // Containers come from the layout inflated in onCreateView, so getView() must not be
            // null here.
            xchartContainer.addView(xChart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }


        // Same setup as the x chart, for the y component.
        if (yChart == null) {
            LinearLayout ychartContainer = getView().findViewById(R.id.ychart);
            yChart = ChartFactory.getLineChartView(getActivity(), yDataset, yChartRenderer);
            yChartRenderer.setClickEnabled(true);
            yChart.setOnLongClickListener(new View.OnLongClickListener() {    //long click is handled only when a data point is selected
                @Override
                public boolean onLongClick(View v) {
                    SeriesSelection selection = yChart.getCurrentSeriesAndPoint();
                    return selection != null;
                }
            });


            yChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            yChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });

            ychartContainer.addView(yChart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Same setup as the x chart, for the z component.
        if (zChart == null) {
            LinearLayout zchartContainer = getView().findViewById(R.id.zchart);
            zChart = ChartFactory.getLineChartView(getActivity(), zDataset, zChartRenderer);
            zChartRenderer.setClickEnabled(true);
            zChart.setOnLongClickListener(new View.OnLongClickListener() {    //long click is handled only when a data point is selected
                @Override
                public boolean onLongClick(View v) {
                    SeriesSelection selection = zChart.getCurrentSeriesAndPoint();
                    return selection != null;
                }
            });


            zChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            zChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });

            zchartContainer.addView(zChart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Same setup as the x chart, for the total field magnitude.
        if (totalChart == null) {
            LinearLayout totalchartContainer = getView().findViewById(R.id.totalchart);
            totalChart = ChartFactory.getLineChartView(getActivity(), totalDataset, totalChartRenderer);
            totalChartRenderer.setClickEnabled(true);
            totalChart.setOnLongClickListener(new View.OnLongClickListener() {    //long click is handled only when a data point is selected
                @Override
                public boolean onLongClick(View v) {
                    SeriesSelection selection = totalChart.getCurrentSeriesAndPoint();
                    return selection != null;
                }
            });


            totalChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            totalChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });

            totalchartContainer.addView(totalChart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        /*************************** below determines which magnetometer rates to enable based on preferences *********************************************/
        if (fastestMode || normalMode || uiMode || gameMode) {

            if (fastestMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (gameMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }

            if (uiMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }

    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        // A magnetic field event carries the three axis components in microtesla at indexes 0 to
        // 2.
        sensorX = event.values[0];
        sensorY = event.values[1];
        sensorZ = event.values[2];

        // Divides by 100 to convert to gauss: 45 µT becomes 0.45 G.
        if (gaussUnits == true) {

            sensorX = sensorX / 100;
            sensorY = sensorY / 100;
            sensorZ = sensorZ / 100;
        }


        // shortFormat uses the locale's decimal separator, which is why loadPreferences picks a
        // different column separator.
        String xString = shortFormat.format(sensorX);       // Convert float to string
        String yString = shortFormat.format(sensorY);       // Convert float to string
        String zString = shortFormat.format(sensorZ);       // Convert float to string
        // Magnitude of the vector: components (30, 40, 0) give sqrt(900 + 1600 + 0) = 50, shown as
        // "50.00".
        magnitude = Math.sqrt(sensorX * sensorX + sensorY * sensorY + sensorZ * sensorZ);
        totalText = shortFormat.format(magnitude);

        // Rows are recorded only while recording and not paused; this branch gives the time since
        // the start, so 1.5e9 ns becomes "1.500000", and it keeps counting through pauses.
        if ((recordingState == 1) && (pauseToggle == 0) && (gateValue >= 0) && (useLocalTime == false)) { //write whenever data is valid
            elapsedSeconds = (System.nanoTime() - startTime) / 1000000000;
            timeText = preciseFormat.format(elapsedSeconds);
            recordBuffer.add(timeText + separator);                     //insert string built from new magnetic data before writing to the file
            recordBuffer.add(xString + separator);
            recordBuffer.add(yString + separator);
            recordBuffer.add(zString + separator);
            recordBuffer.add(totalText + "\n");
            bufferedRows++;

        }

        // The wall-clock variant stamps each row with hours, minutes, seconds and milliseconds,
        // separated by colons.
        if ((recordingState == 1) && (pauseToggle == 0) && (gateValue >= 0) && (useLocalTime == true)) { //write whenever data is valid

            DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
            Date today = new Date();
            String timeText = df.format(today);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(xString + separator);
            recordBuffer.add(yString + separator);
            recordBuffer.add(zString + separator);
            recordBuffer.add(totalText + "\n");
            bufferedRows++;
        }

        // At exactly 100 rows, 500 buffered strings are joined and appended to the writer; the
        // BufferedWriter decides when they reach the file, and close() on stop writes the rest.
        if (bufferedRows == 100) {
            StringBuilder sb = new StringBuilder();
            for (String line : recordBuffer) {
                sb.append(line);
            }

            try {
                writer.append(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedRows = 0;
            recordBuffer.clear();
        }

        // While paused the labels keep the last values shown before the pause.
        if (pauseToggle != 1) {
            xLabel.setText("x: " + xString + " ");
            yLabel.setText("y: " + yString + " ");
            zLabel.setText("z: " + zString + "       ");
            totalLabel.setText(" = " + totalText);
        }
    }

    /**
     * Drives chart updates: doInBackground loops on a 100 ms sleep until cancelled, adjusting axis
     * ranges and publishing progress, and onProgressUpdate runs on the UI thread to add points and
     * repaint.
     */
    protected class ChartUpdateTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {        //perform calculations not requiring UI interaction
            // The counter is passed with each progress call, but onProgressUpdate does not use it.
            int counter = 0;
            while (true) {
                // An interrupt from cancel(true) lands in the catch below; the outer loop then
                // starts another pass, which returns at the isCancelled check.
                try {
                    while (true) {
                        Thread.sleep(100);               //update rate is 100 ms


                        // Current visible ranges; a value of plus or minus Double.MAX_VALUE is
                        // treated as no range set.
                        double xMax = xChartRenderer.getXAxisMax();   //get the current X max value of chart
                        double xMin = xChartRenderer.getXAxisMin();   //get the current X min value of chart

                        double yMax = yChartRenderer.getXAxisMax();   //get the current X max value of chart
                        double yMin = yChartRenderer.getXAxisMin();   //get the current X min value of chart

                        double zMax = zChartRenderer.getXAxisMax();   //get the current X max value of chart
                        double zMin = zChartRenderer.getXAxisMin();   //get the current X min value of chart

                        double totalMax = totalChartRenderer.getXAxisMax();   //get the current X max value of chart
                        double totalMin = totalChartRenderer.getXAxisMin();   //get the current X min value of chart


                        // Advanced before the cancel check, so the clock moves by 0.1 s per tick
                        // even while the display is paused.
                        elapsedTime = elapsedTime + 0.1;

                        if (isCancelled()) {
                            return "COMPLETE!";
                        }

                        // && binds tighter than ||, so this is true when either the max or the min
                        // is a real value.
                        if ((xMax != Double.MAX_VALUE) && (xMax != -Double.MAX_VALUE) || (xMin != Double.MAX_VALUE) && (xMin != -Double.MAX_VALUE)) {    //check whether an X range is set on the chart
                            XYSeries series = xDataset.getSeriesAt(0);
                            double seriesXMax = series.getMaxX();
                            // Keeps the current width but moves the window to the newest point:
                            // visible 0 to 21 with newest x at 30 becomes 9 to 30.
                            double seriesXmin = seriesXMax - Math.abs(xMax - xMin);
                            // Paused: the user may pan both ways. Live: horizontal panning is off
                            // so the automatic scrolling is not fought.
                            if (pauseToggle == 1) {
                                xChartRenderer.setPanEnabled(true, true);
                            } else {
                                xChartRenderer.setPanEnabled(false, true);
                                xChartRenderer.setXAxisMax(seriesXMax);     //keep the visible X range following the newest data
                                xChartRenderer.setXAxisMin(seriesXmin);
                            }
                        }

                        if ((yMax != Double.MAX_VALUE) && (yMax != -Double.MAX_VALUE) || (yMin != Double.MAX_VALUE) && (yMin != -Double.MAX_VALUE)) {    //check whether an X range is set on the chart
                            XYSeries yseries = yDataset.getSeriesAt(0);
                            double seriesXMax = yseries.getMaxX();
                            // The width comes from the x chart's range, so all four charts show
                            // the same time span.
                            double seriesXmin = seriesXMax - Math.abs(xMax - xMin);
                            if (pauseToggle == 1) {         /// when paused, enable manual pan control of the chart

                                yChartRenderer.setPanEnabled(true, true);
                                // While paused, zooming is allowed only along the time axis; live,
                                // both axes can be zoomed.
                                yChartRenderer.setZoomEnabled(true, false);
                            } else {
                                yChartRenderer.setPanEnabled(false, true);
                                yChartRenderer.setZoomEnabled(true, true);
                                yChartRenderer.setXAxisMax(seriesXMax);     //keep the visible X range following the newest data
                                yChartRenderer.setXAxisMin(seriesXmin);
                            }
                        }

                        if ((zMax != Double.MAX_VALUE) && (zMax != -Double.MAX_VALUE) || (zMin != Double.MAX_VALUE) && (zMin != -Double.MAX_VALUE)) {    //check whether an X range is set on the chart
                            XYSeries zseries = zDataset.getSeriesAt(0);
                            double seriesXMax = zseries.getMaxX();
                            double seriesXmin = seriesXMax - Math.abs(xMax - xMin);


                            if (pauseToggle == 1) {

                                zChartRenderer.setPanEnabled(true, true);
                                zChartRenderer.setZoomEnabled(true, false);
                            } else {
                                zChartRenderer.setPanEnabled(false, true);
                                zChartRenderer.setZoomEnabled(true, true);

                                zChartRenderer.setXAxisMax(seriesXMax);     //keep the visible X range following the newest data
                                zChartRenderer.setXAxisMin(seriesXmin);


                            }
                        }
                        if ((totalMax != Double.MAX_VALUE) && (totalMax != -Double.MAX_VALUE) || (totalMin != Double.MAX_VALUE) && (totalMin != -Double.MAX_VALUE)) {    //check whether an X range is set on the chart
                            XYSeries totalseries = totalDataset.getSeriesAt(0);
                            double seriesXMax = totalseries.getMaxX();
                            double seriesXmin = seriesXMax - Math.abs(xMax - xMin);
                            if (pauseToggle == 1) {
                                totalChartRenderer.setPanEnabled(true, true);
                                totalChartRenderer.setZoomEnabled(true, false);
                            } else {
                                totalChartRenderer.setPanEnabled(false, true);
                                totalChartRenderer.setZoomEnabled(true, true);
                                totalChartRenderer.setXAxisMax(seriesXMax);     //keep the visible X range following the newest data
                                totalChartRenderer.setXAxisMin(seriesXmin);
                            }
                        }

                        // Hands control to onProgressUpdate on the UI thread, which plots and
                        // repaints.
                        publishProgress(counter++);
                    }
                } catch (Exception e) {
                    // log the error and keep the update loop running
                    e.printStackTrace();
                }
            }

        }


        /**
         * Adds one point per tick to each series from the newest sensor values, then sets the x
         * axis window and repaints each chart unless paused.
         */
        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);

            if (pauseToggle != 1) {
                // only plot while the field magnitude is above the threshold
                if (magnitude > 0.2) {

                    // The x coordinate is the chart clock minus the paused seconds: elapsedTime
                    // 12.0 with timeOffset 3 plots at 9.0.
                    xSeries.add(elapsedTime - timeOffset, sensorX);     //new x-axis magnetic field data point
                    ySeries.add(elapsedTime - timeOffset, sensorY);     //new y-axis magnetic field data point
                    zSeries.add(elapsedTime - timeOffset, sensorZ);      //new z-axis magnetic field data point
                    totalSeries.add(elapsedTime - timeOffset, magnitude);  //new total field magnitude data point from the square root of the sum of the squared (x,y,z) components
                }
            }

            XYSeries xseries1 = xDataset.getSeriesAt(0);
            double xMax1 = xseries1.getMaxX();

            // The window is 21 seconds wide and ends at the newest point.
            double xMin = xMax1 - 21;

            // Set here only while the newest point is below 24 s; later, the background task keeps
            // the window moving with the data.
            if ((xMin - 3) < 0) {
                xChartRenderer.setXAxisMin(xMin);         //scrolls the x - axis/graph along with incoming new data
                xChartRenderer.setXAxisMax(xMax1);

            }

            XYSeries yseries1 = yDataset.getSeriesAt(0);
            double yMax = yseries1.getMaxX();
            double yMin = yMax - 21;

            if ((yMin - 3) < 0) {

                // The y and z charts take the window from the x series, not from their own series,
                // so they stay lined up with the x chart.
                yChartRenderer.setXAxisMin(xMin);         //scrolls the x - axis/graph along with incoming new data
                yChartRenderer.setXAxisMax(xMax1);

            }


            XYSeries zseries1 = zDataset.getSeriesAt(0);
            double zMax = zseries1.getMaxX();
            double zMin = zMax - 21;


            if ((zMin - 3) < 0) {

                zChartRenderer.setXAxisMin(xMin);         //scrolls the x - axis/graph along with incoming new data
                zChartRenderer.setXAxisMax(xMax1);

            }


            // The total chart gets the x window on every tick, with no 24-second limit.
            totalChartRenderer.setXAxisMin(xMin);         //scrolls the x - axis/graph along with incoming new data
            totalChartRenderer.setXAxisMax(xMax1);


            // Repainting is skipped while paused, so the user can pan and zoom over a still
            // picture.
            if (xChart != null) {
                if (pauseToggle != 1) {
                    xChart.repaint();
                }
            }

            if (yChart != null) {
                if (pauseToggle != 1) {
                    yChart.repaint();
                }
            }

            if (zChart != null) {
                if (pauseToggle != 1) {
                    zChart.repaint();
                }
            }

            if (totalChart != null) {
                if (pauseToggle != 1) {
                    totalChart.repaint();
                }
            }
        }

        /**
         * Nothing is prepared before the loop starts beyond the base behaviour.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }
}
