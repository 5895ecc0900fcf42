/*
 * A fragment that only shows the fragment_second_slide layout and keeps no state of its own.
 */
package app.magnetometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;

public class SecondSlideFragment extends Fragment {
   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // attachToRoot is false because the fragment manager adds the returned view to the
       // container.
       return inflater.inflate(R.layout.fragment_second_slide, container, false);
   }
}
