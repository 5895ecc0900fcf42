/*
 * Shows a static intro screen by inflating the intro layout into the given container without
 * attaching it; the fragment holds no state.
 */
package app.magnetometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class IntroFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_intro, container, false);
  }
}
