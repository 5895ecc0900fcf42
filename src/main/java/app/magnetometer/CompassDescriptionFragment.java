/*
 * Builds a compass description screen. It inflates a layout and renders an HTML string resource
 * into a text view whose links can be tapped but are drawn without underlines. It then labels the
 * device's default magnetic-field sensor by name and vendor. The sensorName and sensorVendor
 * fields are filled only when such a sensor exists, and otherwise stay null.
 */
package app.magnetometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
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

public class CompassDescriptionFragment extends Fragment {
  String sensorName;
  
  String sensorVendor;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_compass_description, container, false);
    TextView descriptionView = view.findViewById(R.id.textView16);
    // Html.fromHtml turns each anchor tag into a URLSpan, which the loop below finds by type.
    Spannable spannable = (Spannable)Html.fromHtml(getString(R.string.compass_text_desc));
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
    // Without LinkMovementMethod the URLSpans would be drawn but would not react to taps.
    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    // Null on devices without a magnetometer, which leaves both labels as inflated.
    Sensor sensor = ((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    TextView sensorNameView = view.findViewById(R.id.sensorName);
    TextView vendorView = view.findViewById(R.id.vendor);
    if (sensor != null) {
      this.sensorName = sensor.getName();
      this.sensorVendor = sensor.getVendor();
      // The label is the resource string, a space, then the name; the vendor line uses a colon and
      // a space instead.
      sensorNameView.setText(getString(R.string.sensor_name) + " " + this.sensorName);
      vendorView.setText(getString(R.string.vendor) + ": " + this.sensorVendor);
    } 
    return view;
  }
}
