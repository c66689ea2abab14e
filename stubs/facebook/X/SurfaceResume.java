/* Stand-in of the Facebook app (not to be had here): resumes a reels surface and renders it again. */
package X;

public final class SurfaceResume implements Runnable {
    public final SurfaceManager manager;

    public SurfaceResume(SurfaceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.active = true;
        manager.clearSuffixIndex();
    }
}
