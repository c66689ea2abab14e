/*
 * Feeds Activity lifecycle events into Playback. Starts and resumes return it to the foreground,
 * and pauses end any touch or swipe in progress. The last stop, unless it is a configuration
 * change, posts a delayed leave confirmation.
 */
package cv.nguoiquanli.fbbg;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Bridges Activity lifecycle callbacks to the Playback state machine. */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final Playback owner;

    ActivityTracker(Playback owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        owner.started.add(activity);
        // foreground also runs on start, so the leave confirmation is cancelled before the next
        // activity resumes.
        owner.foreground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.resumedActivity = activity;
        owner.started.add(activity);
        owner.foreground();
        owner.queueScan();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (owner.resumedActivity == activity) owner.resumedActivity = null;
        // A touch in progress ends with the activity's focus.
        owner.touchInProgress = false;
        owner.touchSettlesAt = 0;
        owner.next.cancelForegroundMove();
        owner.gesture.clear();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        owner.started.remove(activity);
        // The 120 ms delay gives a following activity time to start. CONFIRM_LEAVE enters the
        // background only if started is still empty then.
        if (!owner.started.isEmpty() || activity.isChangingConfigurations()) return;
        owner.main.postDelayed(owner.confirmLeave, 120);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (owner.resumedActivity == activity) owner.resumedActivity = null;
        owner.started.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
