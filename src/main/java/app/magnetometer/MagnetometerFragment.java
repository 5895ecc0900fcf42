/*
 * Shows a magnetometer description, the default magnetic-field sensor's name and vendor, and a
 * live sample rate in Hz. onCreateView reads four boolean preferences and registers this fragment
 * as a listener on that sensor. onPause unregisters it, and onResume resets the counters and
 * registers again with one delay picked by priority. Each sensor event goes to onSensorChanged,
 * which calls updateSampleRate to turn sampleCount, startTime and lastTime into an average, then
 * writes it, rounded, to sampleRateView. onCreateView must run before onPause or onResume, since
 * it sets sensorManager, which both use.
 */
package app.magnetometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class MagnetometerFragment extends Fragment implements SensorEventListener {
  /**
   * The last rate computed by updateSampleRate, in events per second; it starts at 0.
   */
  protected float sampleRate = 0.0F;
  
  private int sampleCount = 0;
  
  private SensorManager sensorManager;
  
  TextView sampleRateView;
  
  String sampleRateLabel;
  
  String sensorName;
  
  String sensorVendor;
  
  /**
   * 0 marks "no event yet"; set from System.nanoTime on the first event, and reset on resume.
   */
  private long startTime = 0;
  
  /**
   * Time of the latest event in nanoseconds; it is read only in the rate formula.
   */
  private long lastTime = 0;
  /**
   * The four delay flags are read from preferences in onCreateView and reused by onResume, so
   * preference changes take effect only when the view is built again.
   */
  private boolean fastestMode;
  private boolean normalMode;
  private boolean uiMode;
  private boolean gameMode;
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_magnetometer_description, container, false);
    TextView descriptionView = view.findViewById(R.id.textView16);
    Spannable spannable = (Spannable)Html.fromHtml(getString(R.string.magnetometer_text_desc));
    // Draw links without an underline
    for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
      spannable.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint paint) {
              paint.setUnderlineText(false);
            }
          }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
    } 
    descriptionView.setText(spannable);
    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    Sensor sensor = ((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    TextView sensorNameView = view.findViewById(R.id.sensorName);
    TextView vendorView = view.findViewById(R.id.vendor);
    if (sensor != null) {
      this.sensorName = sensor.getName();
      this.sensorVendor = sensor.getVendor();
      sensorNameView.setText(getString(R.string.sensor_name) + " " + this.sensorName);
      vendorView.setText(getString(R.string.vendor) + ": " + this.sensorVendor);
    } 
    this.sampleRateView = view.findViewById(R.id.sample_rate);
    this.sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
    // The same sensor as above, looked up through the stored manager; only the fallback branch
    // below uses it.
    sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    this.fastestMode = sharedPreferences.getBoolean("fastest", false);
    this.gameMode = sharedPreferences.getBoolean("game", false);
    this.uiMode = sharedPreferences.getBoolean("ui", false);
    this.normalMode = sharedPreferences.getBoolean("normal", false);
    // Register once per selected delay; with none selected use the fastest rate
    if (this.fastestMode || this.normalMode || this.uiMode || this.gameMode) {
      if (this.fastestMode)
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST); 
      if (this.gameMode)
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME); 
      if (this.uiMode)
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI); 
      if (this.normalMode)
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL); 
    } else {
      this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    } 
    // Listeners registered without a Handler get their events on the main thread, which is busy
    // until this method returns. The label is therefore set before onSensorChanged can read it.
    this.sampleRateLabel = getString(R.string.sensor_collection_rate);
    return view;
  }
  
  @Override
  public void onPause() {
    // onResume registers the listener again.
    this.sensorManager.unregisterListener(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // After a pause the count starts again, so the paused time is not averaged into the rate. The
    // delay is the first one onCreateView registers, which is the one Android keeps.
    this.startTime = 0;
    this.sampleCount = 0;
    // Priority runs fastest, game, ui, normal, as in onCreateView, and with every flag false it
    // falls back to FASTEST. For example, game and normal both set give GAME.
    int delay = this.fastestMode ? SensorManager.SENSOR_DELAY_FASTEST : this.gameMode ? SensorManager.SENSOR_DELAY_GAME
        : this.uiMode ? SensorManager.SENSOR_DELAY_UI : this.normalMode ? SensorManager.SENSOR_DELAY_NORMAL : SensorManager.SENSOR_DELAY_FASTEST;
    this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), delay);
  }
  
  @Override
  public void onSensorChanged(SensorEvent event) {
    updateSampleRate();
    // Math.round maps NaN to 0 and rounds halves up, so 49.5 Hz is shown as 50 Hz.
    int i = Math.round(this.sampleRate);
    this.sampleRateView.setText(this.sampleRateLabel + ": " + i + " Hz");
  }
  
  // Average number of events per second since the first event
  public void updateSampleRate() {
    if (this.startTime == 0)
      this.startTime = System.nanoTime(); 
    // Both timestamps come from System.nanoTime, a monotonic clock, so the gap cannot go negative
    // when the wall clock is changed.
    this.lastTime = System.nanoTime();
    // Post-increment counts intervals, not events: 51 events over 1.0 s give 50 / 1.0 = 50 Hz. On
    // the first event the count is 0, so the rate is 0, or NaN when both timestamps are the same.
    this.sampleRate = this.sampleCount++ / ((this.lastTime - this.startTime) / 1.0E9F);
  }
}
