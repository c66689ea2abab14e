/*
 * Lowers a video player's quality track while playback stays in the background, then puts back the
 * viewer's choice when it returns, by driving a quality evaluator through reflected members listed
 * in a plan. The constructor resolves those members and installs interceptors. The getter hook
 * binds a Slot to each evaluator, keyed weakly and tagged with the identity string reached
 * from its service. Service lifecycle hooks call observe, which posts a Task onto the
 * service's own handler thread. That task, the evaluate hook and Expiry all run apply, a
 * state machine over the slot's fields. choose brackets every setter call with internalSelect so
 * that the setter hook can tell the viewer's picks apart from these ones.
 */
package cv.nguoiquanli.fbbg;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Quality {

    /**
     * Each of the three case-insensitive alternatives captures 2 to 4 digits: a number followed by
     * "p" ("720p" fills group 1), a number after "x" or "×" ("1280x720" fills group 2 with 720),
     * or a string made only of digits (group 3).
     */
    public static final Pattern HEIGHT = Pattern.compile(
            "(?i)(?:^|[^0-9])([0-9]{2,4})p(?:$|[^a-z])|[x×]([0-9]{2,4})(?:$|[^0-9])|^([0-9]{2,4})$");

    public final FacebookModule mod;
    public final Playback playback;
    public final Method getter;
    public final Method setter;

    public final Field tracks;
    public final Field selected;
    public final Field trackId;
    public final Field label;
    public final Method labelHelper;
    public final Field[] identity;
    public final boolean setterOnService;
    public final Field nativeThread;

    /**
     * Used as a weak set of every service seen; the values are always Boolean.TRUE, and services
     * that have been collected drop out on their own.
     */
    public final Map services = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps each evaluator to its Slot; the key is weak, so a slot lives only as long as
     * its evaluator.
     */
    public final Map slots = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Holds services that already have a Task posted, so repeated schedule calls post at
     * most one; the task removes its service in a finally block.
     */
    public final Set queued = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    /**
     * Set only for the duration of choose, on the calling thread, so the setter hook can skip
     * selections made here.
     */
    public final ThreadLocal internalSelect = new ThreadLocal();

    public PreferenceReader preference;
    /**
     * Null means automatic; written by the setter hook on a viewer pick and by readPreference.
     */
    public volatile String preferredLabel;
    public int preferenceFailures;
    public long lastPreferenceRead;
    public long lastRefresh;

    public Quality(FacebookModule mod, Playback playback, Reflect r)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        this.mod = mod;
        this.playback = playback;
        getter = r.method("evaluatorGetter");
        setter = r.method("qualitySetter");
        labelHelper = r.method("labelHelper");
        tracks = r.field("tracks");
        selected = r.field("selected");
        trackId = r.field("trackId");
        // Optional: without it, trackLabel uses the string form of the descriptor itself.
        label = r.plan.containsKey("label") ? r.field("label") : null;
        nativeThread = r.field("qualityThread");
        // When true, the setter is invoked on the service instead of on the evaluator.
        setterOnService = Boolean.parseBoolean(r.plan.getProperty("qualitySetterOnService", "false"));
        // serviceIdPath holds ";"-separated "Class|field" entries, followed in order from the
        // service to reach its identity string.
        String[] parts = r.plan.getProperty("serviceIdPath").split(";");
        identity = new Field[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] pc = parts[i].split("\\|", 2);
            // Loads the class without running its static initializers.
            Field field = Class.forName(pc[0], false, r.loader).getDeclaredField(pc[1]);
            field.setAccessible(true);
            identity[i] = field;
        }
        // The reader is built only for a resolved plan; if building it fails, preference stays
        // null and readPreference does nothing.
        if ("resolved".equals(r.plan.getProperty("qualityPref.status"))) {
            try { preference = new PreferenceReader(r); } catch (Exception t) { mod.reason(t); }
        }
        Class<?> serviceClass = getter.getDeclaringClass();
        mod.hookSafe(setter, new Hook(this, playback, 0));
        // Every constructor of the service class is hooked so that new services are registered as
        // soon as they are built.
        for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
            mod.hookSafe(constructor, chain -> {
                Object result = chain.proceed();
                observe(chain.receiver());
                return result;
            });
        }
        mod.hookSafe(getter, chain -> {
            Object evaluator = chain.proceed();
            Object identityTarget = chain.receiver();
            if (identityTarget == null || evaluator == null) return evaluator;
            services.put(identityTarget, Boolean.TRUE);
            Handler evaluationHandler = handler(identityTarget);
            // A slot is bound only while the getter runs on the service's own handler looper, so
            // slot.handler is always the thread that evaluates this evaluator.
            if (evaluationHandler == null || Looper.myLooper() != evaluationHandler.getLooper()) return evaluator;
            Object current = identityTarget;
            // Walks the identity chain; a null link stops the walk and yields a null id, which
            // leaves the evaluator unbound.
            for (Field field : identity) {
                if (current == null) break;
                current = field.get(current);
            }
            String id = Reflect.string(current);
            if (id == null) return evaluator;
            // Locked so that reading, restoring and replacing the slot happen as one step against
            // the other hooks.
            synchronized (slots) {
                Slot slot = (Slot) slots.get(evaluator);
                // Same identity: only the handler and the service reference are refreshed, keeping
                // any lowered or boosting state.
                if (slot != null && id.equals(slot.id)) {
                    slot.handler = evaluationHandler;
                    slot.service = new WeakReference(identityTarget);
                    return evaluator;
                }
                // The evaluator now belongs to another identity: undo our own
                // selection before replacing its slot.
                if (slot != null && slot.changed && Objects.equals(slot.applied, selected.get(evaluator))) {
                    Object restoreTarget = slot.service == null ? null : slot.service.get();
                    choose(setterOnService ? restoreTarget : evaluator, null);
                }
                // A fresh slot starts with changed and boosting both false, so apply treats the
                // evaluator as untouched.
                slot = new Slot();
                slot.id = id;
                slot.handler = evaluationHandler;
                slot.service = new WeakReference(identityTarget);
                slots.put(evaluator, slot);
            }
            return evaluator;
        });
        if (r.plan.containsKey("qualityPrepare")) {
            mod.hookSafe(r.method("qualityPrepare"), chain -> {
                Object service = chain.receiver();
                Object result = chain.proceed();
                observe(service);
                return result;
            });
        }
        if (r.plan.containsKey("qualityFormat")) {
            // Argument 0 is the format the service reports; its track id is stored as downstream
            // for every slot of this service, and apply's boost wait checks it.
            mod.hookSafe(r.method("qualityFormat"), chain -> {
                Object service = chain.receiver();
                Object result = chain.proceed();
                Object format = chain.arg(0);
                if (format != null) {
                    String id = Reflect.string(trackId.get(format));
                    synchronized (slots) {
                        // Record the format the service reports for each of its slots.
                        for (Object slot : slots.values()) {
                            Slot state = (Slot) slot;
                            if (state.service != null && state.service.get() == service) state.downstream = id;
                        }
                    }
                }
                observe(service);
                return result;
            });
        }
        if (r.plan.containsKey("qualityMessage")) {
            mod.hookSafe(r.method("qualityMessage"), chain -> {
                Object result = chain.proceed();
                observe(chain.receiver());
                return result;
            });
        }
        if (r.plan.containsKey("evaluate")) {
            // apply runs before the original evaluation, so the evaluation sees the selection
            // apply has just set.
            mod.hookSafe(r.method("evaluate"), chain -> {
                Object evaluator = chain.receiver();
                Slot slot;
                synchronized (slots) { slot = (Slot) slots.get(evaluator); }
                if (slot != null && slot.handler != null && slot.handler.getLooper() == Looper.myLooper()) {
                    apply(evaluator, slot);
                }
                return chain.proceed();
            });
        }
    }

    /**
     * Returns a new Handler on the service's HandlerThread looper. It returns null when the field
     * holds no HandlerThread, the thread is dead, its looper is not ready, or the looper is the
     * main looper, so no quality work is ever posted to the main thread.
     */
    public final Handler handler(Object service) throws IllegalAccessException {
        Object thread = nativeThread.get(service);
        if (!(thread instanceof HandlerThread)) return null;
        HandlerThread th = (HandlerThread) thread;
        if (!th.isAlive()) return null;
        Looper looper = th.getLooper();
        return looper == null || looper == Looper.getMainLooper() ? null : new Handler(looper);
    }

    public final void observe(Object service) {
        if (service == null) return;
        services.put(service, Boolean.TRUE);
        // Registration always happens, but work is scheduled only while a ready player is in the
        // background.
        if (playback.ready && playback.background && playback.player != null) schedule(service);
    }

    public final void schedule(Object service) {
        if (!playback.ready || playback.player == null) return;
        try {
            Handler handler = handler(service);
            // queued.add returning false means a task is already pending for this service.
            if (handler == null || !queued.add(service)) return;
            WeakReference weak = new WeakReference(service);
            // If the post is refused, the service is removed from queued so that a later schedule
            // can retry.
            if (!handler.post(new Task(this, weak, 0))) queued.remove(service);
        } catch (Exception t) { mod.reason(t); }
    }

    public final void apply(Object evaluator, Slot slot) {
        // Work is held back while the next item is pending in the background.
        if (playback.background && playback.next.pending()) return;
        boolean expired = false;
        // Locked on the slot so that the setter hook's reset cannot interleave with these state
        // changes.
        synchronized (slot) {
            try {
                // current holds only when this slot's identity matches the player's id.
                boolean current = playback.player != null && slot.id.equals(playback.id);
                // The current player has stayed in the background long enough to
                // hold its lowest track.
                expired = current && playback.background
                        && playback.backgroundSince != 0
                        && SystemClock.elapsedRealtime() - playback.backgroundSince >= 1800L
                        && !playback.next.pending()
                        && !playback.userPaused;
                // The evaluator no longer shows what was applied, so something else changed it;
                // dropping the state keeps a later restore from overwriting that choice.
                if (slot.changed && !Objects.equals(slot.applied, selected.get(evaluator))) {
                    slot.changed = false;
                    slot.boosting = false;
                }
                Object target = slot.service == null ? null : slot.service.get();
                if (!setterOnService) target = evaluator;
                if (target == null) return;
                // The not-expired branch restores the viewer's track; the else branch lowers it.
                if (!expired) {
                    if (!slot.changed) return;
                    // Undo our selection; for the current foreground player, pass
                    // through the highest track first.
                    if (!current || playback.background || slot.beforeLabel != null) {
                        finishRestore(evaluator, slot);
                        return;
                    }
                    // Boost wait: at age 1000 ms it keeps waiting; at 2000 ms with downstream equal to
                    // applied it restores; at 2000 ms with a different downstream it waits, until 4500
                    // ms forces the restore.
                    if (slot.boosting) {
                        long age = SystemClock.elapsedRealtime() - slot.boostAt;
                        if (age < 4500L && (age < 1200L
                                || !Objects.equals(slot.applied, slot.downstream))) {
                            return;
                        }
                        finishRestore(evaluator, slot);
                        return;
                    }
                    // first holds the id and label of the highest-height track.
                    String[] first = extreme(evaluator, true);
                    if (first == null) { finishRestore(evaluator, slot); return; }
                    choose(target, first[1]);
                    // The setter did not take the id, so the boost is skipped and the restore goes
                    // straight ahead.
                    if (!Objects.equals(first[0], selected.get(evaluator))) { finishRestore(evaluator, slot); return; }
                    slot.applied = first[0];
                    slot.boosting = true;
                    slot.boostAt = SystemClock.elapsedRealtime();
                    WeakReference weak = new WeakReference(evaluator);
                    // Runs apply again after 4500 ms, so the boost ends even if no further evaluations
                    // arrive.
                    slot.handler.postDelayed(new Expiry(this, weak, slot, 1), 4500L);
                    return;
                } else {
                    // Already lowered and not boosting, so there is nothing to do; if a boost was
                    // under way, the player is lowered again.
                    if (slot.changed && !slot.boosting) return;
                    String[] baseline = extreme(evaluator, false);
                    if (baseline == null) return;
                    String previous = Reflect.string(selected.get(evaluator));
                    // Untouched and already on the lowest track, so nothing is recorded.
                    if (!slot.changed && Objects.equals(previous, baseline[0])) return;
                    // While changed, the label from before the background is kept; otherwise it is the
                    // label of the current selection, or preferredLabel when nothing is selected.
                    String restoreLabel = slot.changed ? slot.beforeLabel
                            : previous == null ? preferredLabel : labelFor(evaluator, previous);
                    choose(target, baseline[1]);
                    // State is recorded only if the setter really selected the baseline id.
                    if (!Objects.equals(baseline[0], selected.get(evaluator))) return;
                    slot.beforeLabel = restoreLabel;
                    slot.applied = baseline[0];
                    slot.changed = true;
                    slot.boosting = false;
                    return;
                }
            } catch (Exception t) { mod.reason(t); }
        }
    }

    /**
     * Acts only while the evaluator still shows the applied id; in every other case it just clears
     * the slot's state.
     */
    public final void finishRestore(Object evaluator, Slot slot) throws IllegalAccessException, InvocationTargetException {
        boolean oursSelection = Objects.equals(slot.applied, selected.get(evaluator));
        if (oursSelection) {
            String restore = null;
            String baseline = slot.beforeLabel;
            Object[] all;
            // An exact, case-insensitive label match wins at once; otherwise the first track of
            // equal height is used, so "720p" matches a track labelled "HD 720p".
            if (baseline != null && (all = (Object[]) tracks.get(evaluator)) != null) {
                int wanted = height(baseline);
                for (Object candidate : all) {
                    if (candidate == null) continue;
                    String candidateLabel = trackLabel(candidate);
                    String candidateId = Reflect.string(trackId.get(candidate));
                    if (candidateId == null) continue;
                    if (baseline.equalsIgnoreCase(candidateLabel)) { restore = candidateId; break; }
                    if (restore == null && wanted > 0 && wanted == height(candidateLabel)) restore = candidateId;
                }
            }
            Object target = slot.service == null ? null : slot.service.get();
            if (!setterOnService) target = evaluator;
            if (target == null) return;
            // When no track matched and the setter is on the service, the evaluator's selection
            // field is cleared directly; otherwise the setter gets the remembered label, or null.
            if (restore == null && setterOnService) { selected.set(evaluator, null); }
            else choose(target, restore == null ? null : baseline);
            // The throw skips the reset below, so the slot stays changed and a later apply tries
            // again.
            if (!Objects.equals(restore, selected.get(evaluator))) throw new IllegalStateException("quality restore rejected");
        }
        slot.changed = false;
        slot.boosting = false;
        slot.beforeLabel = null;
        slot.applied = null;
    }

    public final void choose(Object evaluator, String id) throws IllegalAccessException, InvocationTargetException {
        internalSelect.set(Boolean.TRUE);
        // The flag is removed in finally, so it is cleared even when the setter throws.
        try { setter.invoke(evaluator, id); } finally { internalSelect.remove(); }
    }

    public final void readPreference(boolean force) {
        if (preference == null || !playback.ready || playback.player == null) return;
        long now = SystemClock.elapsedRealtime();
        // Without force, reads happen at most once per 5000 ms.
        if (!force && now - lastPreferenceRead < 5000L) return;
        lastPreferenceRead = now;
        try {
            String raw = preference.get();
            preferenceFailures = 0;
            // Null or "AUTO" means automatic; any other value is kept only if height parses it,
            // otherwise the previous label stays.
            if (raw == null || "AUTO".equalsIgnoreCase(raw)) preferredLabel = null;
            else if (height(raw) > 0) preferredLabel = raw;
        } catch (Exception t) {
            // Success resets the count; from the third failure in a row, each failure is reported.
            if (++preferenceFailures >= 3) mod.reason(t);
        }
    }

    public final void refresh() {
        // Nothing is done during a foreground gesture.
        if (playback.foregroundGesture()) return;
        if (playback.background) readPreference(false);
        long now = SystemClock.elapsedRealtime();
        // Rescheduling is throttled to once per 1000 ms.
        if (now - lastRefresh < 1000L) return;
        lastRefresh = now;
        ArrayList<Object> snapshot;
        // The snapshot is copied under the map's lock, because iterating a synchronized map needs
        // it; scheduling then runs unlocked.
        synchronized (services) { snapshot = new ArrayList(services.keySet()); }
        for (Object service : snapshot) schedule(service);
    }

    public static int height(String value) {
        if (value == null) return -1;
        Matcher match = HEIGHT.matcher(value.trim());
        if (!match.find()) return -1;
        for (int i = 1; i <= 3; i++) {
            if (match.group(i) != null) {
                int height = Integer.parseInt(match.group(i));
                // Only the first group that matched counts; heights outside 72 to 8640 give -1, so
                // "1080p" gives 1080 and "60p" gives -1.
                return height < 72 || height > 8640 ? -1 : height;
            }
        }
        return -1;
    }

    public final String trackLabel(Object track) throws IllegalAccessException, InvocationTargetException {
        // labelHelper is static and takes the track as its only argument.
        Object descriptor = labelHelper.invoke(null, track);
        return descriptor == null ? null : label == null ? Reflect.string(descriptor) : Reflect.string(label.get(descriptor));
    }

    public final String[] extreme(Object evaluator, boolean highest) throws IllegalAccessException, InvocationTargetException {
        Object[] all = (Object[]) tracks.get(evaluator);
        if (all == null) return null;
        int bestHeight = highest ? -1 : Integer.MAX_VALUE;
        String bestId = null, bestLabel = null;
        for (Object track : all) {
            if (track == null) continue;
            String label = trackLabel(track);
            int height = height(label);
            String id = Reflect.string(trackId.get(track));
            // The comparison is strict, so on a tie the first track wins; tracks with no parsable
            // height or no id are skipped.
            if (height <= 0 || (highest ? height <= bestHeight : height >= bestHeight) || id == null) continue;
            bestHeight = height;
            bestId = id;
            bestLabel = label;
        }
        return bestId == null ? null : new String[] { bestId, bestLabel };
    }

    public final String labelFor(Object evaluator, String id) throws IllegalAccessException, InvocationTargetException {
        Object[] all = (Object[]) tracks.get(evaluator);
        if (all == null) return null;
        // The id is compared with the raw trackId value, so only an equal String matches.
        for (Object track : all) if (track != null && id.equals(trackId.get(track))) return trackLabel(track);
        return null;
    }

    /*
     * Per-evaluator state shared by apply, finishRestore and the hooks; handler and downstream are
     * volatile because they are written without the slot lock.
     */
    public static final class Slot {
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

    /*
     * Interceptor whose constructor int selects one of three behaviours. Kind 0 is Quality's setter
     * hook, which treats outside selections in the foreground as the viewer's preference. Kind 1 reads
     * a field from the call's argument and hands it with the receiver to Playback on the main thread.
     * Any other kind keeps a bounded deque of weak references to surfaces for ReelNext.
     */
    public static final class Hook implements FacebookModule.Interceptor {
        public final int kind;
        public final Object context;
        public final Object owner;

        public Hook(Playback playback, Field field) {
            this.kind = 1;
            this.context = playback;
            this.owner = field;
        }

        public Hook(Object owner, Object context, int kind) {
            this.kind = kind;
            this.owner = owner;
            this.context = context;
        }

        @Override
        public final Object intercept(FacebookModule.Call call) throws IllegalAccessException {
            switch (kind) {
                case 0:
                    Quality quality = (Quality) owner;
                    Playback playback = (Playback) context;
                    Object proceed = call.proceed();
                    // A setter call counts as a viewer choice only while a ready player is in the
                    // foreground.
                    if (playback.ready && !playback.background && playback.player != null) {
                        if (Boolean.TRUE.equals(quality.internalSelect.get())) {
                            return proceed;
                        }
                        String string = Reflect.string(call.arg(0));
                        // A pick whose height parses becomes preferredLabel, so "480p" is kept while a
                        // label with no height gives null, meaning automatic.
                        quality.preferredLabel = Quality.height(string) > 0 ? string : null;
                        Slot slot = (Slot) quality.slots.get(call.receiver());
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
                    Playback playback2 = (Playback) context;
                    Object receiver = call.receiver();
                    Object arg = call.arg(0);
                    Object proceed2 = call.proceed();
                    // The field is read after the original call has run; a null argument gives a null
                    // string.
                    String string2 = arg == null ? null : Reflect.string(((Field) owner).get(arg));
                    playback2.main.post(new CandidateTask(playback2, receiver, string2, CandidateTask.SLOT_ORIGIN));
                    return proceed2;
                default:
                    ReelNext reelNext = (ReelNext) owner;
                    Field field = (Field) context;
                    Object proceed3 = call.proceed();
                    Object surface = field.get(call.receiver());
                    if (surface != null) {
                        synchronized (reelNext.pausedSurfaces) {
                            // After filtering with the predicate built from this surface, the oldest
                            // entry is evicted once 12 are held, so the deque never grows past 12.
                            reelNext.pausedSurfaces.removeIf(new MatchPredicate(surface, 0));
                            if (reelNext.pausedSurfaces.size() >= 12) {
                                reelNext.pausedSurfaces.removeFirst();
                            }
                            reelNext.pausedSurfaces.addLast(new WeakReference(surface));
                        }
                    }
                    return proceed3;
            }
        }
    }

    /*
     * Multi-purpose Runnable whose constructor int selects one of three jobs. Kind 0 refreshes one
     * service's quality on that service's thread, and kind 1 calls a DataSaver getter for its side
     * effects. Any other kind loads or resolves the structural plan for the installed app and posts it
     * to the main handler.
     */
    public static final class Task implements Runnable {
        public final int kind;
        public final Object owner;
        public final Object target;

        public Task(Object owner, Object target, int kind) {
            this.kind = kind;
            this.owner = owner;
            this.target = target;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0:
                    Quality quality = (Quality) owner;
                    Object service = ((WeakReference) target).get();
                    if (service == null) {
                        return;
                    }
                    try {
                        // Fetches the service's current evaluator, then applies its slot if the getter
                        // hook has bound one.
                        Object evaluator = quality.getter.invoke(service);
                        Slot slot = (Slot) quality.slots.get(evaluator);
                        if (slot != null) {
                            quality.apply(evaluator, slot);
                        }
                        return;
                    } catch (InvocationTargetException e) {
                        // A NullPointerException inside the getter is ignored in the foreground but
                        // reported in the background.
                        if ((e.getCause() instanceof NullPointerException) && !quality.playback.background) {
                            return;
                        }
                        quality.mod.reason(e);
                        return;
                    } catch (Exception e) {
                        quality.mod.reason(e);
                        return;
                    } finally {
                        // Runs on every path, so the service can be scheduled again even after a
                        // failure.
                        quality.queued.remove(service);
                    }
                case 1:
                    DataSaver dataSaver = (DataSaver) owner;
                    Object holder = ((WeakReference) target).get();
                    if (holder == null) {
                        return;
                    }
                    try {
                        // The result is discarded; only the call itself matters here.
                        dataSaver.getter.invoke(holder);
                        return;
                    } catch (ReflectiveOperationException e) {
                        if (e.getCause() instanceof NullPointerException) {
                            return;
                        }
                        dataSaver.mod.reason(e);
                        return;
                    } finally {
                        dataSaver.queued.remove(holder);
                    }
                default:
                    FacebookModule facebookModule = (FacebookModule) owner;
                    ApplicationInfo applicationInfo = (ApplicationInfo) target;
                    try {
                        // A bundled plan takes precedence and is installed on main at once, skipping the
                        // cache.
                        Properties properties = facebookModule.bundledPlan(applicationInfo.sourceDir);
                        if (properties != null) {
                            facebookModule.main.post(new InstallTask(facebookModule, properties));
                            return;
                        }
                        // Builds the identity from the base and split APK paths, each followed by its
                        // length and last-modified time, so updating the app changes the identity.
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(applicationInfo.sourceDir);
                        if (applicationInfo.splitSourceDirs != null) {
                            Collections.addAll(paths, applicationInfo.splitSourceDirs);
                        }
                        StringBuilder identity = new StringBuilder("fbbg-rate-v3");
                        for (String path : paths) {
                            File file = new File(path);
                            identity.append('|').append(path).append(':').append(file.length()).append(':').append(file.lastModified());
                        }
                        String apkIdentity = identity.toString();
                        File cache = new File(facebookModule.app.getCodeCacheDir(), "fbbg-resolver.properties");
                        Properties plan = new Properties();
                        if (cache.isFile()) {
                            // An unreadable cache is cleared, which forces a fresh resolve below.
                            try (InputStream input = new FileInputStream(cache)) {
                                plan.load(input);
                            } catch (Exception e) {
                                plan.clear();
                            }
                        }
                        // Resolves again when either the APK identity or the revision tag differs from
                        // the cached one.
                        if (!apkIdentity.equals(plan.getProperty("apkIdentity")) || !"fbbg-rate-v3".equals(plan.getProperty("revision"))) {
                            plan = Resolver.resolve(paths.toArray(new String[0]));
                            plan.setProperty("apkIdentity", apkIdentity);
                            // Writes to a ".tmp" file and renames it, so the cache file is never left
                            // half-written; if the rename fails, the temp file is deleted and the plan
                            // is still used for this run.
                            File temp = new File(cache.getPath() + ".tmp");
                            try (OutputStream output = new FileOutputStream(temp)) {
                                plan.store(output, "Facebook Background Playback structural cache");
                            }
                            if (!temp.renameTo(cache)) {
                                temp.delete();
                            }
                        }
                        // A cached or newly resolved plan is installed on main.
                        facebookModule.main.post(new InstallTask(facebookModule, plan));
                        return;
                    } catch (Throwable t) {
                        FacebookModule.reason(t);
                        return;
                    }
            }
        }
    }

    /*
     * Timer task that runs Quality.apply again for one evaluator on the slot's handler. It acts only
     * if the evaluator is still reachable and is still mapped to the very same Slot; both
     * kinds do the same work.
     */
    public static final class Expiry implements Runnable {
        public final int kind;
        public final Quality quality;
        public final WeakReference ref;
        public final Slot slot;

        @Override
        public final void run() {
            switch (kind) {
                case 0:
                    Object evaluator = ref.get();
                    // The identity check stops a stale timer from acting on a slot that the getter
                    // hook has since replaced.
                    if (evaluator != null && quality.slots.get(evaluator) == slot) {
                        quality.apply(evaluator, slot);
                        return;
                    }
                    return;
                default:
                    Object evaluator2 = ref.get();
                    if (evaluator2 != null && quality.slots.get(evaluator2) == slot) {
                        quality.apply(evaluator2, slot);
                        return;
                    }
                    return;
            }
        }

        public Expiry(Quality quality, WeakReference ref, Slot slot, int kind) {
            this.kind = kind;
            this.quality = quality;
            this.ref = ref;
            this.slot = slot;
        }
    }

    /*
     * Reads the app's stored quality preference through reflection. On the first call, it builds a
     * holder instance and takes the key and scope from it. It then derives the preferences object from
     * the scope through an optional field, provider and factory, and caches both prefs and key. Each
     * call afterwards only invokes the read method with the cached key.
     */
    public static final class PreferenceReader {
        public final Constructor holder;
        public final Field key;
        public final Field scope;
        public final Field providerField;
        public final Method provider;
        public final Method factory;
        public final Method read;
        public Object prefs;
        public Object keyValue;
        public Object scopeValue;

        public PreferenceReader(Reflect r) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
            holder = r.type(Resolver.desc(r.plan.getProperty("qualityPrefHolder"))).getDeclaredConstructor();
            holder.setAccessible(true);
            key = r.field("qualityPrefKey");
            scope = r.field("qualityPrefScope");
            provider = r.plan.containsKey("qualityPrefProvider") ? r.method("qualityPrefProvider") : null;
            providerField = r.plan.containsKey("qualityPrefProviderField") ? r.field("qualityPrefProviderField") : null;
            factory = r.plan.containsKey("qualityPrefFactory") ? r.method("qualityPrefFactory") : null;
            read = r.method("qualityPrefRead");
        }

        public final String get() throws IllegalAccessException, InstantiationException, InvocationTargetException {
            if (prefs == null) {
                Object carrier = holder.newInstance();
                keyValue = key.get(carrier);
                scopeValue = scope.get(carrier);
                // Without a provider field, the scope value itself feeds the provider or factory.
                Object user = providerField == null ? scopeValue : providerField.get(scopeValue);
                if (provider != null) user = provider.invoke(null, user);
                prefs = user;
                if (factory != null) prefs = factory.invoke(null, user);
                // A null result here is thrown as unavailable, which readPreference counts as a
                // failure.
                if (prefs == null || keyValue == null) throw new IllegalStateException("quality preferences unavailable");
            }
            return Reflect.string(read.invoke(prefs, keyValue));
        }
    }
}
