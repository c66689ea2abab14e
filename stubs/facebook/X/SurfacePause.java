/* Stand-in of the Facebook app (not to be had here): pauses a reels surface. */
package X;

public final class SurfacePause implements Runnable {
    public final SurfaceManager manager;

    public SurfacePause(SurfaceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.active = false;
    }
}
