/* Stand-in of the Facebook app (not to be had here): tells the native players that Data Saver changed. */
package X;

import android.util.Log;

public final class HeroManager {
    public final NativeCache cache;

    public HeroManager(NativeCache cache) {
        this.cache = cache;
    }

    public void onDataSaverChanged(boolean enabled) {
        Log.d("Hero", "HeroManager.onDataSaverChanged");
        cache.dataSaver = enabled;
    }
}
