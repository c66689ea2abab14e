/* Stand-in of the Facebook app (not to be had here): one quality track. */
package X;

public final class Track {
    public final String id;
    public final String label;

    public Track(String id, String label) {
        this.id = id;
        this.label = label;
    }
}
