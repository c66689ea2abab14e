/*
 * Timer task that runs Quality.apply again for one evaluator on the slot's handler. It acts only
 * if the evaluator is still reachable and is still mapped to the very same Quality$Slot; both
 * kinds do the same work.
 */
package cv.nguoiquanli.fbbg;

import java.lang.ref.WeakReference;

public final class Quality$Expiry implements Runnable {
    public final int kind;
    public final Quality quality;
    public final WeakReference ref;
    public final Quality$Slot slot;

    @Override // java.lang.Runnable
    public final void run() {
        int i = kind;
        Quality quality = this.quality;
        switch (i) {
            case 0:
                quality.getClass();
                Object obj = this.ref.get();
                // The identity check stops a stale timer from acting on a slot that the getter
                // hook has since replaced.
                if (obj != null && quality.slots.get(obj) == this.slot) {
                    quality.apply(obj, this.slot);
                    return;
                }
                return;
            default:
                quality.getClass();
                Object obj2 = this.ref.get();
                if (obj2 != null && quality.slots.get(obj2) == this.slot) {
                    quality.apply(obj2, this.slot);
                    return;
                }
                return;
        }
    }

    public Quality$Expiry(Quality quality, WeakReference weakReference, Quality$Slot slot, int i) {
        this.kind = i;
        this.quality = quality;
        this.ref = weakReference;
        this.slot = slot;
    }
}
