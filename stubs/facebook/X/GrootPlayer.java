/* Stand-in of the Facebook app (not to be had here): the video player the module keeps playing. */
package X;

import android.util.Log;
import android.view.ViewGroup;

import com.facebook.video.common.playerorigin.PlayerOrigin;
import com.facebook.video.engine.api.VideoPlayerParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class GrootPlayer {
    public final AtomicReference<Object> active = new AtomicReference<>();
    public final GrootEngine engine = new GrootEngine();
    public final HeroServicePlayer hero;
    public final HashMap<String, Object> log = new HashMap<>();
    public final List<Integer> marks = new ArrayList<>();
    public PlayerOrigin origin;
    public ViewGroup view;
    public boolean playing;
    public boolean released;

    public GrootPlayer(ContentBundle content, HeroServicePlayer hero) {
        active.set(content);
        this.hero = hero;
    }

    public static void attachPlayerView(ViewGroup parent, String surface, GrootPlayer player,
            int width, int height, boolean autoplay, Object options) {
        Log.d("Groot", "FbGrootPlayer.attachPlayerViewInternal");
        player.view = parent;
    }

    public void play(PauseReason reason) {
        Log.d("Groot", "FbGrootPlayer.play");
        if (released) return;
        playing = true;
        hero.prepareInternal(params().videoId);
    }

    public void pause(PauseReason reason) {
        Log.d("Groot", "FbGrootPlayer.pause");
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public VideoPlayerParams params() {
        ContentBundle content = (ContentBundle) active.get();
        return content.params;
    }

    public ContentBundle content() {
        return (ContentBundle) active.get();
    }

    public void release(boolean keepSurface, String caller) {
        Log.d("Groot", "FbGrootPlayer.releaseInternal");
        playing = false;
        released = true;
    }

    public int progressBucket() {
        int position = engine.currentPositionMs();
        long now = android.os.SystemClock.uptimeMillis();
        return Progress.bucket(marks, position + (int) (now - now));
    }

    public int getCurrentPositionMs() {
        return engine.currentPositionMs();
    }

    public void seekTo(PauseReason reason, int positionMs) {
        engine.seek(positionMs);
    }

    public float getPlaybackSpeed() {
        return engine.speed();
    }

    public void setPlaybackSpeed(float speed) {
        engine.setSpeed(speed);
    }

    public void setPlayerOrigin(PlayerOrigin origin) {
        this.origin = origin;
        log.put("player_origin", origin.family);
        log.put("player_sub_origin", origin.name);
    }
}
