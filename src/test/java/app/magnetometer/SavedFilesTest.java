/*
 * Makes files of chosen sizes in the app's files dir and starts the main activity through
 * MainScreenTest. openDetail opens the saved files list from the options menu and taps the row
 * that shows a given name, which brings up that file's detail page. The tests read the detail
 * labels by id from the activity. They share the file through a chooser and delete it after a
 * confirming dialog.
 */
package app.magnetometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.pririvo.physicstoolboxsuite.MainKotlinActivity;
import com.pririvo.physicstoolboxsuite.MainScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

/** The saved files list and a file's detail page. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

    @Before
    public void forgetProviderRoots() throws Exception {
        // Each test has its own files dir, so FileProvider's cached roots must be cleared before
        // the share URI is built.
        SensorScreens.forgetFileProviderRoots();
    }

    private static File file(String name, long size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file exactly this size without writing content; "rw" creates it
            // if absent.
            out.setLength(size);
        }
        return file;
    }

    private static Fragment shown(MainKotlinActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    private static String text(MainKotlinActivity activity, int id) {
        // Looks the id up in the whole activity, so it finds the label in whichever screen is
        // shown.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the saved files from the options menu and taps the row that shows name. */
    private static void openDetail(MainKotlinActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.menu_load_file);
        MainScreenTest.idle(activity);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only rows laid out as children of the list are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textview)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // Idles so the detail page replaces the list before the caller reads it.
        MainScreenTest.idle(activity);
    }

    @Test
    public void listShowsFilesAndNoticeAndRowOpensDetail() throws Exception {
        file("a.csv", 10);
        file("b.csv", 10);
        ActivityController<MainKotlinActivity> main = MainScreenTest.start(true);
        MainKotlinActivity activity = main.get();
        openDetail(activity, "b.csv");
        // Tapping a row shows its file name as a toast.
        assertEquals("b.csv", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof FileDetailFragment);
        assertEquals("File name: b.csv", text(activity, R.id.file_name_textview));
        // The second file is reached from the detail page through the menu list again.
        openDetail(activity, "a.csv");
        assertEquals("a.csv", ShadowToast.getTextOfLatestToast());
        assertEquals("File name: a.csv", text(activity, R.id.file_name_textview));
        // The latest dialog is a notice about the storage location, read through appcompat's title
        // id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.title_storage_location_changed), title.getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void detailShowsSizeAndDateSharesAndDeletes() throws Exception {
        file("small.csv", 2048);
        File big = file("big.csv", 3L * 1024 * 1024);
        ActivityController<MainKotlinActivity> main = MainScreenTest.start(true);
        MainKotlinActivity activity = main.get();
        openDetail(activity, "small.csv");
        // 2048 bytes divided by 1024 gives 2 Kb.
        assertEquals("Size: 2 Kb", text(activity, R.id.file_size_textview));
        openDetail(activity, "big.csv");
        // 3 × 1024 × 1024 bytes divided by 1024 twice gives 3 Mb.
        assertEquals("Size: 3 Mb", text(activity, R.id.file_size_textview));
        // The date is shown as Date.toString of the file's modification time.
        assertEquals("Last modified: " + new Date(big.lastModified()), text(activity, R.id.last_modified_textview));

        // The share button sends the file last opened, big.csv.
        activity.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.android.physicstoolboxmagnetometer.provider/files/big.csv", uri.toString());

        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel leaves the file on disk.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreenTest.idle(activity);
        assertTrue(big.exists());
        activity.findViewById(R.id.delete_button).performClick();
        // Confirm deletes the file and returns to the graph screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenTest.idle(activity);
        assertFalse(big.exists());
        assertTrue(shown(activity) instanceof MagnetometerFragment2);
        main.pause().stop().destroy();
    }
}
