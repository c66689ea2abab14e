/* Stand-in of the Facebook app (not to be had here): the shared preferences store. */
package X;

import com.facebook.prefs.shared.FbSharedPreferences;

import java.util.HashMap;

public final class SharedPrefs implements FbSharedPreferences {
    public static final SharedPrefs INSTANCE = new SharedPrefs();
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public synchronized String getString(PrefKey key) {
        Object value = values.get(key.name);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public synchronized boolean getBoolean(PrefKey key) {
        return Boolean.TRUE.equals(values.get(key.name));
    }

    @Override
    public synchronized void put(PrefKey key, Object value) {
        values.put(key.name, value);
    }
}
