/*
 * Applies one load's result on the main thread. A null bitmap pushes retries back by 15 seconds. A
 * bitmap replaces the current one only if its source ranks higher, or at equal rank has a larger
 * area.
 */
package cv.nguoiquanli.fbbg;

import android.graphics.Bitmap;
import android.os.SystemClock;

final class ArtworkUpdate implements Runnable {
    private final Artwork artwork;
    private final long generation;
    private final String id, url;
    private final int kind;
    private final long area;
    private final Bitmap bitmap;

    ArtworkUpdate(Artwork artwork, long generation, String id, String url,
            Bitmap bitmap, int kind, long area) {
        this.artwork = artwork; this.generation = generation;
        this.id = id; this.url = url; this.bitmap = bitmap; this.kind = kind;
        this.area = area;
    }

    @Override public void run() {
        // If generation, id or URL differs, the request is stale and neither retryAfter nor bitmap
        // changes.
        if (generation != artwork.generation || !id.equals(artwork.id) || !url.equals(artwork.attemptedUrl)) return;
        if (bitmap == null) artwork.retryAfter = SystemClock.elapsedRealtime()
                + 15000L;
        if (bitmap == null) return;
        // With hypothetical artRank values, rank 2 replaces rank 1 at any area. Between two rank-1
        // results, the larger area stays.
        if (artwork.bitmap == null
                || Metadata.artRank(kind) > artwork.bitmapRank
                || (Metadata.artRank(kind) == artwork.bitmapRank && area > artwork.bitmapArea)) {
            artwork.bitmap = bitmap;
            artwork.bitmapRank = Metadata.artRank(kind);
            artwork.bitmapArea = area;
            try { artwork.changed.run(); } catch (RuntimeException ignored) {
                // A failing listener must not abort cover-art delivery.
            }
        }
    }
}
