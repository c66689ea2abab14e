/*
 * Finishes the release and pause hooks on the main thread. A release removes the player, clears
 * the selection when it was the selected player and no auto-advance is pending, and may open a
 * rebind window. A pause may mark the departing player for recovery or record a user pause. Both
 * queue a scan.
 */
package cv.nguoiquanli.fbbg;

import android.os.SystemClock;

/** Main-thread follow-up for the release and pause hooks. */
final class LeaveTask implements Runnable {
    static final int RELEASE = 0, PAUSE = 1;

    private final Playback playback;
    private final Object player;
    private final boolean flag;
    private final int kind;
    private final String id;

    LeaveTask(Playback playback, Object player, boolean flag, String id) {
        this(playback, RELEASE, player, flag, id);
    }

    /**
     * The boolean comes first to tell this overload apart; the pause label is stored in id.
     */
    LeaveTask(Playback playback, boolean flag, Object player, String reason) {
        this(playback, PAUSE, player, flag, reason);
    }

    private LeaveTask(Playback playback, int kind, Object player, boolean flag,
                      String id) {
        this.playback = playback;
        this.kind = kind;
        this.player = player;
        this.flag = flag;
        this.id = id;
    }

    @Override
    public void run() {
        switch (kind) {
            case RELEASE -> {
                // Removed first, so the queued scan never considers the released player.
                playback.candidates.remove(player);
                // A pending auto-advance keeps its reservation.
                if (player == playback.player && !playback.next.pending()) {
                    playback.select(null, null);
                    // Give Facebook time to rebind the released media in the background.
                    if (flag && playback.background) {
                        playback.releasedMedia = id;
                        playback.rebindUntil = SystemClock.elapsedRealtime() + 6_500;
                    }
                }
                playback.queueScan();
            }
            case PAUSE -> {
                var paused = player;
                String label = id;
                // flag here is leftFreshLayer, meaning the pause came within the leaving window.
                if (flag && paused == playback.departingPlayer) {
                    switch (label) {
                        case "BY_AUTOPLAY", "BY_SHORT_FORM_VIDEO_ONPAUSE",
                             "BY_PLAYER_ACTIVITY_MANAGER", "BY_BACKGROUND_PLAY",
                             "BY_ANDROID", "BY_SURFACE_ON_STOP", "BY_NEWSFEED_ONPAUSE",
                             "BY_VIDEO_HOME_PAUSE" -> {
                            // Facebook paused the departing player on its own; resume it in the background.
                            playback.recoverPause = true;
                            if (playback.background) playback.resumeDeparture();
                        }
                    }
                }
                if (paused == playback.player
                        && ("BY_USER".equals(label)
                        || "BY_MANUAL_CLICK_PAUSE".equals(label))) {
                    // Remember the user's explicit pause before re-evaluating settings.
                    playback.userPaused = true;
                    playback.transition();
                }
                playback.queueScan();
            }
        }
    }
}
