/*
 * Lists the names of the files in the app's internal files directory in a vertical RecyclerView
 * with divider lines, handing them to a FileListAdapter. Each time the view is created it also
 * shows a dialog saying the storage location changed and the files were moved. onDestroyView
 * clears the view cache map when it exists.
 */
package app.magnetometer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvo.android.physicstoolboxmagnetometer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LoadFilesFragment extends Fragment {

  private HashMap viewCache;

  // Names of the files in the app's internal files directory
  private final List<String> listFileNames() {
    ArrayList<String> fileNames = new ArrayList<>();
    Context context = this.getContext();
    String[] list = null;
    if (context != null) {
      File file = context.getFilesDir();
      if (file != null) list = file.list();
    }
    if (list != null) {
      int i = list.length;
      int j = 0;
      while (j < i) {
        fileNames.add(list[j]);
        j++;
      }
    }
    return fileNames;
  }

  public void clearViewCache() {
    HashMap hashMap = this.viewCache;
    if (hashMap != null) hashMap.clear();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_load_files, container, false);
    RecyclerView rv = view.findViewById(R.id.recycler_view);
    rv.setLayoutManager(new LinearLayoutManager(this.getContext()));
    rv.setAdapter(new FileListAdapter(this.listFileNames()));
    // Vertical, matching the vertical LinearLayoutManager.
    rv.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));
    // Shown each time the view is built, so returning to this fragment shows the dialog again.
    AlertDialog.Builder builder = new AlertDialog.Builder(this.requireActivity(), R.style.AppCompatAlertDialogStyle);
    builder.setTitle(this.getString(R.string.title_storage_location_changed));
    builder.setMessage(this.getString(R.string.files_moved));
    // A null listener means OK only dismisses the dialog.
    builder.setPositiveButton("OK", null);
    builder.show();
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

}
