/* Stand-in of the Facebook app (not to be had here): the playback service behind the players, with its own thread. */
package X;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

public final class HeroServicePlayer implements Handler.Callback {
    public final HandlerThread thread;
    public final Handler handler;
    public final QualityEvaluator evaluator;
    public final HashMap<String, Object> diagnostics = new HashMap<>();
    public PlaybackSession session = new PlaybackSession();
    public Track format;

    public HeroServicePlayer(QualityEvaluator evaluator) {
        this.evaluator = evaluator;
        thread = new HandlerThread("HeroServicePlayer");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    public QualityEvaluator evaluator() {
        return evaluator;
    }

    public void setCustomQualityInternal(String label) {
        Log.d("Hero", "HeroServicePlayer.setCustomQualityInternal");
        evaluator().setCustomQuality(label);
    }

    public void prepareInternal(String videoId) {
        Log.d("Hero", "HeroServicePlayer.prepareInternal");
        session.videoId = videoId;
        logVideo();
    }

    public void onDownstreamFormatChange(Track played) {
        Log.d("Hero", "HeroServicePlayer.onDownstreamFormatChange");
        format = played;
    }

    public void logVideo() {
        PlaybackSession current = this.session;
        String id = current.videoId;
        diagnostics.put("video_id", id);
    }

    @Override
    public boolean handleMessage(Message message) {
        QualityEvaluator current = evaluator();
        current.evaluate(diagnostics, current.tracks, 1f, 0L, 0L, 0L);
        return true;
    }
}
