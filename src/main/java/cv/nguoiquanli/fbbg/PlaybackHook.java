/*
 * Intercepts three Activity-level events for Playback, chosen by kind. A lifecycle pause with the
 * screen off captures the departure and enters the background, and marks the thread while the
 * pause dispatches. Touches feed the reel gesture and the foreground swipe record, and set the
 * touch-settling state that holds scans back. A user-leaving callback captures the departure.
 */
package cv.nguoiquanli.fbbg;

import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/** Activity-level interceptors for user leaving, lifecycle pauses and touch input. */
final class PlaybackHook implements FacebookModule.Interceptor {
    static final int USER_LEAVING = 0, LIFECYCLE_PAUSE = 1, TOUCH = 2;

    private final Playback playback;
    private final int kind;

    PlaybackHook(Playback playback, int kind) {
        this.playback = playback;
        this.kind = kind;
    }

    @Override
    public Object intercept(FacebookModule.Call chain) {
        return switch (kind) {
            case LIFECYCLE_PAUSE -> {
                var pm = playback.context.getSystemService(PowerManager.class);
                // Pausing with the screen off means the app is going to the background.
                if (playback.ready && pm != null && !pm.isInteractive()) {
                    playback.snapshotDeparture();
                    playback.setBackground(true);
                }
                // Cleared in finally, so a failing pause does not leave the thread marked.
                playback.dispatchingLifecyclePause.set(Boolean.TRUE);
                try {
                    yield chain.proceed();
                } finally {
                    playback.dispatchingLifecyclePause.remove();
                }
            }
            case TOUCH -> {
                int action = ((MotionEvent) chain.arg(0)).getActionMasked();
                MotionEvent event = (MotionEvent) chain.arg(0);
                ReelGesture gesture = playback.gesture;
                // Track a drag that starts on the selected reel's page.
                if (Looper.myLooper() == Looper.getMainLooper() && !playback.background) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN -> {
                            gesture.clear();
                            if (!playback.userPaused && playback.isPlaying()
                                    && playback.syncIdentity()) {
                                ViewGroup pager = playback.next.pagerFor(playback.player);
                                View page = pager == null ? null
                                        : ReelNext.pageIn(playback.candidates.get(playback.player), pager);
                                if (page != null && page.isShown()) {
                                    gesture.startX = event.getX();
                                    gesture.startY = event.getY();
                                    gesture.startTop = page.getTop();
                                    gesture.pager = new WeakReference<>(pager);
                                    gesture.page = new WeakReference<>(page);
                                    gesture.id = playback.id;
                                    gesture.target = playback.player;
                                    gesture.touching = true;
                                }
                            }
                        }
                        case MotionEvent.ACTION_MOVE -> {
                            if (gesture.target != null) {
                                // vertical latches and stays true until the gesture is cleared.
                                // With a slop of 24 px, a move of dy 30 and dx 10 sets it.
                                float dy = Math.abs(event.getY() - gesture.startY);
                                gesture.vertical |= dy
                                        > ViewConfiguration.get(playback.context).getScaledTouchSlop()
                                        && dy > Math.abs(event.getX() - gesture.startX);
                            }
                        }
                        case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            gesture.touching = false;
                            if ((gesture.vertical || gesture.deferredAutoplay)
                                    && gesture.target != null) {
                                // After a vertical drag or deferred autoplay, settled runs 160 ms
                                // after the lift, and the gesture has until 1.5 s to settle.
                                gesture.settleDeadline = SystemClock.elapsedRealtime() + 1_500;
                                playback.main.postDelayed(gesture.settled, 160);
                            } else {
                                gesture.clear();
                            }
                        }
                        case MotionEvent.ACTION_POINTER_DOWN -> gesture.clear();
                    }
                }
                ReelNext next = playback.next;
                // Remember where a swipe on the current reel started so select() can record the move.
                if (!playback.background) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN -> {
                            next.cancelForegroundMove();
                            ViewGroup pager = next.pagerFor(playback.player);
                            View page = pager == null ? null
                                    : ReelNext.pageIn(playback.candidates.get(playback.player), pager);
                            // A swipe is recorded only when the current page straddles the pager's
                            // vertical middle, as select also requires for the landing page.
                            if (page != null && playback.id != null
                                    && page.getTop() <= pager.getHeight() / 2
                                    && page.getBottom() > pager.getHeight() / 2) {
                                next.foregroundPager = new WeakReference<>(pager);
                                next.foregroundSource = playback.id;
                                next.touchX = event.getX();
                                next.touchY = event.getY();
                            }
                        }
                        case MotionEvent.ACTION_UP -> {
                            ViewGroup pager = (ViewGroup) next.foregroundPager.get();
                            if (next.foregroundSource != null && pager != null
                                    && next.foregroundExpires == 0) {
                                float dy = event.getY() - next.touchY;
                                int slop = ViewConfiguration.get(playback.context)
                                        .getScaledTouchSlop();
                                if (Math.abs(dy) > slop
                                        && Math.abs(dy) > Math.abs(event.getX() - next.touchX)) {
                                    // dy < 0 means the finger moved up, a forward swipe. A
                                    // backward swipe also remembers the id expected above. select
                                    // consumes the record within 1.8 s.
                                    next.foregroundForward = dy < 0;
                                    next.foregroundPrevious = next.foregroundForward
                                            ? null : next.previousIdIn(pager);
                                    next.foregroundExpires = SystemClock.elapsedRealtime() + 1_800;
                                } else {
                                    next.cancelForegroundMove();
                                }
                            }
                        }
                        case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
                                next.cancelForegroundMove();
                    }
                }
                // These updates run on every thread and in the background too. After a lift, scans
                // wait 180 ms, and one is queued to run after that.
                if (action == MotionEvent.ACTION_DOWN) playback.touchInProgress = true;
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    playback.touchInProgress = false;
                    playback.touchSettlesAt = SystemClock.elapsedRealtime() + 180;
                    playback.queueScan();
                }
                yield chain.proceed();
            }
            // USER_LEAVING: the departure is captured before the host handles the leave.
            default -> {
                if (playback.ready) playback.snapshotDeparture();
                yield chain.proceed();
            }
        };
    }
}
