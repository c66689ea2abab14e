/* Stand-in of the Facebook app (not to be had here): the app's own background playback service, which the module hosts its media session in. */
package com.facebook.video.bgplayback.notification.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import X.GrootPlayer;

public class PlaybackNotificationService extends Service {
    /** Starts the app's own notification: counted so a takeover can be seen. */
    public int nativeStarts;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        nativeStarts++;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The rate shown by the app's own notification. */
    public float speedOf(GrootPlayer player) {
        return player.getPlaybackSpeed();
    }
}
