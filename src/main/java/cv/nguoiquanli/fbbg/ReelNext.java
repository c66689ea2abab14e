/*
 * Moves a vertical reel pager one page and follows which player takes over after it. move chooses
 * the path. In the foreground it records the foreground fields, scrolls the pager once and queues
 * a scan. In the background it only fills the pending fields, and each checkHandoff call then
 * advances one stage: scroll, find the page under the pager's midline, pause the outgoing player
 * and select the new one, or scroll back and restore on timeout. A capped stack of earlier reel
 * ids per pager tells backward moves which id to expect, and a non-null pendingPager marks a
 * hand-off in progress.
 */
package cv.nguoiquanli.fbbg;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;

// Moves the reel pager one page forward or back, in the foreground through the
// pager itself and in the background through a watched hand-off to the next player.
public final class ReelNext {
    /**
     * Times are milliseconds of SystemClock.elapsedRealtime; HANDOFF_TIMEOUT limits a forward
     * background hand-off once it has scrolled, SETTLED_TIMEOUT a backward one.
     */
    private static final long HANDOFF_TIMEOUT = 5_000;
    private static final long SETTLED_TIMEOUT = 1_700;
    /**
     * EAGER_HANDOFF_DELAY is how long checkHandoff waits before forcing a layout, and
     * LAYOUT_RETRY_DELAY is the minimum gap between forced layouts.
     */
    private static final long EAGER_HANDOFF_DELAY = 200;
    private static final long LAYOUT_RETRY_DELAY = 240;
    /**
     * RETURN_TIMEOUT caps the scroll back after a failed hand-off; FOREGROUND_TIMEOUT is how long
     * a foreground move stays recorded.
     */
    private static final long RETURN_TIMEOUT = 2_200;
    private static final long FOREGROUND_TIMEOUT = 1_800;
    /**
     * Cap on the previous-reel history; recordHandoff drops the oldest id once 64 are held.
     */
    private static final int MAX_PREVIOUS = 64;
    public final Playback playback;
    /**
     * Foreground move record: the pager, the id being left, the id expected before it, the
     * direction and the expiry; cancelForegroundMove clears it.
     */
    public WeakReference foregroundPager = new WeakReference(null);
    public String foregroundSource;
    public String foregroundPrevious;
    public boolean foregroundForward;
    public long foregroundExpires;
    /**
     * Ids left by forward hand-offs on historyPager, newest last; they are only used while
     * historyCurrent equals the current id.
     */
    public final ArrayDeque<String> previousReels = new ArrayDeque();
    public WeakReference historyPager = new WeakReference(null);
    public String historyCurrent;
    /**
     * Background hand-off state; the volatile fields may be read from other threads.
     */
    public volatile ViewGroup pendingPager;
    public volatile String previousId;
    public volatile Object previousPlayer;
    /**
     * Player already asked to play during this attempt, so play is requested at most once and the
     * lastPlay fallback stops.
     */
    public Object requestedPlayer;
    public long startedAt;
    public float touchX;
    public float touchY;
    public volatile boolean scrolled;
    public volatile boolean returning;
    /**
     * Set when stopOutgoing paused the old player, so finishTimeout knows to restart it.
     */
    public boolean outgoingPaused;
    /**
     * Constructor of a Runnable that takes one surface; while it is null resumePager does nothing.
     */
    public Constructor resumeSurface;
    public boolean continuePlaying;
    public String expectedPrevious;
    /**
     * +1 forward, -1 backward; multiplied by the pager height to get scroll offsets.
     */
    public int direction;
    /**
     * Elapsed time of the last forced layout; move starts it at -LAYOUT_RETRY_DELAY so the first
     * forced layout isn't held back.
     */
    public long returnStartedAt;
    public long pageLayoutAt;
    /**
     * Id and weak reference of the player replaced by the last completed hand-off.
     */
    public volatile String retiredId;
    public volatile WeakReference<Object> retired = new WeakReference(null);
    /**
     * Weak references to paused surfaces, guarded by synchronizing on the deque itself.
     */
    public final ArrayDeque<WeakReference> pausedSurfaces = new ArrayDeque();

    public ReelNext(Playback playback) {
        this.playback = playback;
    }

    public final void move(boolean forward) {
        if (pending()) return;
        ViewGroup pager = pagerFor(playback.player);
        if (pager == null || !pager.isAttachedToWindow() || !playback.syncIdentity()) {
            return;
        }
        cancelForegroundMove();
        var previous = forward ? null : previousIdIn(pager);
        // A backward move needs a known previous id and room to scroll up, else it only shows a
        // toast; a forward move never looks up a previous id.
        if (!forward && (previous == null || !pager.canScrollVertically(-1))) {
            Toast.makeText(playback.context, "Không còn video trước",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int direction = forward ? 1 : -1;
        try {
            // Background: only state is set here; checkHandoff does the scroll once the pager can
            // move, and this first call may already start it.
            if (playback.background) {
                pendingPager = pager;
                previousPlayer = playback.player;
                previousId = playback.id;
                expectedPrevious = previous;
                // Records whether the user had playback running; this later decides whether the
                // incoming player is started.
                continuePlaying = !playback.userPaused;
                startedAt = SystemClock.elapsedRealtime();
                this.direction = direction;
                scrolled = false;
                returning = false;
                pageLayoutAt = -LAYOUT_RETRY_DELAY;
                retired = new WeakReference(null);
                outgoingPaused = false;
                // Resume the paused surfaces of this pager before scrolling forward.
                if (forward) resumePager(pager);
                checkHandoff();
                if (pending()) playback.queueScan();
            } else {
                // If the pager can't move this way, cancel clears leftover pending state and
                // nothing is recorded.
                if (!pager.canScrollVertically(direction)) {
                    cancel();
                    return;
                }
                foregroundPager = new WeakReference(pager);
                foregroundSource = playback.id;
                foregroundPrevious = previous;
                foregroundForward = forward;
                foregroundExpires = SystemClock.elapsedRealtime()
                        + FOREGROUND_TIMEOUT;
                // The accessibility scroll is tried first; if the pager declines it,
                // smoothScrollBy is called reflectively by one page height, e.g. -1920 px backward
                // on a 1920 px pager.
                if (!pager.performAccessibilityAction(
                        forward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                                : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                        null)) {
                    pager.getClass().getMethod("smoothScrollBy", int.class, int.class)
                            .invoke(pager, 0, direction * pager.getHeight());
                }
                playback.queueScan();
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reflection and runtime failures are swallowed; a pending hand-off still gets a scan
            // so it can finish or time out.
            if (pending()) playback.queueScan();
        }
    }

    /**
     * Walks up from the player's reel view, with child holding the view one level below current so
     * each ancestor is compared with its direct child. E.g. an 1800 px page inside a 1920 px group
     * passes, since 1800 >= 1728. On the first step child is the view itself.
     */
    public final ViewGroup pagerFor(Object player) {
        var slot = playback.candidates.get(player);
        var view = isReel(slot) && slot.view != null ? (View) slot.view.get() : null;
        var child = view;
        for (var current = view; current != null; ) {
            // The pager is the first RecyclerView ancestor about as tall as the page inside it.
            if (current instanceof ViewGroup group && group.getHeight() > 0
                    && child.getHeight() >= group.getHeight() * 0.9) {
                // The class chain is compared by name, so RecyclerView subclasses match too.
                for (Class<?> type = group.getClass(); type != null;
                        type = type.getSuperclass()) {
                    if ("androidx.recyclerview.widget.RecyclerView"
                            .equals(type.getName())) {
                        return group;
                    }
                }
            }
            var next = current.getParent();
            child = current;
            current = next instanceof View parent ? parent : null;
        }
        return null;
    }

    /**
     * A reel is a candidate whose origin starts with fb_shorts_, doesn't end with _feed_unit and
     * contains no preview; a null candidate or origin is not one.
     */
    public static boolean isReel(Playback.Candidate candidate) {
        return candidate != null && candidate.origin != null
                && candidate.origin.startsWith("fb_shorts_")
                && !candidate.origin.endsWith("_feed_unit")
                && !candidate.origin.contains("preview");
    }

    public final boolean showNavigation() {
        // Stays true through a pending hand-off even when the selected player is not a reel.
        return pending() || isReel(playback.candidates.get(playback.player));
    }

    public final void cancelForegroundMove() {
        // An expiry of 0 means no foreground move is recorded; foregroundForward is left
        // unchanged.
        foregroundExpires = 0;
        foregroundPager.clear();
        foregroundSource = null;
        foregroundPrevious = null;
    }

    public final String previousIdIn(ViewGroup pager) {
        if (!pager.isAttachedToWindow()) return null;
        // The history stack answers when it belongs to this pager and the current id.
        if (historyPager.get() == pager
                && Objects.equals(historyCurrent, playback.id)
                && !previousReels.isEmpty()) {
            return previousReels.peekLast();
        }
        if (!pager.canScrollVertically(-1)) return null;
        var current = pageIn(
                playback.candidates.get(playback.player), pager);
        if (current == null) return null;
        // Otherwise picks the pager child with the greatest top still above the current page's top
        // whose player has a different id; e.g. pages at tops -3840 and -1920 above a page at 0
        // give the one at -1920.
        String best = null;
        int bestTop = Integer.MIN_VALUE;
        for (var entry : playback.candidates.entrySet()) {
            var page = pageIn(entry.getValue(), pager);
            if (page == null || page == current || page.getTop() >= current.getTop()
                    || page.getTop() <= bestTop) {
                continue;
            }
            var id = playback.identity(entry.getKey());
            if (id != null && !id.equals(playback.id)) {
                best = id;
                bestTop = page.getTop();
            }
        }
        return best;
    }

    public final void recordHandoff(ViewGroup pager, String previous, String current,
                               boolean forward) {
        // The stack resets when the pager changed or the hand-off didn't start from
        // historyCurrent, so it only holds one unbroken chain.
        if (historyPager.get() != pager || !Objects.equals(historyCurrent, previous)) {
            previousReels.clear();
            historyPager = new WeakReference(pager);
        }
        // Forward pushes the id left; backward pops when it landed on the top id, and any other
        // backward landing clears the stack. E.g. A to B to C forward gives [A, B]; going back to
        // B leaves [A].
        if (forward) {
            if (previousReels.size() >= MAX_PREVIOUS) previousReels.removeFirst();
            previousReels.addLast(previous);
        } else if (current.equals(previousReels.peekLast())) {
            previousReels.removeLast();
        } else {
            previousReels.clear();
        }
        historyCurrent = current;
    }

    public final void resumePager(ViewGroup pager) throws IllegalAccessException,
            InstantiationException, InvocationTargetException {
        if (resumeSurface == null) return;
        // Gathers the component trees of the pager and every ancestor in an identity set.
        var pagerRoots = Collections.newSetFromMap(
                new IdentityHashMap<Object, Boolean>());
        for (var current = (View) pager; current != null;) {
            var tree = componentTree(current);
            if (tree != null) pagerRoots.add(tree);
            var parent = current.getParent();
            current = parent instanceof View view ? view : null;
        }
        ArrayList<WeakReference> surfaces;
        // The snapshot is copied under the lock, so the resume runnables run without holding it.
        synchronized (pausedSurfaces) {
            surfaces = new ArrayList(pausedSurfaces);
        }
        // Only surfaces that share a component tree with the pager or its ancestors are resumed.
        for (var reference : surfaces) {
            var surface = reference.get();
            if (surface != null && pagerRoots.contains(componentTree(surface))) {
                ((Runnable) resumeSurface.newInstance(surface)).run();
            }
        }
    }

    /**
     * Returns the first non-null instance field of type com.facebook.litho.ComponentTree,
     * searching the target's class and then its superclasses; null if none is found.
     */
    public static Object componentTree(Object target)
            throws IllegalAccessException {
        for (var type = target.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            for (var field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !"com.facebook.litho.ComponentTree"
                        .equals(field.getType().getName())) {
                    continue;
                }
                field.setAccessible(true);
                var tree = field.get(target);
                if (tree != null) return tree;
            }
        }
        return null;
    }

    /**
     * Climbs from the candidate's view to the pager's direct child that contains it; null if the
     * view is gone or not inside this pager.
     */
    public static View pageIn(Playback.Candidate candidate, ViewGroup pager) {
        var current = candidate != null && candidate.view != null
                ? (View) candidate.view.get() : null;
        while (current != null && current.getParent() != pager) {
            var parent = current.getParent();
            current = parent instanceof View view ? view : null;
        }
        return current;
    }

    public final boolean pending() {
        return pendingPager != null;
    }

    /**
     * True when the old player is out of the way: there is none, it is the target, its identity
     * changed, or it isn't playing. Otherwise it is paused, outgoingPaused is set, and the result
     * says whether it really stopped.
     */
    public final boolean stopOutgoing(Object target) {
        var outgoing = previousPlayer;
        if (outgoing == null || outgoing == target
                || !Objects.equals(previousId, playback.identity(outgoing))) {
            return true;
        }
        if (!Boolean.TRUE.equals(playback.invoke(playback.playing, outgoing))) {
            return true;
        }
        playback.invoke(playback.pause, outgoing, playback.reason);
        outgoingPaused = true;
        return !Boolean.TRUE.equals(playback.invoke(playback.playing, outgoing));
    }

    /**
     * Only the pending fields are cleared; scrolled, returning and timing are reset by the next
     * move.
     */
    public final void cancel() {
        pendingPager = null;
        requestedPlayer = null;
        previousPlayer = null;
        previousId = null;
        expectedPrevious = null;
    }

    /**
     * Advances the background hand-off by one stage per call, returning early at each one.
     */
    public final void checkHandoff() {
        if (!pending() || !playback.background) return;
        var elapsed = SystemClock.elapsedRealtime() - startedAt;
        if (!pendingPager.isAttachedToWindow()
                || (returning && SystemClock.elapsedRealtime() - returnStartedAt
                >= RETURN_TIMEOUT)) {
            finishTimeout();
            return;
        }
        // The limit is 3500 ms before scrolling; after scrolling it is 1700 ms backward and 5000
        // ms forward.
        if (!returning && elapsed >= (scrolled
                ? direction < 0 ? SETTLED_TIMEOUT : HANDOFF_TIMEOUT
                : 3_500)) {
            // The hand-off timed out: scroll back to the outgoing reel where possible.
            if (scrolled
                    && pendingPager.canScrollVertically(-direction)) {
                // returning makes the search below accept only the outgoing id, and clearing
                // requestedPlayer lets play be asked again.
                returning = true;
                returnStartedAt = SystemClock.elapsedRealtime();
                requestedPlayer = null;
                pendingPager.scrollBy(0, -direction * pendingPager.getHeight());
            } else {
                finishTimeout();
            }
            return;
        }

        var pager = pendingPager;
        // After 200 ms, a pager still waiting for layout gets a forced measure and layout at its
        // current size, at most once per 240 ms; e.g. calls at 200 and 300 ms force only at 200,
        // and the next can force at 440.
        if (elapsed >= EAGER_HANDOFF_DELAY && pager.isLayoutRequested()
                && elapsed - pageLayoutAt >= LAYOUT_RETRY_DELAY) {
            pageLayoutAt = elapsed;
            // Force the pending layout pass while the pager is in the background.
            if (playback.background
                    && pager.isAttachedToWindow()) {
                var width = pager.getWidth();
                var height = pager.getHeight();
                if (width > 0 && height > 0) {
                    pager.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                    width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(
                                    height, View.MeasureSpec.EXACTLY));
                    pager.layout(pager.getLeft(), pager.getTop(),
                            pager.getRight(), pager.getBottom());
                }
            }
        }
        // The outgoing player must stop before the scroll; if it still plays, scrolled is reset
        // and the next call tries again.
        if (!scrolled) {
            if (!pager.canScrollVertically(direction)) return;
            scrolled = true;
            if (!stopOutgoing(null)) {
                scrolled = false;
                return;
            }
            if (playback.bridge != null) playback.bridge.handoff();
            pager.scrollBy(0, direction * pager.getHeight());
            return;
        }

        // Pick the player whose page covers the middle of the pager, preferring one already playing.
        Object target = null;
        var targetId = (String) null;
        long targetTime = Long.MIN_VALUE;
        boolean targetPlaying = false;
        for (var entry : new ArrayList<>(playback.candidates.entrySet())) {
            var page = pageIn(entry.getValue(), pager);
            // A page qualifies when its top is at or above the midline and its bottom is below it.
            var anchor = pager.getHeight() / 2;
            if (page == null || page.getTop() > anchor || page.getBottom() <= anchor) {
                continue;
            }
            var player = entry.getKey();
            var id = playback.identity(player);
            // While returning only the outgoing id is accepted, otherwise any other id; a backward
            // move also requires the expected previous id.
            if (id == null || !id.equals(previousId) == returning) continue;
            if (!returning && direction < 0 && !id.equals(expectedPrevious)) {
                continue;
            }
            // A playing candidate wins at once; otherwise the latest lastPlay is kept, but only
            // until some player has been requested.
            if (Boolean.TRUE.equals(playback.invoke(playback.playing, player))) {
                target = player;
                targetId = id;
                targetPlaying = true;
                break;
            }
            if (requestedPlayer == null && entry.getValue().lastPlay > targetTime) {
                targetTime = entry.getValue().lastPlay;
                target = player;
                targetId = id;
            }
        }
        // If the outgoing player won't stop, the next call tries again.
        if (target == null || (!returning && !stopOutgoing(target))) return;
        // Done once the target plays, or at once if the user had paused; in that case userPaused
        // is set so the new selection stays paused.
        if (targetPlaying || !continuePlaying) {
            if (!returning && target != previousPlayer) {
                retiredId = previousId;
                retired = new WeakReference(previousPlayer);
            }
            if (!returning) recordHandoff(pager, previousId, targetId, direction > 0);
            playback.select(target, targetId);
            if (!targetPlaying) playback.userPaused = true;
            cancel();
            if (playback.bridge != null) playback.bridge.update();
            return;
        }
        // Otherwise play is requested once: backward and returning moves ask at once, forward
        // moves only after 300 ms.
        if (requestedPlayer == null
                && (returning || direction < 0 || elapsed >= 300)) {
            requestedPlayer = target;
            playback.invoke(playback.play, target, playback.reason);
        }
    }

    public final void finishTimeout() {
        // The outgoing player is kept only if it is still a candidate and its identity syncs; it
        // is restarted only if this hand-off paused it and playback should continue, otherwise the
        // selection is cleared.
        var restore = playback.candidates.containsKey(previousPlayer)
                && playback.syncIdentity();
        var play = restore && outgoingPaused && continuePlaying
                && !playback.userPaused;
        cancel();
        if (play) playback.invoke(playback.play, playback.player, playback.reason);
        if (restore) {
            if (playback.bridge != null) playback.bridge.update();
        } else {
            playback.select(null, null);
        }
        playback.queueScan();
    }

    /** The surface pause hook: records the paused surface held in held for resumePager. */
    public final Object pause(FacebookModule.Call call, Field held) throws IllegalAccessException {
        return new Quality.Hook(this, held, 2).intercept(call);
    }
}
