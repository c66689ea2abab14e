/*
 * Polling loop on the main thread that scans and refreshes data saver and quality; it reschedules
 * itself every 500 ms in the foreground and every 1 s in the background until ready turns false.
 */
package cv.nguoiquanli.fbbg;

/** Ongoing selection, data-saver and quality reconciliation loop. */
final class Monitor implements Runnable {
    private final Playback owner;

    Monitor(Playback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.ready) return;
        try {
            owner.scan();
            if (owner.saver != null) owner.saver.refresh();
            if (owner.quality != null) owner.quality.refresh();
        } catch (RuntimeException exception) {
            FacebookModule.reason(exception);
        } finally {
            // The reschedule runs in finally, so one failing pass does not stop the loop, and
            // rollback ends it by clearing ready.
            if (owner.ready) owner.main.postDelayed(this, owner.background ? 1_000 : 500);
        }
    }
}
