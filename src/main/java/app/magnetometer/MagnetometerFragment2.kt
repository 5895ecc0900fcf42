/*
 * Shows live three-axis magnetometer readings as text and as a scrolling chart of x, y, z and
 * total field, and can log them to a CSV file that is later renamed and shared. Sensor events land
 * in onSensorChanged, which stores the axis values (divided by 100 in gauss mode) and calls
 * updateReadings at once, unless the "normal" rate is chosen; in that case a background thread
 * calls it once a second on the UI thread. updateReadings formats the values, updates the labels
 * and, while recording and not paused, buffers CSV rows that are written in batches of 100.
 * Separately, a SensorTask ticks every 100 ms, adding the latest fields to the chart and sliding
 * its visible window. The fields state (0 running, 1 paused) and recordingState (0 idle, 1
 * recording) are shared by the buttons, the task and the sensor callbacks.
 */
package app.magnetometer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.pririvo.android.physicstoolboxmagnetometer.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import org.achartengine.ChartFactory
import org.achartengine.GraphicalView
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.achartengine.tools.PanListener
import org.achartengine.tools.ZoomEvent
import org.achartengine.tools.ZoomListener

/**
 * Acts as its own SensorEventListener, so registration and unregistration in onResume, onPause,
 * onDestroyView and resetFragment all pass this instance.
 */
class MagnetometerFragment2 : Fragment(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var magnetometer: Sensor? = null
    /**
     * Seconds since recording started, written in the time column of each row when local time is
     * off.
     */
    private var lastTime = 0.0
    private var lastValue = 0f

    /**
     * Pause and resume timestamps come from SystemClock.uptimeMillis and are set by the play/pause
     * button.
     */
    var pauseStart: Long = 0
    var resumeStart: Long = 0
    var elapsed: Long = 0
    var pausedTotal: Long = 0

    private var timeText: String = ""
    private var magnitudeText: String = ""
    private var xText: String = ""
    private var yText: String = ""
    private var zText: String = ""

    private var azimuth = 0.0
    /**
     * Length of the current field vector, in the same unit as valueX..valueZ; it also decides
     * whether a chart point is added.
     */
    var magnitude = 0.0
    /**
     * Chart x value. SensorTask adds 0.1 per 100 ms tick and nothing resets it on pause, so
     * plotting resumes from the last x.
     */
    var timeStep = 0.0
    /**
     * System.nanoTime at recording start, held as a Double so the elapsed-seconds division stays
     * in floating point.
     */
    var startTimeNanos = 0.0
    /**
     * 0 means running and 1 means paused; the play button briefly reaches 2 and resets it to 0.
     */
    var state = 0
    /**
     * 0 means idle and 1 means recording; the FAB increments it and treats 2 as stop, then sets it
     * back to 0.
     */
    var recordingState = 0
    /**
     * Rows buffered since the last batch write; reset at 100.
     */
    private var sampleCount = 0
    private var orientation = 0
    private var fileName = ""
    /**
     * Column separator for the CSV, chosen in loadSettings from the locale's decimal separator.
     */
    var separator = ","

    /**
     * Read from preferences in onResume; the sensor handler divides readings by 100 when set.
     */
    private var gaussUnits: Boolean = false
    private var useLocalTime: Boolean = false
    /**
     * Sampling-rate choices from preferences; onResume registers the listener once for each flag
     * that is set.
     */
    private var normal: Boolean = false
    private var game: Boolean = false
    private var fastest: Boolean = false

    protected var sensorTask: SensorTask? = null
    /**
     * Opened when recording starts and closed on stop or in onDestroyView.
     */
    private var logWriter: BufferedWriter? = null
    var inputMethodManager: InputMethodManager? = null
    private var chartView: GraphicalView? = null
    /**
     * Only used in the "normal" rate, where it paces updateReadings at one call per second.
     */
    private var sensorThread: Thread? = null

    /**
     * Added to the dataset in the order x, y, z, total; SensorTask looks up index 1 and relies on
     * that order.
     */
    private var seriesX: XYSeries? = null
    private var seriesY: XYSeries? = null
    private var seriesZ: XYSeries? = null
    private var seriesTotal: XYSeries? = null

    /**
     * Latest readings in microtesla, or gauss when gaussUnits is set.
     */
    private var valueX = 0f
    private var valueY = 0f
    private var valueZ = 0f

    private lateinit var xLabel: TextView
    private lateinit var yLabel: TextView
    private lateinit var zLabel: TextView
    private lateinit var magnitudeLabel: TextView

    /**
     * Holds five strings per row: four values each ending in the separator, then the magnitude
     * ending in a newline.
     */
    val logBuffer = ArrayList<String>()
    private val dataset = XYMultipleSeriesDataset()
    private val chartRenderer = XYMultipleSeriesRenderer()

    private var xRenderer = XYSeriesRenderer()
    private var yRenderer = XYSeriesRenderer()
    private var zRenderer = XYSeriesRenderer()
    private var totalRenderer = XYSeriesRenderer()

    private var decimalSeparator: Char = '\u0000'
    /**
     * Six decimals, so 1.5 seconds is written as "1.500000".
     */
    private val timeFormat = DecimalFormat("0.000000")
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS")
    private val compassFormat = DecimalFormat("0.000")
    private val path = Environment.getExternalStorageDirectory()
    /**
     * Two decimals, so 30 becomes "30.00".
     */
    private var valueFormat = DecimalFormat("0.00")

    /**
     * Runs in onResume and on every FAB tap, so the header and rows follow the current locale. A
     * ',' decimal separator such as in "3,14" switches columns to ';', a '.' keeps ','; any other
     * separator leaves the previous choice.
     */
    private fun loadSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val otherSymbols = DecimalFormatSymbols()
        decimalSeparator = otherSymbols.decimalSeparator
        if (decimalSeparator == ',') {
            separator = ";"
        }
        if (decimalSeparator == '.') {
            separator = ","
        }
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false)
        fastest = prefs.getBoolean("fastest", false)
        game = prefs.getBoolean("game", false)
        normal = prefs.getBoolean("normal", false)
    }

    /**
     * Stops the chart task and the listener, then swaps in a new instance, so every field, series
     * and counter starts over.
     */
    private fun resetFragment() {
        sensorTask!!.cancel(true)
        sensorManager!!.unregisterListener(this)
        val mag2 = MagnetometerFragment2()
        requireFragmentManager().beginTransaction().replace(R.id.fragment_frame, mag2).commit()
    }

    /**
     * Shared by onSensorChanged and the normal-rate thread. It formats the stored axis values,
     * recomputes the magnitude, buffers one CSV row while recording and not paused, writes the
     * buffer every 100 rows and refreshes the labels unless paused.
     */
    fun updateReadings() {
        // onSensorChanged has already converted the fields to the chosen unit.
        xText = valueFormat.format(valueX.toDouble())
        yText = valueFormat.format(valueY.toDouble())
        zText = valueFormat.format(valueZ.toDouble())
        // Worked through: x 30, y 40, z 0 gives sqrt(900 + 1600 + 0) = 50, shown as "50.00".
        magnitude = Math.sqrt((valueX * valueX + valueY * valueY).toDouble() + valueZ * valueZ)

        magnitudeText = valueFormat.format(magnitude)
        // Elapsed-time branch; the local-time branch below is its counterpart, and exactly one of
        // them runs for a given useLocalTime value.
        if (recordingState == 1 && state == 0 && azimuth >= 0 && !useLocalTime) {
            lastTime = (System.nanoTime() - startTimeNanos) / 1E9
            timeText = timeFormat.format(lastTime)

            // With ',' as separator a row reads "1.500000,30.00,40.00,0.00,50.00" followed by a
            // newline.
            logBuffer.add(timeText + separator)
            logBuffer.add(xText + separator)
            logBuffer.add(yText + separator)
            logBuffer.add(zText + separator)
            logBuffer.add("$magnitudeText\n")
            sampleCount++
        }
        // Wall-clock branch: the time column holds hours, minutes, seconds and milliseconds of the
        // current moment, all separated by colons.
        if (recordingState == 1 && state == 0 && azimuth >= 0 && useLocalTime) {
            val time = SimpleDateFormat("HH:mm:ss:SSS").format(Date())
            logBuffer.add(time + separator)
            logBuffer.add(xText + separator)
            logBuffer.add(yText + separator)
            logBuffer.add(zText + separator)
            logBuffer.add("$magnitudeText\n")
            sampleCount++
        }
        // After 100 rows, or 500 buffer entries, the buffer is joined and appended in one call.
        // The counter and buffer are reset even when the append throws, so those rows are not
        // retried.
        if (sampleCount == 100) {
            val stringBuilder = StringBuilder()
            for (line in logBuffer) {
                stringBuilder.append(line)
            }
            try {
                logWriter!!.append(stringBuilder.toString())
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            sampleCount = 0
            logBuffer.clear()
        }
        // While paused the labels keep the last shown values.
        if (state != 1) {
            xLabel.text = "x: $xText "
            yLabel.text = "y: $yText "
            zLabel.text = "z: $zText       "
            magnitudeLabel.text = " = $magnitudeText"
        }
    }

    /**
     * Accuracy changes are ignored; every event is used as it arrives.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Builds the view, bottom navigation, buttons, chart styling and series. The chart view itself
     * is created in onResume, which calls requireView() and so needs the view that this method
     * returns.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false)

        val mNav = rootView.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Digital and multichart items replace this fragment; the graph item is this screen, so
        // nothing happens. Returning false tells the navigation view not to mark the item as
        // selected.
        mNav.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                var selectedFragment: Fragment? = null
                when (menuItem.itemId) {
                    R.id.digital -> selectedFragment = DigitalMagnetometerFragment()
                    R.id.graph -> {
                    }
                    R.id.multichart -> selectedFragment = MagnetometerFragment3()
                }

                if (selectedFragment != null) {
                    requireFragmentManager().beginTransaction().replace(R.id.fragment_frame, selectedFragment).commit()
                }
                return false
            }
        })

        xLabel = rootView.findViewById(R.id.x_values)
        yLabel = rootView.findViewById(R.id.y_values)
        zLabel = rootView.findViewById(R.id.z_values)
        magnitudeLabel = rootView.findViewById(R.id.valueg)

        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        magnetometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        var prefs = PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false)

        val pm = requireActivity().packageManager
        // Without a compass feature only a dialog is shown and setup continues; getDefaultSensor
        // then returns null for the magnetic sensor.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {

            val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            alertDialogBuilder.setTitle(getString(R.string.magnetometer_not_detected))
            alertDialogBuilder.setMessage(getString(R.string.no_magnetometer))
            alertDialogBuilder.setPositiveButton("OK", null)
            alertDialogBuilder.show()
        }
        // The mkdir result is ignored, and the log itself is written to the app's filesDir, not to
        // this directory.
        val file = File(Environment.getExternalStorageDirectory().toString() + "/PhysicsToolboxMagnetometer/")
        if (!file.exists()) {
            file.mkdir()
        }
        chartRenderer.setExternalZoomEnabled(true)
        val fab = rootView.findViewById<FloatingActionButton>(R.id.fab)
        val playPauseButton = rootView.findViewById<ImageButton>(R.id.imageButton)
        val restartButton = rootView.findViewById<ImageButton>(R.id.restart_button)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        // Stored value 1 locks landscape; any other value, including the default 0, locks
        // portrait.
        orientation = prefs.getInt("orientation", orientation)
        if (orientation == 1) {
            requireActivity().requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requireActivity().requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }

        // Posted so that requestLayout runs after the button is attached and measured.
        fab.post(FabRefresher(fab))

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each tap increments recordingState: reaching 1 starts a recording, reaching 2
                // stops it.
                recordingState++
                loadSettings()
                val context = context
                val root = context?.filesDir
                // Fixed file in the app's private filesDir; FileWriter without append truncates it
                // at every new recording.
                val f = File(root, "accelerometer_log.csv")

                if (recordingState == 1) {
                    val c = Calendar.getInstance()
                    val df = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
                    // Default name from the pattern "yyyy-MM-dd HH.mm.ss"; removing whitespace
                    // joins the date and the time.
                    fileName = df.format(c.time)
                    fileName = fileName.replace("\\s+".toRegex(), "")

                    Snackbar.make(
                            requireView(),
                            getString(R.string.data_recording_started),
                            Snackbar.LENGTH_SHORT
                    ).show()
                    // Taken before any row is added, so the time column starts near zero.
                    startTimeNanos = System.nanoTime().toDouble()
                    try {
                        // If opening fails only a log line is written, and later writes use
                        // whatever logWriter holds.
                        logWriter = BufferedWriter(FileWriter(f))
                        // One header line, for example "time,Bx,By,Bz,BT" and a newline.
                        logWriter!!.write("time${separator}Bx${separator}By${separator}Bz${separator}BT\n")
                    } catch (e: IOException) {
                        Log.e("One", "Could not write file " + e.message)
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop)
                }
                // Stop: rows still buffered are written, the writer is flushed and closed, and a
                // dialog asks for the file name.
                if (recordingState == 2) {
                    Snackbar.make(
                            requireView(),
                            R.string.data_recording_stopped,
                            Snackbar.LENGTH_SHORT
                    ).show()
                    try {
                        val stringBuilder = StringBuilder()
                        for (line in logBuffer) {
                            stringBuilder.append(line)
                        }
                        logWriter!!.append(stringBuilder.toString())
                        logWriter!!.flush()
                        logWriter!!.close()
                        logBuffer.clear()
                        recordingState = 0
                    } catch (e: IOException) {
                        Log.e("One", "Could not write file " + e.message)
                    }

                    val alert = AlertDialog.Builder(activity)
                    alert.setTitle(getString(R.string.file_name))
                    val editTextContext = activity!!.applicationContext
                    val editText = EditText(editTextContext)
                    editText.setTextColor(Color.WHITE)
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                    // The new EditText is empty, so this prefills the field with the timestamp
                    // name.
                    val oldfileName = editText.text.toString() + fileName
                    editText.setText("")
                    editText.append(oldfileName)
                    alert.setView(editText)
                    alert.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {

                            // ".csv" is always appended to what was typed, and the result is saved
                            // under the "fileName" preference.
                            fileName = editText.text.toString() + ".csv"
                            prefs.edit().putString("fileName", fileName).apply()

                            val context = this@MagnetometerFragment2.context
                            val rootDir = context?.filesDir
                            val newFile = File(rootDir, fileName)
                            // Renames within filesDir; on failure a message is printed and sharing
                            // still goes ahead with the new path.
                            val success = f.renameTo(newFile)
                            if (!success) {
                                println("File was not successfully renamed")
                            }

                            // FileProvider throws if this authority is not declared by a provider
                            // in the manifest, or if the file lies outside the paths that provider
                            // exposes.
                            val attachmentUrl = FileProvider.getUriForFile(context!!, "com.example.android.physicstoolboxmagnetometer.provider", newFile)
                            val intent = Intent(Intent.ACTION_SEND)
                            // Lets the app chosen in the share sheet read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.type = "text/plain"
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName)
                            intent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString())
                            intent.putExtra(Intent.EXTRA_STREAM, attachmentUrl)
                            this@MagnetometerFragment2.startActivity(
                                    Intent.createChooser(intent,
                                            getString(R.string.share_file_using))
                            )

                            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(editText.windowToken, 0)
                        }
                    })
                    alert.show()
                    editText.requestFocus()
                    inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Forces the keyboard open for the name field; the OK handler hides it again.
                    inputMethodManager!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

                    fab.setImageResource(R.drawable.ic_action_add)
                    recordingState = 0
                    logBuffer.clear()
                    // A paused display is resumed as the play button does, with its icon and chart.
                    if (state == 1) playPauseButton.callOnClick()
                    state = 0
                }
            }
        })

        playPauseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each tap increments state: 1 pauses, which also ends the SensorTask loop because
                // its condition needs state != 1; 2 resumes and sets state back to 0.
                state++

                if (state == 1) {
                    playPauseButton.setImageResource(R.drawable.play)
                    pauseStart = SystemClock.uptimeMillis()
                    if (recordingState == 1) {
                        Snackbar.make(
                                requireView(),
                                R.string.recording_paused,
                                Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

                if (state == 2) {
                    playPauseButton.setImageResource(R.drawable.pause)
                    state = 0
                    resumeStart = SystemClock.uptimeMillis()
                    elapsed = resumeStart - pauseStart + pausedTotal
                    elapsed /= 1000
                    pauseStart = 0
                    resumeStart = 0
                    pausedTotal += elapsed
                    if (recordingState == 1) {
                        Snackbar.make(
                                requireView(),
                                R.string.recording_resumed,
                                Snackbar.LENGTH_LONG
                        ).show()
                    }

                    // The old task is cancelled first so that only one task feeds the chart.
                    if (sensorTask != null && sensorTask!!.status != AsyncTask.Status.FINISHED) {
                        sensorTask!!.cancel(true)
                    }
                    // A new task is needed because the paused one has left its loop and finished.
                    sensorTask = SensorTask()
                    sensorTask!!.execute(requireActivity().applicationContext)
                }
            }
        })

        restartButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Nuke and restart
                resetFragment()
            }
        })

        // Margins and text sizes are picked per density bucket, so the chart text stays readable
        // across screens.
        val metrics = resources.displayMetrics
        val density = metrics.densityDpi
        when (density) {
            DisplayMetrics.DENSITY_XXXHIGH     -> {
                chartRenderer.setMargins(intArrayOf(20, 65, 105, 0))
                chartRenderer.setAxisTitleTextSize(55f)
                chartRenderer.setChartTitleTextSize(55f)
                chartRenderer.setLabelsTextSize(55f)
                chartRenderer.setLegendTextSize(55f)
            }
            DisplayMetrics.DENSITY_XXHIGH      -> {
                chartRenderer.setMargins(intArrayOf(20, 45, 50, 0))
                chartRenderer.setAxisTitleTextSize(36f)
                chartRenderer.setChartTitleTextSize(36f)
                chartRenderer.setLabelsTextSize(36f)
                chartRenderer.setLegendTextSize(36f)
            }
            DisplayMetrics.DENSITY_XHIGH       -> {
                chartRenderer.setMargins(intArrayOf(20, 30, 25, 0))
                chartRenderer.setAxisTitleTextSize(30f)
                chartRenderer.setChartTitleTextSize(30f)
                chartRenderer.setLabelsTextSize(30f)
                chartRenderer.setLegendTextSize(30f)
            }
            DisplayMetrics.DENSITY_HIGH        -> {
                chartRenderer.setMargins(intArrayOf(20, 35, 25, 0))
                chartRenderer.setAxisTitleTextSize(21f)
                chartRenderer.setChartTitleTextSize(21f)
                chartRenderer.setLabelsTextSize(21f)
                chartRenderer.setLegendTextSize(21f)
            }
            DisplayMetrics.DENSITY_MEDIUM      -> {
                chartRenderer.setMargins(intArrayOf(20, 30, 15, 0))
                chartRenderer.setAxisTitleTextSize(14f)
                chartRenderer.setChartTitleTextSize(14f)
                chartRenderer.setLabelsTextSize(14f)
                chartRenderer.setLegendTextSize(14f)
            }
            DisplayMetrics.DENSITY_LOW         -> {
                chartRenderer.setMargins(intArrayOf(20, 30, 15, 0))
                chartRenderer.setAxisTitleTextSize(14f)
                chartRenderer.setChartTitleTextSize(14f)
                chartRenderer.setLabelsTextSize(14f)
                chartRenderer.setLegendTextSize(14f)
            }
            else                               -> {
                chartRenderer.setMargins(intArrayOf(20, 35, 25, 0))
                chartRenderer.setAxisTitleTextSize(30f)
                chartRenderer.setChartTitleTextSize(30f)
                chartRenderer.setLabelsTextSize(30f)
                chartRenderer.setLegendTextSize(30f)
                // Densities between xxhdpi and xxxhdpi use the xxxhdpi layout
                if (resources.displayMetrics.densityDpi > DisplayMetrics.DENSITY_XXHIGH &&
                        resources.displayMetrics.densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.setMargins(intArrayOf(20, 65, 105, 0))
                    chartRenderer.setAxisTitleTextSize(55f)
                    chartRenderer.setChartTitleTextSize(55f)
                    chartRenderer.setLabelsTextSize(55f)
                    chartRenderer.setLegendTextSize(55f)
                }
            }
        }
        // Styling shared by all densities: dark background, white axes, grid, and pan and zoom on
        // both axes.
        chartRenderer.setFitLegend(true)
        chartRenderer.setChartTitle(getString(R.string.magnetic_vs_time))
        chartRenderer.setApplyBackgroundColor(true)
        chartRenderer.setBackgroundColor(Color.rgb(33, 33, 33))
        chartRenderer.setXTitle(getString(R.string.time))
        chartRenderer.setYTitle(getString(R.string.magnetic_field))
        chartRenderer.setShowGrid(true)
        chartRenderer.setClickEnabled(true)

        chartRenderer.setMarginsColor(Color.rgb(33, 33, 33))
        chartRenderer.setAxesColor(Color.WHITE)
        chartRenderer.setPanEnabled(true, true)
        chartRenderer.setZoomEnabled(true, true)
        chartRenderer.setYLabelsAlign(Paint.Align.LEFT)

        // onResume sets the y title again from the current preference, which overrides this.
        if (gaussUnits) {
            chartRenderer.setYTitle(getString(R.string.magnetic_gauss))
        }

        // Red for x, green for y, light blue for z, white for the total; onResume reapplies these
        // or makes a series transparent.
        xRenderer.color = Color.rgb(211, 47, 47)
        yRenderer.color = Color.rgb(76, 175, 80)
        zRenderer.color = Color.rgb(79, 195, 247)
        totalRenderer.color = Color.WHITE

        // Renderers match series by index, so this order must stay the same as the addSeries calls
        // below.
        chartRenderer.addSeriesRenderer(xRenderer)
        chartRenderer.addSeriesRenderer(yRenderer)
        chartRenderer.addSeriesRenderer(zRenderer)
        chartRenderer.addSeriesRenderer(totalRenderer)

        seriesX = XYSeries("x")
        seriesY = XYSeries("y")
        seriesZ = XYSeries("z")
        seriesTotal = XYSeries("Btotal")

        dataset.addSeries(seriesX)
        dataset.addSeries(seriesY)
        dataset.addSeries(seriesZ)
        dataset.addSeries(seriesTotal)

        return rootView
    }

    /**
     * Forces one layout pass of the button when run.
     */
    class FabRefresher(private val fab: FloatingActionButton) : Runnable {
        override fun run() {
            fab.requestLayout()
        }
    }

    /**
     * onPause keeps the listener while recording. Once the screen is left it is released, and the
     * rows still buffered are written before the log is closed.
     */
    override fun onDestroyView() {
        if (recordingState == 1) {
            sensorManager!!.unregisterListener(this)
            try {
                for (line in logBuffer) {
                    logWriter!!.append(line)
                }
                logWriter!!.close()
            } catch (e: IOException) {
                Log.e("One", "Could not write file " + e.message)
            }
        }
        super.onDestroyView()
    }

    /**
     * The task is always cancelled. The listener is kept while recording, so rows are still logged
     * after the screen is left.
     */
    override fun onPause() {
        sensorTask!!.cancel(true)
        if (recordingState != 1)
            sensorManager!!.unregisterListener(this)

        super.onPause()
    }

    /**
     * Starts a fresh chart task, reloads preferences, restyles the series, creates the chart view
     * once and registers the sensor at the chosen rate.
     */
    override fun onResume() {
        super.onResume()
        loadSettings()
        if (sensorTask != null && sensorTask!!.status != AsyncTask.Status.FINISHED) {
            sensorTask!!.cancel(true)
        }
        sensorTask = SensorTask()
        sensorTask!!.execute(requireActivity().applicationContext)
        var prefs = PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false)
        fastest = prefs.getBoolean("fastest", false)
        game = prefs.getBoolean("game", false)
        normal = prefs.getBoolean("normal", false)
        val line = prefs.getBoolean("axisMT", true)
        val linex = prefs.getBoolean("axisMX", true)
        val liney = prefs.getBoolean("axisMY", true)
        val linez = prefs.getBoolean("axisMZ", true)
        // Hidden series are drawn transparent instead of removed, so their data keeps growing and
        // appears again when switched back on.
        if (!linex) {
            xRenderer.color = Color.TRANSPARENT
        } else {
            xRenderer.color = Color.rgb(211, 47, 47)
        }
        if (!liney) {
            yRenderer.color = Color.TRANSPARENT
        } else {
            yRenderer.color = Color.rgb(76, 175, 80)
        }
        if (!linez) {
            zRenderer.color = Color.TRANSPARENT
        } else {
            zRenderer.color = Color.rgb(79, 195, 247)
        }
        if (!line) {
            totalRenderer.color = Color.TRANSPARENT
        } else {
            totalRenderer.color = Color.WHITE
        }
        val small = prefs.getBoolean("linesmall", false)
        val medium = prefs.getBoolean("linemedium", false)
        val large = prefs.getBoolean("linelarge", false)
        val screenon = prefs.getBoolean("screen_on", false)
        gaussUnits = prefs.getBoolean("gauss", false)
        if (screenon) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        chartRenderer.setYTitle(getString(R.string.magnetic_field))
        if (gaussUnits) {
            chartRenderer.setYTitle(getString(R.string.magnetic_gauss))
        }

        // The default width is 4, and later flags win: with both small and large set the width
        // ends at 7.
        xRenderer.lineWidth = 4f
        yRenderer.lineWidth = 4f
        zRenderer.lineWidth = 4f
        totalRenderer.lineWidth = 4f

        if (small) {
            xRenderer.lineWidth = 3f
            yRenderer.lineWidth = 3f
            zRenderer.lineWidth = 3f
            totalRenderer.lineWidth = 3f
        }
        if (medium) {
            xRenderer.lineWidth = 4f
            yRenderer.lineWidth = 4f
            zRenderer.lineWidth = 4f
            totalRenderer.lineWidth = 4f
        }
        if (large) {
            xRenderer.lineWidth = 7f
            yRenderer.lineWidth = 7f
            zRenderer.lineWidth = 7f
            totalRenderer.lineWidth = 7f
        }

        // Created only once per instance; later resumes reuse the same chart view and dataset.
        if (chartView == null) {
            val layout = requireView().findViewById<LinearLayout>(R.id.chart)
            chartView = ChartFactory.getLineChartView(activity, dataset, chartRenderer)
            chartRenderer.setClickEnabled(true)

            chartView?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(arg0: View): Boolean {
                    // The long press is consumed only when a series point lies under the touch.
                    val seriesSelection = chartView!!.currentSeriesAndPoint
                    return seriesSelection != null
                }
            })
            // Zoom and pan need listeners attached, even though these do nothing.
            chartView?.addZoomListener(NoOpZoomListener(), true, true)
            chartView?.addPanListener(NoOpPanListener)

            layout.addView(
                    chartView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            )
        }

        // Each set flag registers the listener with its own delay; with none set, the fastest rate
        // is used.
        if (fastest || normal || game) {
            if (fastest) {
                sensorManager!!.registerListener(
                        this, magnetometer,
                        SensorManager.SENSOR_DELAY_FASTEST
                )
            }
            if (game) {
                sensorManager!!.registerListener(
                        this, magnetometer,
                        SensorManager.SENSOR_DELAY_GAME
                )
            }
            if (normal) {
                // Sampling period in microseconds; the readings are refreshed once a second below
                sensorManager!!.registerListener(
                        this, magnetometer,
                        1000
                )
                // Any earlier thread is interrupted so that only one once-a-second loop runs.
                if (sensorThread != null) {
                    sensorThread!!.interrupt()
                }
                sensorThread = object : Thread() {
                    override fun run() {
                        try {
                            while (!isInterrupted) {
                                Thread.sleep(1000)
                                // Ends the loop once the fragment is detached, before activity!!
                                // could throw.
                                if (activity == null) return
                                activity!!.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        updateReadings()
                                    }
                                })
                            }
                        } catch (e: InterruptedException) {
                            // Reached when onStop or a later onResume interrupts the sleep.
                            println("missing activity")
                        }

                    }
                }
                sensorThread!!.start() // start
            }
        }
        else {
            sensorManager!!.registerListener(
                    this, magnetometer,
                    SensorManager.SENSOR_DELAY_FASTEST
            )
        }
    }

    class NoOpZoomListener : ZoomListener {

        override fun zoomApplied(e: ZoomEvent) {
        }

        override fun zoomReset() {
        }
    }

    private object NoOpPanListener : PanListener {

        override fun panApplied() {
        }
    }

    /**
     * values[0..2] are the field along the device x, y and z axes in microtesla.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        valueX = values[0]
        valueY = values[1]
        valueZ = values[2]
        // 1 gauss is 100 µT, so 50 µT becomes 0.50. Converted here, so that the labels, the rows
        // and the chart, which reads these fields every tick, all use the chosen unit.
        if (gaussUnits) {
            valueX /= 100f
            valueY /= 100f
            valueZ /= 100f
        }
        // Stored for the chart task, which skips points while this is 0.1 or less.
        magnitude = Math.sqrt((valueX * valueX + valueY * valueY).toDouble() + valueZ * valueZ)

        // In the normal rate the once-a-second thread calls updateReadings instead, so the labels
        // and rows keep that pace.
        if (!normal) {
            updateReadings()
        }
    }

    /**
     * Background loop of 100 ms ticks. Each tick moves the x window from the worker thread and
     * publishes progress, so points are added and the chart is repainted on the main thread.
     */
    protected inner class SensorTask : AsyncTask<Context, Int, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Context?): String? {
            // Only used as the progress value; onProgressUpdate ignores it.
            var count = 0
            // Exits when paused or cancelled and then finishes, so resuming needs a new task.
            while (state != 1) // run when not paused
            {
                try {

                    Thread.sleep(100)
                    // Reads the axis range set by the user's zoom or by onProgressUpdate.
                    val xAxisMax = chartRenderer.xAxisMax
                    val xAxisMin = chartRenderer.xAxisMin
                    timeStep += .1
                    if (isCancelled) break
                    // Both axis limits still at ±Double.MAX_VALUE: range not set yet
                    if ((xAxisMax == Double.MAX_VALUE ||
                                    xAxisMax == -Double.MAX_VALUE) &&
                            (xAxisMin == Double.MAX_VALUE ||
                                    xAxisMin == -Double.MAX_VALUE)) {
                    } else {
                        // Once the axis range is set, the visible width is kept and the window
                        // slides to the newest point. Window 10..31 with latest x 40 becomes
                        // 19..40. Horizontal pan is disabled while running.
                        // Index 1 is seriesY, because series were added in the order x, y, z,
                        // total.
                        val ySeries = dataset.getSeriesAt(1)
                        val xSMax = ySeries.maxX
                        val xSMin = xSMax - Math.abs(xAxisMax - xAxisMin)
                        // state is checked again because the user may pause between ticks.
                        if (state == 1) {
                            chartRenderer.setPanEnabled(true, true)
                        } else {
                            chartRenderer.setPanEnabled(false, true)
                            chartRenderer.xAxisMax = xSMax
                            chartRenderer.xAxisMin = xSMin
                        }
                    }
                    // Triggers onProgressUpdate, where the latest fields become chart points.
                    this.publishProgress(count++)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return "COMPLETE!"
        }

        /**
         * Adds one point per series at the current timeStep unless paused, then sets the first
         * window and repaints.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            if (state != 1) {
                // Before the first sensor event all values are 0, so no zero points are plotted.
                if (magnitude > 0.1) {
                    seriesX!!.add(timeStep, valueX.toDouble())
                    seriesY!!.add(timeStep, valueY.toDouble())
                    seriesZ!!.add(timeStep, valueZ.toDouble())
                    seriesTotal!!.add(timeStep, magnitude)
                }
            }

            // Fixes a 21-wide window while the newest x is below 24, for example x 10 gives -11 to
            // 10. From 24 on, the range is already set and the sliding in doInBackground takes
            // over.
            val ySeries = dataset.getSeriesAt(1)
            val xSMax = ySeries.maxX
            val xSMin = xSMax - 21

            if (xSMin < 3) {
                chartRenderer.xAxisMin = xSMin
                chartRenderer.xAxisMax = xSMax
            }
            // Skipped while paused, so the chart keeps its frozen view.
            if (chartView != null && state != 1)
                chartView!!.repaint()
        }

    }

    /**
     * Ends the normal-rate thread when the fragment stops; onResume starts a new one.
     */
    override fun onStop() {
        super.onStop()
        if (sensorThread != null)
            sensorThread!!.interrupt()
    }

}
