/*
 * Pauses the selected player through control(false) when audio becomes noisy, only if it is
 * actually playing, which also marks it user-paused so the background logic leaves it stopped.
 */
package cv.nguoiquanli.fbbg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Pauses playback when audio output becomes noisy. */
final class NoisyReceiver extends BroadcastReceiver {
    private final Playback owner;

    NoisyReceiver(Playback owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (owner.ready && owner.isPlaying()) owner.control(false);
    }
}
