package cv.nguoiquanli.fbbg;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The device's media session service, which Robolectric lacks: what a session publishes reaches its
 * controller, and transport commands reach the session's callback.
 */
@Implements(MediaSession.class)
public class SessionShadow extends ShadowMediaSession {
    @RealObject private MediaSession real;
    private MediaSession.Callback callback;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        ((ShadowMediaController) Shadow.extract(real.getController())).setMetadata(metadata);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        ((ShadowMediaController) Shadow.extract(real.getController())).setPlaybackState(state);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
    }

    /** A transport command as the system delivers it. */
    static MediaSession.Callback commands(MediaSession session) {
        return ((SessionShadow) Shadow.extract(session)).callback;
    }
}
