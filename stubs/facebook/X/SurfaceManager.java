/* Stand-in of the Facebook app (not to be had here): the reels surface that renders a page. */
package X;

import android.util.Log;

import com.facebook.litho.ComponentTree;

public final class SurfaceManager {
    public final ComponentTree tree;
    public boolean active = true;
    public int renders;

    public SurfaceManager(ComponentTree tree) {
        this.tree = tree;
    }

    public void receiveAdditional(Object items) {
        Log.d("Surface", "SurfaceManager_receiveAdditional");
    }

    public void clearSuffixIndex() {
        renders++;
    }
}
