/*
 * The touch on the selected reel. While the finger is down, or the page is still settling after
 * the lift, the app's own visibility pauses of the touched player are skipped, so a drag that
 * ends back on the same page does not stop it. Once the pager settles back, a player that such a
 * pause did stop is played again; if the page moved a whole page away, the new reel takes over.
 */
package cv.nguoiquanli.fbbg;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Objects;

/** State of one touch on the selected reel, filled by the touch and pause hooks. */
public final class ReelGesture {
    public final Playback playback;
    public Object target;
    public String id;
    public float startX, startY;
    public int startTop;
    public WeakReference<ViewGroup> pager = new WeakReference<>(null);
    public WeakReference<View> page = new WeakReference<>(null);
    public boolean touching, vertical, deferredAutoplay, visibilityPause, otherPause;
    /** Elapsed-realtime end of the settling time after the lift. */
    public long settleDeadline;
    /** Run on main after the lift, and again every 160 ms while the page is still moving. */
    public final Runnable settled = this::settle;

    public ReelGesture(Playback playback) {
        this.playback = playback;
    }

    /** True when this host pause of the touched player is to be skipped. */
    public boolean keepPlaying(Object reason, String label) {
        boolean visibility = switch (label) {
            case "BY_FB_SHORTS_TOFU_NOT_VISIBLE", "BY_AUTOPLAY",
                 "BY_COLLECTIONS_REELS_NOT_VISIBLE", "BY_USER_SWIPE",
                 "BY_SHORT_FORM_VIDEO_INVISIBLE" -> true;
            default -> false;
        };
        if (!visibility || otherPause || target == null) return false;
        if (!touching && SystemClock.elapsedRealtime() >= settleDeadline) return false;
        View shown = page.get();
        if (shown == null || !shown.isShown() || movedAway(shown)) return false;
        if (!Objects.equals(id, playback.identity(target))) return false;
        if ("BY_AUTOPLAY".equals(label)) deferredAutoplay = true;
        return true;
    }

    private boolean movedAway(View shown) {
        return Math.abs(shown.getTop() - startTop) >= Math.max(1, shown.getHeight());
    }

    private void settle() {
        View shown = page.get();
        Object touched = target;
        if (shown == null || touched == null) {
            clear();
            return;
        }
        if (shown.getTop() == startTop) {
            if (touched == playback.player && Objects.equals(id, playback.id)
                    && Objects.equals(id, playback.identity(touched)) && visibilityPause
                    && !Boolean.TRUE.equals(playback.invoke(playback.playing, touched))) {
                playback.invoke(playback.play, touched, playback.reason);
            }
        } else if (!movedAway(shown) && SystemClock.elapsedRealtime() < settleDeadline) {
            playback.main.postDelayed(settled, 160);
            return;
        }
        clear();
    }

    /** Back to no gesture. */
    public void clear() {
        playback.main.removeCallbacks(settled);
        target = null;
        id = null;
        pager = new WeakReference<>(null);
        page = new WeakReference<>(null);
        touching = vertical = deferredAutoplay = visibilityPause = otherPause = false;
        settleDeadline = 0;
    }

    /** A different player starting while a gesture is live ends the gesture. */
    public void beforePlay(Object player) {
        if (target != null && player != target) clear();
    }
}
