/*
 * Runs one of three deferred Playback steps on the main thread, chosen by kind. CONFIRM_LEAVE goes
 * to the background 120 ms after the last activity stops. SCAN runs a coalesced scan. END_HANDOFF
 * tears down the media bridge when no player took over.
 */
package cv.nguoiquanli.fbbg;

import android.app.Service;

/** Main-thread work posted by the playback state machine. */
final class PlaybackTask implements Runnable {
    static final int CONFIRM_LEAVE = 0, SCAN = 1, END_HANDOFF = 2;
    private final Playback playback;
    private final int kind;

    PlaybackTask(Playback playback, int kind) {
        this.playback = playback;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case CONFIRM_LEAVE -> {
                // Only go to the background if no activity has started since the last stop.
                if (playback.ready && playback.started.isEmpty()) playback.setBackground(true);
            }
            case SCAN -> {
                // The flag is cleared before scanning, so scan itself can queue the next one.
                playback.scanQueued = false;
                if (playback.ready) playback.scan();
            }
            default -> {
                // The bridge is disposed only if still nothing is selected, no swipe handoff is
                // pending and no released media awaits rebinding.
                if (playback.player == null && playback.bridge != null
                        && !playback.next.pending() && playback.releasedMedia == null) {
                    var bridge = playback.bridge;
                    Service service = bridge.service;
                    bridge.dispose(true);
                    bridge.requested = false;
                    // Leave the service running while a native owner still uses it.
                    if (service != null && bridge.nativeOwner == null) service.stopSelf();
                }
            }
        }
    }
}
