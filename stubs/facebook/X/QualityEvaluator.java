/* Stand-in of the Facebook app (not to be had here): chooses the quality track a service plays. */
package X;

import java.util.Map;

public final class QualityEvaluator {
    public final Track[] tracks;
    public final NativeCache cache;
    public String selectedId;
    /** The track the last evaluation played, and whether Data Saver held it to the lowest. */
    public Track evaluated;

    public QualityEvaluator(Track[] tracks, NativeCache cache) {
        this.tracks = tracks;
        this.cache = cache;
    }

    /** Selects the track with that label; null means automatic. */
    public void setCustomQuality(String label) {
        String chosen = null;
        for (Track track : tracks) {
            if (label != null && label.equals(TrackLabels.label(track))) chosen = track.id;
        }
        selectedId = chosen;
    }

    public void evaluate(Map<String, Object> stats, Track[] available, float bandwidth,
            long bufferedMs, long positionMs, long nowMs) {
        Track pick = available[cache.dataSaver ? 0 : available.length - 1];
        for (Track track : available) if (track.id.equals(selectedId)) pick = track;
        evaluated = pick;
        stats.put("track", pick.id);
    }
}
