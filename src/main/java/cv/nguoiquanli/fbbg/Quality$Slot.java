/*
 * Per-evaluator state shared by apply, finishRestore and the hooks; handler and downstream are
 * volatile because they are written without the slot lock.
 */
package cv.nguoiquanli.fbbg;

import android.os.Handler;

import java.lang.ref.WeakReference;

public final class Quality$Slot {
    public String id;
    public volatile Handler handler;
    public WeakReference service;
    public boolean changed;
    public boolean boosting;
    public long boostAt;
    public String beforeLabel;
    public String applied;
    public volatile String downstream;
}
