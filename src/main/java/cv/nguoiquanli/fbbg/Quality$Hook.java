/*
 * Interceptor whose constructor int selects one of three behaviours. Kind 0 is Quality's setter
 * hook, which treats outside selections in the foreground as the viewer's preference. Kind 1 reads
 * a field from the call's argument and hands it with the receiver to Playback on the main thread.
 * Any other kind keeps a bounded deque of weak references to surfaces for ReelNext.
 */
package cv.nguoiquanli.fbbg;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;

public final class Quality$Hook implements FacebookModule$Interceptor {
    public final int kind;
    public final Object context;
    public final Object owner;

    public Quality$Hook(Playback playback, Field field) {
        this.kind = 1;
        this.context = playback;
        this.owner = field;
    }

    public Quality$Hook(Object obj, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.context = obj2;
    }

    @Override // cv.nguoiquanli.fbbg.FacebookModule$Interceptor
    public final Object intercept(FacebookModule$Call facebookModule$Call) throws IllegalAccessException {
        int i = this.kind;
        Object obj = this.owner;
        Object obj2 = this.context;
        switch (i) {
            case 0:
                Quality quality = (Quality) obj;
                Playback playback = (Playback) obj2;
                quality.getClass();
                Object proceed = facebookModule$Call.proceed();
                // A setter call counts as a viewer choice only while a ready player is in the
                // foreground.
                if (playback.ready && !playback.background && playback.player != null) {
                    if (Boolean.TRUE.equals((Boolean) quality.internalSelect.get())) {
                        return proceed;
                    }
                    String string = Reflect.string(facebookModule$Call.arg(0));
                    // A pick whose height parses becomes preferredLabel, so "480p" is kept while a
                    // label with no height gives null, meaning automatic.
                    quality.preferredLabel = Quality.height(string) > 0 ? string : null;
                    Quality$Slot slot = (Quality$Slot) quality.slots.get(facebookModule$Call.receiver());
                    if (slot != null) {
                        // Clearing changed and boosting hands control to the viewer, so apply
                        // neither restores nor reverts this pick.
                        synchronized (slot) {
                            slot.changed = false;
                            slot.boosting = false;
                        }
                    }
                }
                return proceed;
            case 1:
                Playback playback2 = (Playback) obj2;
                playback2.getClass();
                Object receiver = facebookModule$Call.receiver();
                Object arg = facebookModule$Call.arg(0);
                Object proceed2 = facebookModule$Call.proceed();
                // The field is read after the original call has run; a null argument gives a null
                // string.
                String string2 = arg == null ? null : Reflect.string(((Field) obj).get(arg));
                playback2.main.post(new Playback$$ExternalSyntheticLambda13(playback2, receiver, string2, 1));
                return proceed2;
            default:
                ReelNext reelNext = (ReelNext) obj;
                Field field = (Field) obj2;
                reelNext.getClass();
                Object proceed3 = facebookModule$Call.proceed();
                Object obj3 = field.get(facebookModule$Call.receiver());
                if (obj3 != null) {
                    ArrayDeque arrayDeque = reelNext.pausedSurfaces;
                    synchronized (arrayDeque) {
                        // After filtering with the predicate built from this surface, the oldest
                        // entry is evicted once 12 are held, so the deque never grows past 12.
                        arrayDeque.removeIf(new ReelNext$$ExternalSyntheticLambda1(obj3, 0));
                        if (reelNext.pausedSurfaces.size() >= 12) {
                            reelNext.pausedSurfaces.removeFirst();
                        }
                        reelNext.pausedSurfaces.addLast(new WeakReference(obj3));
                    }
                }
                return proceed3;
        }
    }
}
