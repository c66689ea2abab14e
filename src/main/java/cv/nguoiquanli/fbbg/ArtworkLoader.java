/*
 * Fetches one cover-art URL on the Artwork worker thread and caps the body at 2097152 bytes. It
 * decodes the image and downscales it to at most 720 pixels per side. It then posts an
 * ArtworkUpdate to the main thread with the captured generation, id, url, kind and area. Any
 * failure yields a null bitmap, which the update treats as a failed fetch.
 */
package cv.nguoiquanli.fbbg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ArtworkLoader implements Runnable {
    private final Artwork artwork;
    private final long generation;
    private final String url, id;
    private final int kind;
    private final long area;

    ArtworkLoader(Artwork artwork, long generation, String url, String id, int kind, long area) {
        this.artwork = artwork; this.generation = generation; this.url = url; this.id = id;
        this.kind = kind; this.area = area;
    }

    @Override public void run() {
        // A newer fetch has begun since this load was queued, so the network is skipped and
        // nothing is posted, leaving retryAfter unchanged.
        if (generation != artwork.generation) return;
        Bitmap out = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(4000);
            // Redirects are not followed, so a 3xx response fails the 200 check and counts as no
            // art.
            c.setInstanceFollowRedirects(false);
            // Bound the body explicitly. Content-Length alone can be absent or wrong, so the
            // read itself is counted too.
            if (c.getResponseCode() == 200
                    && c.getContentLengthLong() <= 2097152L) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] chunk = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        // An oversized body discards the whole buffer, so raw is null, both decode
                        // passes are skipped and out stays null.
                        if (buf.size() + n > 2097152) { buf = null; break; }
                        buf.write(chunk, 0, n);
                    }
                }
                byte[] raw = buf == null ? null : buf.toByteArray();
                // Decode dimension-bounded (inJustDecodeBounds first), then downscale.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                if (raw != null) BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
                // Zero sizes mean the bounds pass failed or raw was null.
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = 1;
                    // Doubles inSampleSize until both sides fit 1440. For example, 4000x3000 gives
                    // 4, decoding about 1000x750.
                    while (opts.outWidth / opts.inSampleSize > 1440
                            || opts.outHeight / opts.inSampleSize > 1440)
                        opts.inSampleSize *= 2;
                    Bitmap full = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
                    if (full != null) {
                        if (full.getWidth() > 720 || full.getHeight() > 720) {
                            // Fits the longer side to 720 and keeps the aspect ratio. For example,
                            // 1000x750 gives min(0.72, 0.96) = 0.72, so 720x540.
                            float scale = Math.min(720.0F / full.getWidth(),
                                    720.0F / full.getHeight());
                            Bitmap small = Bitmap.createScaledBitmap(
                                    full,
                                    Math.max(1, (int) (full.getWidth() * scale)),
                                    Math.max(1, (int) (full.getHeight() * scale)),
                                    true);
                            // createScaledBitmap can return its source unchanged, so only a
                            // distinct source is recycled.
                            if (small != full) full.recycle();
                            out = small;
                        } else out = full;
                    }
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
            // OutOfMemoryError is an Error, not an Exception: the decoder could need far
            // more than the transfer bound. Degrade to "no art" instead.
        } finally {
            // Disconnect on every exit path.
            if (c != null) c.disconnect();
        }
        // Posted even when out is null, so a failed fetch still reaches the main thread and sets
        // the retry delay.
        artwork.main.post(new ArtworkUpdate(artwork, generation, id, url, out, kind, area));
    }
}
