/* Stand-in of the Facebook app (not to be had here): the label shown for a track. */
package X;

public final class TrackLabels {
    public static String label(Track track) {
        return track.label;
    }
}
