/* Stand-in of the Facebook app (not to be had here): the engine under a player: position and rate. */
package X;

public final class GrootEngine {
    private int positionMs;
    private float speed = 1f;

    public int currentPositionMs() {
        return positionMs;
    }

    public void seek(int ms) {
        positionMs = ms;
    }

    public float speed() {
        return speed;
    }

    public void setSpeed(float value) {
        speed = value;
    }
}
