/*
 * Applies a hook observation on the main thread and creates the candidate entry if it is missing.
 * BIND stores a weak reference to the player's view and queues a scan; SLOT_ORIGIN records the
 * origin name.
 */
package cv.nguoiquanli.fbbg;

import android.view.View;

import java.lang.ref.WeakReference;

/** Main-thread work posted from binding and origin hooks. */
final class CandidateTask implements Runnable {
    static final int BIND = 0, SLOT_ORIGIN = 1;
    private final Playback playback;
    private final Object key;
    private final Object value;
    private final int kind;

    CandidateTask(Playback playback, Object key, Object value, int kind) {
        this.playback = playback;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case BIND -> {
                playback.candidate(key).view = new WeakReference<>((View) value);
                playback.queueScan();
            }
            default -> playback.candidate(key).origin = (String) value;
        }
    }
}
