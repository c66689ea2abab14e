/* Stand-in of the Facebook app (not to be had here): the Data Saver preference. */
package X;

import com.facebook.prefs.shared.FbSharedPreferences;

public final class DataSaverPrefs {
    public static final PrefKey KEY = PrefKey.of("video_data_saver_enabled");

    public boolean isEnabled(FbSharedPreferences prefs) {
        return prefs.getBoolean(KEY);
    }
}
