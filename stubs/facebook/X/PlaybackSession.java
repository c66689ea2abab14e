/* Stand-in of the Facebook app (not to be had here): the playback session a service runs. */
package X;

public final class PlaybackSession {
    public String videoId;
}
