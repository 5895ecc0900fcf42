/*
 * Shows details of one file in the app's internal files directory, named by the "file" argument:
 * its name, its size in Kb or Mb and its last-modified date. A floating button shares the file
 * through a FileProvider content URI and a chooser. A delete button asks for confirmation, deletes
 * the file, broadcasts a media-scan intent for it and replaces the fragment_frame container with a
 * MagnetometerFragment2. Both handlers rebuild the File from the fileName field, so that field
 * must be set from the arguments before either button is tapped.
 */
package app.magnetometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Date;

public class FileDetailFragment extends Fragment {
  String displayName;
  
  String fileName = "";
  
  TextView fileNameView;
  
  TextView fileSizeView;
  
  TextView lastModifiedView;
  
  public FileDetailFragment() {
  }
  
  // Size in bytes, summed over all files for a directory
  public static long computeSize(File file) {
    // Recurses into each child, so a folder holding a 300-byte and a 700-byte file gives 1000. A
    // path that does not exist is not a directory, and its length is 0.
    long size;
    if (file.isDirectory()) {
      size = 0L;
      for (File child : file.listFiles())
        size += computeSize(child);
    } else {
      size = file.length();
    }
    return size;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_load, container, false);
    // The fragment's arguments must exist and carry the "file" key; otherwise the File built below
    // gets a null name and throws.
    this.fileName = getArguments().getString("file");
    FloatingActionButton fab = view.findViewById(R.id.fab);
    // The requestLayout runs later on the UI thread, after the current message, when the button is
    // already in the view tree.
    fab.post(new Runnable() {
          @Override
          public void run() {
            fab.requestLayout();
          }
        });
    this.displayName = this.fileName;
    this.fileNameView = view.findViewById(R.id.file_name_textview);
    this.fileNameView.setText(getString(R.string.file_name) + ": " + this.displayName);
    String sizeText;
    File file = new File(requireContext().getFilesDir(), this.fileName);
    FileProvider.getUriForFile(getContext(), "com.example.android.physicstoolboxmagnetometer.provider", file);
    // Integer division truncates at each step: 3,500,000 bytes give 3417 Kb, which is at least
    // 1024, so the label reads 3 Mb; 900 bytes read 0 Kb.
    long kilobytes = computeSize(file) / 1024L;
    if (kilobytes >= 1024L) {
      sizeText = kilobytes / 1024L + " Mb";
    } else {
      sizeText = kilobytes + " Kb";
    } 
    this.fileSizeView = view.findViewById(R.id.file_size_textview);
    this.fileSizeView.setText(getString(R.string.size) + " " + sizeText);
    // For a missing file the date stays null, and the label ends in the word null.
    Date date = null;
    if (file.exists()) {
      date = new Date(file.lastModified());
    } 
    this.lastModifiedView = view.findViewById(R.id.last_modified_textview);
    this.lastModifiedView.setText(getString(R.string.date_last_modified) + " " + date);
    fab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            File file = new File(FileDetailFragment.this.requireContext().getFilesDir(), FileDetailFragment.this.fileName);
            Uri uri = FileProvider.getUriForFile(FileDetailFragment.this.getContext(), "com.example.android.physicstoolboxmagnetometer.provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Lets the chosen app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            FileDetailFragment.this.startActivity(Intent.createChooser(intent, FileDetailFragment.this.getString(R.string.share_file_using)));
          }
        });
    view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FileDetailFragment.this.getActivity());
            builder.setTitle(R.string.delete_file);
            builder.setMessage(R.string.delete_csv_desc);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    File file = new File(FileDetailFragment.this.requireContext().getFilesDir(), FileDetailFragment.this.fileName);
                    file.delete();
                    FileDetailFragment.this.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    MagnetometerFragment2 magnetometerFragment2 = new MagnetometerFragment2();
                    FileDetailFragment.this.getFragmentManager().beginTransaction().replace(R.id.fragment_frame, magnetometerFragment2).commit();
                  }
                });
            // The empty listener means No only closes the dialog.
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {}
                });
            builder.show();
          }
        });
    return view;
  }
}
