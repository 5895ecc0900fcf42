/*
 * Shows a live compass by turning sensor readings into target heading, pitch and roll, then easing
 * the displayed angles toward those targets. onCreateView uses the orientation sensor when one
 * exists and the gravity and magnetic-field pair when it does not, and warns when the device lacks
 * a compass feature. onResume registers the chosen sensors and starts a handler loop. onPause
 * unregisters them and sets paused, which ends the loop at its next run. onSensorChanged only
 * writes the target fields, and updateRunnable reads them, moves the current angles, writes the
 * heading label and calls compassView.updateOrientation. onCreateView must run before onResume and
 * onPause, because the sensor choice it makes decides which sensors those two methods touch.
 */
package app.magnetometer

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.pririvo.android.physicstoolboxmagnetometer.R
import com.pririvo.physicstoolboxsuite.CompassView

import java.text.DecimalFormat

/**
 * Shows heading, pitch and roll. With TYPE_ORIENTATION, readings set the target angles; otherwise
 * gravity and magnetic readings are combined and set the target angles the same way. A main-thread
 * loop eases the displayed angles toward the targets.
 */
class CompassFragment : Fragment(), SensorEventListener {
    // used for accelerometer compass only
    private var gravity: FloatArray? = null
    /**
     * Latest magnetic-field reading; fusion in onSensorChanged waits until this and gravity are
     * both non-null.
     */
    private var geomagnetic: FloatArray? = null

    /**
     * Looked up only when TYPE_ORIENTATION is unavailable, so both stay null when the orientation
     * sensor exists.
     */
    private var gravitySensor: Sensor? = null
    private var magneticSensor: Sensor? = null

    private var sensorManager: SensorManager? = null
    /**
     * Null selects the gravity-plus-magnetic path; onPause, onResume and onSensorChanged all
     * branch on this test.
     */
    private var orientationSensor: Sensor? = null

    private var interpolator: AccelerateInterpolator? = null
    /**
     * Set in onCreateView and onPause, cleared in onResume; a loop run that sees it true returns
     * without reposting.
     */
    private var paused = false

    /**
     * current* are the displayed angles and target* the latest sensor angles; both azimuths stay
     * in [0, 360) through normalizeAngle, while pitch and roll are not wrapped.
     */
    private var currentAzimuth = 0f
    private var targetAzimuth = 0f

    private var currentRoll = 0f
    private var targetRoll = 0f

    private var currentPitch = 0f
    private var targetPitch = 0f

    private val df = DecimalFormat("0.0")

    var compassView: CompassView? = null
        private set
    var headingTextView: TextView? = null
        private set

    /**
     * Assigned in onCreateView; reading it before that throws.
     */
    lateinit var calibrateImageButton: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.compass_main, container, false)
        compassView = view.findViewById<CompassView>(R.id.compass)
        headingTextView = view.findViewById(R.id.headingTextView)
        calibrateImageButton = view.findViewById(R.id.calibrateButton)

        currentAzimuth = 0f
        targetAzimuth = currentAzimuth
        paused = true

        interpolator = AccelerateInterpolator()

        // activity!! requires the fragment to be attached; the manager is kept for the register
        // and unregister calls in onResume and onPause.
        sensorManager = activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // The orientation sensor is preferred, and the fused pair is only looked up when it is
        // missing.
        orientationSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        if (orientationSensor == null) {
            gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
            magneticSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }
        val packageManager = activity!!.packageManager
        // The warning only informs: the sensor lookup above has already happened, and the fragment
        // carries on either way.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            val alertDialogBuilder = AlertDialog.Builder(
                activity!!,
                R.style.AppCompatAlertDialogStyle
            )
            alertDialogBuilder.setTitle(getString(R.string.magnetometer_not_detected))
            alertDialogBuilder.setMessage(getString(R.string.no_magnetometer))
            alertDialogBuilder.setPositiveButton("OK", null)
            alertDialogBuilder.show()
        }

        // When the fragment has no context, builder is null and the ?. calls show no dialog.
        calibrateImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val builder: AlertDialog.Builder? =
                    this@CompassFragment.context?.let { AlertDialog.Builder(it) }

                var v = LayoutInflater.from(this@CompassFragment.context)
                    .inflate(R.layout.view_alert_dialog_calibrate, null)
                builder?.setView(v)
                builder?.setMessage(R.string.calibrate_compass)
                builder?.setTitle(getString(R.string.compass_calibration))
                builder?.setPositiveButton("OK", NoOpClickListener)
                builder?.show()
            }
        })

        return view
    }

    /**
     * Cap in degrees for the per-axis step computed in the update loop.
     */
    private val maxStep = 1.0f

    /**
     * Maps any angle from -720 upward into [0, 360); Kotlin's % keeps the dividend's sign, so
     * adding 720 keeps the result non-negative. Example: -90 gives 630 % 360 = 270.
     */
    private fun normalizeAngle(angle: Float): Float {
        return ((angle + 720) % 360)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Unregisters the same sensors that onResume registered, chosen by the same orientationSensor
     * test.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (orientationSensor == null) {
            sensorManager!!.unregisterListener(this, gravitySensor)
            sensorManager!!.unregisterListener(this, magneticSensor)
        } else {
            sensorManager!!.unregisterListener(this, orientationSensor)
        }
    }

    override fun onResume() {
        super.onResume()
        if (orientationSensor == null) {
            sensorManager!!.registerListener(
                this,
                gravitySensor, SensorManager.SENSOR_DELAY_GAME
            )
            sensorManager!!.registerListener(
                this,
                magneticSensor, SensorManager.SENSOR_DELAY_GAME
            )
        } else {
            sensorManager!!.registerListener(
                this,
                orientationSensor,
                SensorManager.SENSOR_DELAY_FASTEST
            )
        }

        // Cleared before posting so that the first run gets past the paused check.
        paused = false
        // First update comes one second after resume; each run reposts itself after 20 ms. A run
        // while paused returns without reposting, which ends the loop. A run still pending from an
        // earlier resume is removed, so only one loop runs.
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 1000)
    }

    /**
     * Only updates the target angles; the update loop does all the view work.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (orientationSensor == null) {
            if (event.sensor.type == Sensor.TYPE_GRAVITY)
                gravity = event.values
            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
                geomagnetic = event.values
            // The local copies let the null check smart-cast the mutable fields.
            val gravityValues = gravity
            val geomagneticValues = geomagnetic
            if (gravityValues != null && geomagneticValues != null) {
                val R = FloatArray(9)
                val I = FloatArray(9)
                // When no matrix can be computed, success is false and the targets keep their
                // previous values.
                val success = SensorManager.getRotationMatrix(R, I, gravityValues, geomagneticValues)
                if (success) {
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(R, orientation)
                    // Negated and normalized, as the TYPE_ORIENTATION azimuth below.
                    targetAzimuth = normalizeAngle(-Math.toDegrees(orientation[0].toDouble()).toFloat())
                    targetPitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
                    targetRoll = Math.toDegrees(orientation[2].toDouble()).toFloat()
                }
            }
        } else {
            // Orientation sensor values are already in degrees, so only the azimuth is negated and
            // wrapped, and pitch and roll pass through unchanged.
            targetAzimuth = normalizeAngle(-event.values[0])
            targetPitch = event.values[1]
            targetRoll = event.values[2]
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // we don't want to do anything here.
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so each run of
     * updateRunnable happens on that thread.
     */
    protected val handler = Handler()
    private val updateRunnable: Runnable = object : Runnable {
        override fun run() {
            // Returning here also skips the repost at the end, which ends the loop.
            if (compassView == null) {
                return
            }
            if (paused) {
                return
            }
            // When nothing has changed the views are left alone, but the loop still reposts below.
            if (currentAzimuth != targetAzimuth || targetRoll != currentRoll || targetPitch != currentPitch) {
                // case when it wraps 1 -> 360 or 360 -> 1 we want to see which direction is really
                // shorter
                var azimuth = targetAzimuth
                // Example: with current 350 and target 10, 10 - 350 = -340 < -180, so azimuth
                // becomes 370 and the move is +20 through north instead of -340.
                if (azimuth - currentAzimuth > 180) {
                    azimuth -= 360f
                } else if (azimuth - currentAzimuth < -180) {
                    azimuth += 360f
                }
                // move step degrees no mas!
                var step = azimuth - currentAzimuth

                if (Math.abs(step) > maxStep) {
                    step = if (step > 0) maxStep else -maxStep
                }
                // After the clamp, abs(step) is at most maxStep, so the condition gives 0.3f.
                // AccelerateInterpolator's default curve squares this to 0.09, so each run moves
                // 9% of the remaining gap. Example: a gap of 20 moves 1.8, from 350 to 351.8.
                currentAzimuth += (azimuth - currentAzimuth) * interpolator!!.getInterpolation(
                    if (Math.abs(step) > maxStep) 0.4f else 0.3f
                )
                // Brings wrapped values back into range: 351.8 stays as it is, and 361 becomes 1.
                currentAzimuth =
                    normalizeAngle(currentAzimuth) // sensor update sends values from -180 to 180

                // Pitch and roll ease by the same 9% per run, with no wrap handling.
                var stepPitch = targetPitch - currentPitch
                if (Math.abs(stepPitch) > maxStep) {
                    stepPitch = if (stepPitch > 0) maxStep else -maxStep
                }
                currentPitch += (targetPitch - currentPitch) * interpolator!!.getInterpolation(
                    if (Math.abs(stepPitch) > maxStep) 0.4f else 0.3f
                )

                var stepRoll = targetRoll - currentRoll
                if (Math.abs(stepRoll) > maxStep) {
                    stepRoll = if (stepRoll > 0) maxStep else -maxStep
                }
                currentRoll += (targetRoll - currentRoll) * interpolator!!.getInterpolation(
                    if (Math.abs(stepRoll) > maxStep) 0.4f else 0.3f
                )
                // set the azimuth to the nearest degree "(int)
                val azimuthDegrees = Math.abs(currentAzimuth - 360).toInt()
                // create a heading string
                val where = azimuthDegrees.toString() + "°"

                // azimuthDegrees is 360 - currentAzimuth truncated, which undoes the earlier
                // negation, so it lies in 0..360. Setting text first replaces the old label before
                // a suffix is appended. Example: 270.4 gives 89, labelled E.
                headingTextView!!.text = where
                //handle some cases
                if (azimuthDegrees >= 335 || azimuthDegrees <= 22) {
                    // The eight ranges cover 0..360 without overlap, so exactly one suffix is
                    // appended; N spans both ends, including 360 when currentAzimuth is 0.
                    headingTextView!!.append(" N")
                }
                if (293 <= azimuthDegrees && azimuthDegrees <= 334) {
                    headingTextView!!.append(" NW")
                }
                if (248 <= azimuthDegrees && azimuthDegrees <= 292) {
                    headingTextView!!.append(" W")
                }
                if (202 <= azimuthDegrees && azimuthDegrees <= 247) {
                    headingTextView!!.append(" SW")
                }
                if (158 <= azimuthDegrees && azimuthDegrees <= 201) {
                    headingTextView!!.append(" S")
                }
                if (112 <= azimuthDegrees && azimuthDegrees <= 157) {
                    headingTextView!!.append(" SE")
                }
                if (67 <= azimuthDegrees && azimuthDegrees <= 111) {
                    headingTextView!!.append(" E")
                }
                if (23 <= azimuthDegrees && azimuthDegrees <= 66) {
                    headingTextView!!.append(" NE")
                }
                // The view receives the eased angles, not the raw sensor values.
                compassView!!.updateOrientation(currentAzimuth, currentPitch, currentRoll)
            }
            // Reposts every 20 ms while resumed, whether or not anything changed.
            handler.postDelayed(this, 20)
        }
    }
}
