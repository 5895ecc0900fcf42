package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's default preference store: the one the settings screen writes and the fragments read. */
public final class DefaultPreferences {

    private DefaultPreferences() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
