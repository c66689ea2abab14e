/*
 * Finishes the getter and play hooks on the main thread: both register the player as a candidate
 * and queue a scan, and a play also stamps lastPlay and lifts userPaused for the selected player.
 */
package cv.nguoiquanli.fbbg;

import android.os.SystemClock;

/** Main-thread work posted from the play and getter hooks. */
final class PlayTask implements Runnable {
    static final int GETTER = 0, PLAY = 1;

    private final Playback playback;
    private final Object player;
    private final int kind;

    PlayTask(Playback playback, Object player, int kind) {
        this.playback = playback;
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case GETTER -> {
                playback.candidate(player);
                playback.queueScan();
            }
            case PLAY -> {
                // This timestamp decides recency ties in scan and the newer-viewer rule.
                playback.candidate(player).lastPlay = SystemClock.elapsedRealtime();
                if (player == playback.player) playback.userPaused = false;
                playback.queueScan();
            }
        }
    }
}
