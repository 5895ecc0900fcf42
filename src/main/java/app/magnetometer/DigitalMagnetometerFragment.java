/*
 * Shows the live strength of the magnetic field on screen and, while recording, logs timestamped
 * x, y, z and magnitude rows to a CSV file in app storage. Sensor events, or in the "normal"
 * preference mode a one-second timer thread, feed recordReading. It formats the latest axis
 * values, updates the text view and adds rows to an in-memory buffer that is written to the shared
 * BufferedWriter every 100 rows. The floating button alternates between starting a recording (open
 * the writer, write the header) and stopping it (write the rest, close, ask for a name, rename the
 * file and offer it through a share chooser). The image button toggles a pause that freezes the
 * display and skips rows, and onPause keeps the listener registered while a recording is running.
 */
package app.magnetometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DigitalMagnetometerFragment extends Fragment implements SensorEventListener {

    char decimalSeparator;
    /**
     * Column separator for the CSV; loadPreferences switches it to ";" when the locale's decimal
     * separator is a comma, so a value like "12,34" is not split into two columns.
     */
    String separator;

    TextView valueView;

    String xText;
    String yText;
    String zText;
    String magnitudeText;
    /**
     * Seconds since recording started, six decimals, or a local clock time when useLocalTime is
     * set.
     */
    String timeText;
    String unitLabel;

    double magnitude;
    double threshold;
    /**
     * System.nanoTime() taken when recording starts, kept as a double; row times are measured from
     * it.
     */
    double startNanos;
    double elapsedSeconds;

    boolean gaussUnits;
    private boolean normalMode;
    private boolean gameMode;
    private boolean fastMode;
    boolean useLocalTime;
    /**
     * 0 means running and 1 means paused; the pause button briefly takes it to 2 before setting it
     * back to 0.
     */
    public int pauseState;
    /**
     * 0 is idle and 1 is recording; the floating button increments it, and reaching 2 means stop,
     * after which it returns to 0.
     */
    int recordingStage;
    int orientation;

    private SensorManager sensorManager;
    Sensor magneticSensor;
    /**
     * Each row is five strings: time, x, y and z each followed by the separator, then the
     * magnitude followed by a newline, so the strings must be written in the order they were
     * added.
     */
    ArrayList<String> buffer;
    Thread updateThread;
    InputMethodManager inputMethodManager;
    private BufferedWriter logWriter;
    private String fileName = "";
    /**
     * Complete rows currently in buffer; recordReading writes them out and resets the count when
     * it reaches 100.
     */
    private int bufferedRows;

    /**
     * Both formats use the default locale's symbols, the same ones loadPreferences checks when
     * choosing the separator.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000000");
    DecimalFormat shortFormat = new DecimalFormat("0.00");

    /**
     * Latest axis readings copied from the sensor event in µT; recordReading scales these fields
     * in place when gauss is chosen.
     */
    private float lastX;
    private float lastY;
    private float lastZ;

    /**
     * Pause start and end are SystemClock.uptimeMillis() values, kept only while a pause is being
     * measured.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long totalPausedSeconds = 0;
    long accumulatedPause = 0;


    /**
     * Everything starts idle and unpaused, with "," as the separator until loadPreferences runs.
     */
    public DigitalMagnetometerFragment() {
        startNanos = 0;
        magnitude = 0;
        separator = ",";
        pauseState = 0;
        elapsedSeconds = 0;

        buffer = new ArrayList<>();
        fileName = "";
        pauseStartMillis = 0;
        pauseEndMillis = 0;
        totalPausedSeconds = 0;
        accumulatedPause = 0;
        bufferedRows = 0;
        recordingStage = 0;
        orientation = 0;
        lastX = 0.00f;
        lastY = 0.00f;
        lastZ = 0.00f;
    }

    /**
     * Called on every record tap and on resume, so locale and sampling-mode changes take effect at
     * those points.
     */
    private void loadPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        //depending on the state of the check box
        useLocalTime = settings.getBoolean("checkboxPrefLocal", false);
        // onResume picks the sensor rate from these flags; each flag that is true causes its own
        // registerListener call.
        fastMode = settings.getBoolean("fastest", false);
        gameMode = settings.getBoolean("game", false);
        normalMode = settings.getBoolean("normal", false);

    }

    /**
     * Formats the current readings, shows the magnitude unless paused, adds a row while recording
     * and unpaused, and writes the buffer out every 100 rows.
     */
    public void recordReading() {
        if (gaussUnits) {
            // 1 G is 100 µT, so for example 45.00 µT becomes 0.45 G.
            lastX = lastX / 100.000f;
            lastY = lastY / 100.000f;
            lastZ = lastZ / 100.000f;
            xText = shortFormat.format(lastX);
            yText = shortFormat.format(lastY);
            zText = shortFormat.format(lastZ);
            unitLabel = "G";
        } else {
            xText = shortFormat.format(lastX);
            yText = shortFormat.format(lastY);
            zText = shortFormat.format(lastZ);
            unitLabel = "µT";
        }
        // Computed from the already scaled values, so it is in the same unit as the axes; for
        // example (30, 40, 0) gives 50.00.
        magnitude = Math.sqrt(lastX * lastX + lastY * lastY + lastZ * lastZ);
        magnitudeText = shortFormat.format(magnitude);
        // While paused the display keeps its last value but the fields above are still updated.
        if (pauseState != 1) {
            valueView.setText(magnitudeText + " " + unitLabel);
        }
        if (recordingStage == 1) {
            if (pauseState == 0 && threshold >= 0 && !useLocalTime) {
                // Nanoseconds to seconds: a difference of 1,500,000,000 ns is written as
                // "1.500000".
                elapsedSeconds = (System.nanoTime() - startNanos) / 1000000000d;
                timeText = preciseFormat.format(elapsedSeconds);
                buffer.add(timeText + separator);
                buffer.add(xText + separator);
                buffer.add(yText + separator);
                buffer.add(zText + separator);
                buffer.add(magnitudeText + "\n");
                bufferedRows++;
            }
            if (pauseState == 0 && threshold >= 0 && useLocalTime) {
                // Wall-clock time to the millisecond, with colons between all parts, instead of
                // the elapsed-seconds column.
                SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
                Date dateTime = new Date();
                String localTime = localDateFormat.format(dateTime);
                buffer.add(localTime + separator);
                buffer.add(xText + separator);
                buffer.add(yText + separator);
                buffer.add(zText + separator);
                buffer.add(magnitudeText + "\n");
                bufferedRows++;

            }
        }
        // The 500 strings of 100 rows are joined and appended in one call; if the append fails,
        // the trace is printed and the buffer is cleared anyway, so those rows are not written.
        if (bufferedRows == 100) {
            StringBuilder aggregatedRows = new StringBuilder();
            for (String row : buffer) {
                aggregatedRows.append(row);
            }
            try {
                logWriter.append(aggregatedRows.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedRows = 0;
            buffer.clear();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.digitalmagnetometer, container, false);
        BottomNavigationView bottomNavigation = view.findViewById(R.id.bottom_navigation);

        // Graph and multichart replace this fragment in the frame; the digital item does nothing
        // because this screen is already shown. Returning false tells the view not to show the
        // tapped item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;

                switch (item.getItemId()) {
                    case R.id.digital:
                        break;
                    case R.id.graph:
                        fragment = new MagnetometerFragment2();
                        break;
                    case R.id.multichart:
                        fragment = new MagnetometerFragment3();
                        break;
                }

                if (fragment != null) {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_frame, fragment).commit();
                }

                return false;
            }
        });
        valueView = view.findViewById(R.id.textView7);
        valueView.setTextColor(Color.WHITE);

        final ImageButton button = view.findViewById(R.id.imageButton);
        // Both objects are the default shared preferences of the application context;
        // sharedPreferences is final so the dialog's OK handler can save the chosen name.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext().getApplicationContext());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        gaussUnits = settings.getBoolean("gauss", true);
        useLocalTime = settings.getBoolean("checkboxPrefLocal", false);

        orientation = sharedPreferences.getInt("orientation", orientation);
        sensorManager = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // The same sensor is used for every registration in onResume.
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        final FloatingActionButton fab = view.findViewById(R.id.fab);
        // Requests a new layout of the button once the view has been laid out.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves the stage on: from 0 to 1 starts a recording and from 1 to 2
                // stops it.
                recordingStage = recordingStage + 1;
                loadPreferences();
                // Every recording goes to this one file in the app's files directory; FileWriter
                // without append truncates it when a new recording starts.
                final File file = new File(requireContext().getFilesDir(), "accelerometer_log.csv") ;
                if (recordingStage == 1) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String date = sdf.format(cal.getTime());
                    fileName = date;
                    // The timestamp pattern has a space between date and time; removing whitespace
                    // gives one token to suggest as the file name.
                    fileName = fileName.replaceAll("\\s+", "");
                    // Reset here so the time column starts near zero.
                    startNanos = System.nanoTime();
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    try {
                        logWriter = new BufferedWriter(new FileWriter(file));
                        // The header uses the same separator as the data rows.
                        logWriter.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                if (recordingStage == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Writes the rows left over since the last 100-row write, then flushes and
                        // closes the writer.
                        StringBuilder aggregatedRows = new StringBuilder();
                        for (String row : buffer) {
                            aggregatedRows.append(row);
                        }
                        logWriter.append(aggregatedRows.toString());
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordingStage = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }
                    // Material dialog theme on API 21 and above, Holo below.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Dialog);
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    }
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The EditText is new and empty, so the suggestion is just the timestamp taken
                    // when recording started.
                    String suggestedName = text.getText().toString()
                            + fileName;
                    text.setText("");
                    text.append(suggestedName);
                    builder.setView(text);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // ".csv" is added to whatever was typed, and the result is
                                    // saved under "fileName".
                                    fileName = text.getText()
                                            .toString() + ".csv";
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("fileName", fileName);
                                    editor.apply();
                                    // File with new name

                                    File newFile = new File(requireContext().getFilesDir(), fileName);

                                    // Renames the recorded file within the files directory; if
                                    // that fails, only a message is printed and sharing still goes
                                    // ahead with newFile.
                                    boolean success = file.renameTo(newFile);
                                    if (!success) {
                                        System.out
                                                .println("File was not successfully renamed");
                                    }
                                    // FileProvider gives a content URI so another app can read the
                                    // file; the authority must match a provider declared in the
                                    // manifest.
                                    Uri csv = FileProvider.getUriForFile(getContext(),
                                            "com.example.android.physicstoolboxmagnetometer.provider", newFile);
                                    Intent i = new Intent(
                                            Intent.ACTION_SEND);
                                    // Lets the app chosen in the chooser read the content URI.
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_SUBJECT, fileName);
                                    i.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                                    i.putExtra(Intent.EXTRA_STREAM, csv);
                                    startActivity(Intent.createChooser(
                                            i, getString(R.string.share_file_using)));
                                    // Hiding the keyboard after user leaves name
                                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                }
                            });
                    builder.show();
                    // Automatic popup  keyboard when string name dialog opens
                    text.requestFocus();
                    // Forces the soft keyboard open so a name can be typed at once.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // The fields are reset so that the next tap starts a fresh recording and the
                    // pause button starts unpaused; a paused display is resumed as its button does.
                    recordingStage = 0;
                    buffer.clear();
                    if (pauseState == 1) button.callOnClick();
                    pauseState = 0;
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pause button moves the state from 0 to 1 (pause) and from 1 to 2, which is
                // treated as resume.
                pauseState = pauseState + 1;
                if (pauseState == 1) {
                    //This is the pause stage
                    button.setImageResource(R.drawable.ic_av_play_arrow);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    //only print message if the user has tapped the record button
                    if (recordingStage == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    //this is the resume point, pauseState should be zero
                    button.setImageResource(R.drawable.ic_av_pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Integer division to seconds: a 2,500 ms pause with nothing accumulated gives
                    // 2, which is then added to accumulatedPause.
                    totalPausedSeconds = (pauseEndMillis - pauseStartMillis) + accumulatedPause;
                    totalPausedSeconds = totalPausedSeconds / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    accumulatedPause += totalPausedSeconds;
                    //only print message if the user has tapped the record button
                    if (recordingStage == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        return view;
    }

    /**
     * While recording the listener stays registered so rows keep being added after the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        if (recordingStage != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the flag checks below, which depend on the sampling-mode flags it reads.
        loadPreferences();
        if (fastMode || normalMode || gameMode) {
            if (fastMode) {
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode) {
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if (normalMode) {
                // sampling period in microseconds
                sensorManager.registerListener(this, magneticSensor, 1000);
                // Interrupts any earlier timer so only one thread calls recordReading.
                if (updateThread != null)
                    updateThread.interrupt();
                updateThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Wakes once per second; recordReading changes a view, so it is run on
                            // the UI thread.
                            while (!this.isInterrupted()) {
                                Thread.sleep(1000);
                                // Ends the thread once the fragment is no longer attached to an
                                // activity.
                                if (getActivity() == null)
                                    return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordReading();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                updateThread.start();
            }
        } else {
            // With no mode chosen the fastest rate is used.
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        gaussUnits = settings.getBoolean("gauss", false);
        // Keeps the screen on only when the "screen_on" preference is set, and clears the flag
        // otherwise.
        if (settings.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        useLocalTime = settings.getBoolean("checkboxPrefLocal", false);
    }

    /**
     * Copies axes 0 to 2 of the event in µT; outside normal mode each event produces a reading
     * directly.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        lastX = event.values[0];
        lastY = event.values[1];
        lastZ = event.values[2];
        if (!normalMode) {
            recordReading();
        }
    }

    /**
     * Interrupting the timer makes its sleep throw InterruptedException, which ends the loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (updateThread != null)
            updateThread.interrupt();

    }

    /**
     * onPause keeps the listener while recording. Once the screen is left it is released, and the
     * rows still buffered are written before the log is closed.
     */
    @Override
    public void onDestroyView() {
        if (recordingStage == 1) {
            sensorManager.unregisterListener(this);
            try {
                // Rows left in the buffer are written one by one, and closing the writer flushes
                // them to the file.
                for (String row : buffer) {
                    logWriter.append(row);
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
        }
        super.onDestroyView();
    }

}
