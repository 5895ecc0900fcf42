/*
 * Hosts the main screen: a navigation drawer and toolbar around one fragment container that swaps
 * between the magnetometer, compass, description and file-list fragments. onCreate must run before
 * the other handlers, because it inflates the layout, builds the custom title view and creates the
 * drawer toggle that they use. currentTitle is the shared state linking the handlers. Drawer
 * selections set it, the info item reads it to pick a description fragment, and settings opens
 * only while it names a magnetometer screen. Views are found once through findViewCached and then
 * reused.
 */
package com.pririvo.physicstoolboxsuite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.magnetometer.CompassDescriptionFragment;
import app.magnetometer.CompassFragment;
import app.magnetometer.LoadFilesFragment;
import app.magnetometer.MagnetometerFragment;
import app.magnetometer.MagnetometerFragment2;
import app.magnetometer.ResourceIds;

import kotlin.jvm.internal.Intrinsics;

import com.pririvo.android.physicstoolboxmagnetometer.R;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

/**
 * This is the main activity of the app
 */
public final class MainKotlinActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created lazily by findViewCached as a raw map from boxed view id to the View found for it;
     * it lives as long as the activity.
     */
    private HashMap viewCache;

    /**
     * DrawerLayout Toggle
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * TextView defined to customize title in toolbar.
     */
    public TextView titleView;
    /**
     * Title used to describe active fragment.
     */
    private String currentTitle = "Magnetometer";

    /**
     * Both sensor entries depend on the device reporting the compass feature. Every id, known or
     * not, closes the drawer and is reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        PackageManager packageManager = getPackageManager();

        // FEATURE_SENSOR_COMPASS is the magnetic field sensor feature, so this single flag gates
        // both the compass entry and the magnetometer entry.
        boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        int id = item.getItemId();

        /*
         Inflate and start the corresponding fragment
         in response to the user selection on the navigation drawer.
         If the sensor is not available, a dialog tells the user.
         Also, the Drawer closes at selection
         */

        if (id == R.id.compass) {
            if (hasCompass) {
                // if the screen is in landscape, switch to portrait
                Resources r = getResources();
                Intrinsics.checkNotNullExpressionValue(r, "resources");
                // The compass is shown only in portrait: in landscape the activity first requests
                // portrait and a toast explains why, then the fragment is swapped in.
                if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Toast.makeText(getApplicationContext(), R.string.compass_portrait, Toast.LENGTH_SHORT).show();
                }
                CompassFragment compass = new CompassFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                @SuppressLint("CommitTransaction")
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // replace removes whatever fragment fragment_frame holds and tags the new one with
                // its simple class name, for example "CompassFragment".
                transaction.replace(R.id.fragment_frame, compass, compass.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                TextView textView = titleView;
                // titleView is assigned in onCreate, so this throw happens only if a drawer event
                // arrives before onCreate has built the view.
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tv");
                }
                textView.setText(R.string.compass);
                // Marks the compass screen as active: the info item then opens the compass
                // description, and settings does nothing.
                currentTitle = "Compass";
            } else {
                // With no sensor the fragment and title stay as they were; a dialog with a single
                // dismissing OK button is shown instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.magnetometer_not_detected));
                builder.setMessage(getString(R.string.no_magnetometer));
                builder.setPositiveButton("OK", null);
                builder.show();
            }
            ((DrawerLayout) findViewCached(ResourceIds.drawerLayout)).closeDrawer(GravityCompat.START);
            return true;
        }


        if (id == R.id.magnetometer) {
            if (hasCompass) {
                MagnetometerFragment2 magnetometer = new MagnetometerFragment2();
                FragmentManager fragmentManager = getSupportFragmentManager();
                @SuppressLint("CommitTransaction")
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_frame, magnetometer, magnetometer.getClass().getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                TextView textView = titleView;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tv");
                }
                textView.setText(R.string.magnetometer);
                // Returns the state to the plain magnetometer screen, which enables both settings
                // and the magnetometer description in the options menu again.
                currentTitle = "Magnetometer";
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.magnetometer_not_detected));
                builder.setMessage(getString(R.string.no_magnetometer));
                builder.setPositiveButton("OK", null);
                builder.show();
            }
            ((DrawerLayout) findViewCached(ResourceIds.drawerLayout)).closeDrawer(GravityCompat.START);
            return true;
        }


        ((DrawerLayout) findViewCached(ResourceIds.drawerLayout)).closeDrawer(GravityCompat.START);
        // Any other drawer item is consumed without changing the fragment or the title.
        return true;
    }

    /**
     * Returns the view for resourceId from the cache and calls findViewById only on the first
     * request for each id. The layout must already be set, because a lookup made before
     * setContentView finds nothing.
     */
    public View findViewCached(int resourceId) {
        if (viewCache == null)
            viewCache = new HashMap();


        View view = (View) viewCache.get(resourceId);
        // A null result is stored as well, but get returns null for it again, so a missing view is
        // looked up again on every call.
        if (view == null) {
            view = this.findViewById(resourceId);
            viewCache.put(resourceId, view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Handles back button presses
        ((DrawerLayout) findViewCached(ResourceIds.drawerLayout)).openDrawer(GravityCompat.START);
        if (((DrawerLayout) findViewCached(ResourceIds.drawerLayout)).isDrawerOpen(GravityCompat.START)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be inflated before any findViewCached call below, or the drawer,
        // toolbar and navigation lookups would come back empty.
        setContentView(R.layout.activity_main_kotlin);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.magnetometer);
        }
        // Custom title view for the toolbar
        this.titleView = new TextView(this);
        // Starts on the magnetometer title to match the fragment committed at the end of onCreate;
        // drawer selections change it later.
        titleView.setText(R.string.magnetometer);
        titleView.setTextColor(Color.WHITE);
        // A size given without a unit is in scaled pixels, so the title is 17sp white text.
        titleView.setTextSize(17.0F);
        ActionBar supportActionBar = this.getSupportActionBar();
        // Unlike the optional calls around it, a missing action bar throws here, because the
        // custom title view cannot be installed without one.
        if (supportActionBar == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkNotNullExpressionValue(supportActionBar, "supportActionBar!!");
        // setDisplayOptions with a single flag replaces all display flags, which hides the
        // standard title set above. Home and up are turned back on by the two calls that follow.
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(titleView);
        supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
        }

        supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Connects the drawer to the toolbar's navigation button; the two strings describe the
        // open and closed states for accessibility.
        this.drawerToggle = new ActionBarDrawerToggle(this, (DrawerLayout) this.findViewCached(ResourceIds.drawerLayout), (Toolbar) this.findViewCached(ResourceIds.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        ActionBarDrawerToggle toggle = this.drawerToggle;
        if (toggle == null) {
            Intrinsics.throwNpe();
        }

        ((DrawerLayout) this.findViewCached(ResourceIds.drawerLayout)).addDrawerListener(toggle);
        toggle = this.drawerToggle;
        if (toggle == null) {
            Intrinsics.throwNpe();
        }

        // syncState runs after the listener is added, so the toolbar indicator matches the
        // drawer's current open or closed state.
        toggle.syncState();
        ((NavigationView) this.findViewCached(ResourceIds.navigationView)).setNavigationItemSelectedListener(this);
        // The first screen is the magnetometer fragment, so currentTitle starts as "Magnetometer"
        // and both settings and info work right away.
        MagnetometerFragment2 magnetometer = new MagnetometerFragment2();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        @SuppressLint("CommitTransaction")
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_frame, magnetometer, magnetometer.getClass().getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();
        this.currentTitle = "Magnetometer";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Flag for the menu_portrait_lock item. It starts at 0 for each new activity instance, and
     * this class never reads the stored preference back into it.
     */
    private int portraitLocked;

    @SuppressLint("ApplySharedPref")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intrinsics.checkNotNullParameter(item, "item");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        Intent i;

        // The drawer toggle gets the first chance to handle the item. It is null only if onCreate
        // has not run, and in that case this call throws.
        Boolean toggleResult = this.drawerToggle != null ? this.drawerToggle.onOptionsItemSelected(item) : null;
        if (toggleResult == null) {
            Intrinsics.throwNpe();
        }

        boolean handledByToggle = toggleResult;
        if (handledByToggle) {
            return true;
        } else {
            switch (item.getItemId()) {
                case R.id.action_settings:
                    // Settings opens the magnetometer preferences only while the magnetometer
                    // screen or its description is active; on any other screen the tap is consumed
                    // with no effect.
                    if (Intrinsics.areEqual(this.currentTitle, "Magnetometer") || Intrinsics.areEqual(this.currentTitle, "MagnetometerPref")) {
                        i = new Intent(this.getApplicationContext(), PreferencesMagnetometer.class);
                        this.startActivity(i);
                    }
                    break;



                case R.id.menu_info:

                    // The two checks run in order, but at most one can match, because the first
                    // turns "Compass" into "CompassPref" and the second test rejects that. From
                    // either description state neither matches, so info does nothing.
                    if (Intrinsics.areEqual(this.currentTitle, "Compass")) {
                        CompassDescriptionFragment compassDescription = new CompassDescriptionFragment();
                        FragmentManager fragmentManager = this.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_frame, compassDescription, compassDescription.getClass().getSimpleName());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        this.currentTitle = "CompassPref";
                    }

                    if (Intrinsics.areEqual(this.currentTitle, "Magnetometer")) {
                        MagnetometerFragment magnetometerDescription = new MagnetometerFragment();
                        FragmentManager fragmentManager = this.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_frame, magnetometerDescription, magnetometerDescription.getClass().getSimpleName());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        this.currentTitle = "MagnetometerPref";
                    }

                    break;
                case R.id.menu_load_file:
                    // function to explore files, only if directory is not empty
                    Context applicationContext = this.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                    // Lists the app's private files directory; one saved file is enough to open
                    // the list.
                    if (applicationContext.getFilesDir().list().length > 0) {
                        LoadFilesFragment loadFiles = new LoadFilesFragment();
                        FragmentManager fragmentManager = this.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_frame, loadFiles, loadFiles.getClass().getSimpleName());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        TextView textView = this.titleView;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tv");
                        }

                        // The title text changes here but currentTitle does not, so settings and
                        // info still act on whichever screen was active before.
                        textView.setText(R.string.load);
                    } else { // If directory is empty
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FilePickerAlertDialogTheme);
                        builder.setTitle(this.getString(R.string.empty_folder));
                        builder.setMessage(this.getString(R.string.no_files));
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    }
                    break;
                case R.id.menu_portrait_lock:
                    // The "orientation" preference mirrors the flag: 0 unlocked, 1 locked.
                    if (this.portraitLocked == 1) {
                        this.portraitLocked = 0;
                        editor.putInt("orientation", 0);
                        editor.apply();
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    } else {
                        this.portraitLocked = 1;
                        editor.putInt("orientation", 1);
                        editor.commit();
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    }
                    break;
                default:
                    // Items this activity does not handle fall back to the default behavior, which
                    // may return false; each handled case returns true.
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }
    }


}
