/* Stand-in of the Facebook app (not to be had here): the app's shared preferences. */
package com.facebook.prefs.shared;

import X.PrefKey;

public interface FbSharedPreferences {
    String getString(PrefKey key);

    boolean getBoolean(PrefKey key);

    void put(PrefKey key, Object value);
}
