/*
 * Holds the cover-art state shared by ArtworkLoader, which runs on worker, and ArtworkUpdate,
 * which runs on main. A load captures generation, and ArtworkUpdate also compares id and
 * attemptedUrl, so a result that no longer matches is dropped on arrival.
 */
package cv.nguoiquanli.fbbg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A track's cover art. It is loaded off the UI thread by {@link #worker} and swapped in from a
 * runnable posted to {@link #main}.
 */
public final class Artwork {
    /** The current track's art, or null if none has arrived. Main thread only. */
    public Bitmap bitmap;
    /** Rank of the source that fetched {@link #bitmap}; see {@link Metadata#artRank}. Main thread only. */
    public int bitmapRank = -1;
    /**
     * Area passed with the load that set bitmap. It breaks ties between results of equal rank, and
     * the larger area wins. It is -1 until art first arrives. Main thread only.
     */
    public long bitmapArea = -1;
    /** The id and URL currently or most recently being loaded (main thread only). */
    public String id, attemptedUrl;
    /** elapsedRealtime before which the current URL must not be retried. (main thread only) */
    public long retryAfter;
    /** Fetch generation; a load started under an older value is dropped. */
    public volatile long generation;

    /**
     * Run on the main thread each time bitmap is replaced; a RuntimeException from it is
     * swallowed.
     */
    public final Runnable changed;
    public final Handler main = new Handler(Looper.getMainLooper());
    /** One worker and at most one waiting load; the oldest waiting load is discarded. */
    public final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(
                    1, 1, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    new ArtworkThreadFactory(),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    public Artwork(Runnable changed) { this.changed = changed; }

    /** Runs on worker: loads url and hands the result to main with the captured values. */
    public void fetch(long generation, String url, String id, int kind, long area) {
        new ArtworkLoader(this, generation, url, id, kind, area).run();
    }
}
