/*
 * Keeps one of the host app's video players selected and playing while the app is hidden or being
 * touched, working only through reflected player members and method hooks. install hooks play,
 * pause, bind, release and getter calls, and each hook posts a task to the main thread that
 * records the player in candidates and queues scan. scan ranks the playing candidates by visible
 * area and recency, commits the choice through select, refreshes metadata and updates the media
 * bridge. Lifecycle callbacks, touch hooks and the Monitor loop move the background, touch and
 * departure state. The reading ThreadLocal marks this class's own reflective calls so the hooks
 * ignore them, and most hook logic is skipped until ready is true.
 */
package cv.nguoiquanli.fbbg;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/** Tracks Facebook's video players and keeps the selected one playing across background and user interaction. */
public final class Playback {
    public final FacebookModule mod;
    public final Context context;
    public final Handler main = new Handler(Looper.getMainLooper());
    public final ReelNext next = new ReelNext(this);
    /**
     * Weak keys let players the host drops be collected without an explicit remove. Hooks on any
     * thread read the map while main-thread tasks write it, so it is synchronized, and every loop
     * here walks a copied list because iterating a synchronized map is not itself locked.
     */
    public final Map<Object, Candidate> candidates =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * True while invoke runs a reflected call. The hooked play, pause, params and playing methods
     * check it to tell this class's own calls from the host's; invoke restores the outer value, so
     * nested calls keep the flag set.
     */
    public final ThreadLocal<Boolean> reading = new ThreadLocal<>();
    /**
     * Activities between onActivityStarted and onActivityStopped; CONFIRM_LEAVE treats an empty
     * set as the app having left.
     */
    public final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * True only while the hooked callActivityOnPause proceeds on this thread. The pause hook uses
     * it to treat BY_AUTOPLAY and BY_USER pauses of the departing player as lifecycle-driven.
     */
    public final ThreadLocal<Boolean> dispatchingLifecyclePause = new ThreadLocal<>();
    public final ReelGesture gesture = new ReelGesture(this);

    public final Method play;
    public final Method pause;
    public final Method playing;
    public final Method params;
    public final Field videoId;
    public final Field durationField;
    public final Method position;
    public final Method seek;
    public final Method speed;
    /**
     * Constant passed as the cause of every play, pause and seek issued from here; resolved in the
     * constructor.
     */
    public final Object reason;
    public Metadata metadata;
    public final PlaybackTask confirmLeave =
            new PlaybackTask(this, PlaybackTask.CONFIRM_LEAVE);
    public final PlaybackTask endHandoff =
            new PlaybackTask(this, PlaybackTask.END_HANDOFF);
    public final Monitor monitor = new Monitor(this);
    public ActivityTracker callbacks;
    public NoisyReceiver noisy;
    public Method speedSetter;
    public Quality quality;
    public DataSaver saver;

    /**
     * The selected player and its video id always change together in select, and syncIdentity
     * checks that the player still reports this id before it is controlled.
     */
    public volatile Object player;
    public volatile String id;
    /**
     * Player that was playing when leaving began, captured by snapshotDeparture. foreground clears
     * it, and resumeDeparture clears it once it sees the player playing.
     */
    public Object departingPlayer;
    public String departingId;
    /**
     * Elapsed-realtime end of a 1.5 s window after leaving begins. Inside it the pause hook may
     * swallow pauses of the selected player, and foregroundSettled stays false.
     */
    public volatile long leavingUntil;
    /**
     * Id of a selected player that was released while playing in the background. Until
     * rebindUntil, scan waits for another player with this id to start playing.
     */
    public String releasedMedia;
    public long rebindUntil;
    /**
     * The single candidate this scan has already sent a play call during the current rebind
     * window, so it is not sent again on every scan.
     */
    public Object rebindAttempt;
    public Activity resumedActivity;
    /**
     * Start of the current stretch in which the selected view had zero visible area; 0 means it is
     * not hidden.
     */
    public long hiddenSince;
    public float departingRate;
    /**
     * Start of the period with no playing candidate while the selection is not otherwise
     * explained; after more than 2 s, scan clears the selection.
     */
    public long missingSince;
    /**
     * True after an explicit pause, either from control or from a BY_USER or
     * BY_MANUAL_CLICK_PAUSE. It stops departure capture, background rebinding and pause
     * suppression from restarting the player.
     */
    public volatile boolean userPaused;
    public volatile boolean background;
    public volatile boolean ready;
    /**
     * Set when the host paused the departing player on its own; resumeDeparture then issues one
     * play call.
     */
    public boolean recoverPause;
    /**
     * Guards against queueing a second SCAN task while one is already pending.
     */
    public boolean scanQueued;
    public volatile boolean touchInProgress;
    /**
     * Elapsed-realtime point, 180 ms after the last finger lift, before which scans are skipped.
     */
    public volatile long touchSettlesAt;
    public volatile long backgroundSince;
    public MediaBridge bridge;

    /**
     * A missing required member throws, so construction fails. position, seek and speed are
     * optional and stay null when absent, and invoke turns a null method into a null result.
     */
    public Playback(FacebookModule mod, Reflect reflection, Context context)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        this.mod = mod;
        this.context = context;
        play = reflection.method("play");
        pause = reflection.method("pause");
        playing = reflection.method("playing");
        params = reflection.method("params");
        videoId = reflection.field("videoId");
        durationField = reflection.field("durationField");
        position = optional(reflection, "position");
        seek = optional(reflection, "seek");
        speed = optional(reflection, "speed");
        // The enum type of play's first parameter must have a constant named
        // BY_NEWSFEED_NOT_VISIBLE; otherwise get() throws NoSuchElementException and construction
        // fails.
        reason = Arrays.stream(play.getParameterTypes()[0].getEnumConstants())
                .filter(value -> "BY_NEWSFEED_NOT_VISIBLE".equals(((Enum<?>) value).name()))
                .findFirst().get();
    }

    /** Remembers the playing player just before the app is hidden. */
    public void snapshotDeparture() {
        // Nothing is captured when the player is stopped or was paused by the user, so a
        // deliberate pause is never undone in the background.
        if (!isPlaying() || userPaused) return;
        departingPlayer = player;
        departingId = id;
        departingRate = speed();
        recoverPause = false;
        // Opens the 1.5 s leaving window. During it the pause hook swallows the host's
        // programmatic pauses of the selected player, and foregroundSettled reports false.
        leavingUntil = SystemClock.elapsedRealtime() + 1_500;
    }

    /**
     * Applies an external transport command; NoisyReceiver calls it with false. A pause first
     * abandons any pending rebind and runs the handoff end check immediately. The command is
     * dropped when the selected player no longer reports the selected id.
     */
    public void control(boolean shouldPlay) {
        if (!shouldPlay && releasedMedia != null) {
            releasedMedia = null;
            rebindUntil = 0;
            rebindAttempt = null;
            endHandoff.run();
        }
        if (!syncIdentity()) return;
        // An explicit transport command cancels any pending swipe handoff.
        next.cancel();
        gesture.clear();
        // userPaused is set before the call so later departure and background logic leaves the
        // player paused. Because the call goes through invoke, reading is set, and the pause hook
        // neither suppresses it nor posts a LeaveTask.
        userPaused = !shouldPlay;
        invoke(shouldPlay ? play : pause, player, reason);
        // Re-evaluate data saver and quality for the new state.
        transition();
        if (bridge != null) bridge.update();
    }

    /** Picks the player that should be selected, keeps metadata fresh and publishes to the media bridge. */
    public void scan() {
        // Wait until touch input has settled.
        if (foregroundGesture()) return;
        // While a swipe handoff is pending, only the handoff is advanced and normal selection is
        // skipped. A runtime failure ends the handoff through its timeout path, and another scan
        // is queued as long as it stays pending.
        if (next.pending()) {
            try {
                next.checkHandoff();
            } catch (RuntimeException exception) {
                next.finishTimeout();
            }
            if (next.pending()) queueScan();
            return;
        }
        // The label lets a successful rebind jump past the rest of this block and carry on with
        // the new selection.
        rebind:
        if (releasedMedia != null) {
            // Wait for Facebook to rebind the released media; the first playing match takes over.
            if (background && SystemClock.elapsedRealtime() < rebindUntil) {
                for (Object rebindCandidate : new ArrayList<>(candidates.keySet())) {
                    String mediaId = releasedMedia;
                    if (!mediaId.equals(identity(rebindCandidate))) continue;
                    if (Boolean.TRUE.equals(invoke(playing, rebindCandidate))) {
                        String rebindMedia = releasedMedia;
                        releasedMedia = null;
                        rebindUntil = 0;
                        rebindAttempt = null;
                        select(rebindCandidate, rebindMedia);
                        break rebind;
                    }
                    View boundView = boundView(rebindCandidate);
                    if (rebindAttempt == null && boundView != null
                            && boundView.isAttachedToWindow()) {
                        rebindAttempt = rebindCandidate;
                        invoke(play, rebindCandidate, reason);
                    }
                }
                return;
            }
            // Once the app is in the foreground or the window has passed, the rebind is abandoned.
            // If nothing is selected, the delayed handoff end runs now instead of waiting.
            releasedMedia = null;
            rebindUntil = 0;
            rebindAttempt = null;
            if (player == null) endHandoff.run();
        }
        Rect visible = new Rect();
        boolean settledForeground = foregroundSettled();
        // Drop the selected player once its view has stayed hidden or belongs to another activity.
        if (settledForeground && player != null) {
            View activeView = boundView(player);
            long now = SystemClock.elapsedRealtime();
            if (activeView != null && visibleArea(activeView, visible) == 0) {
                if (hiddenSince == 0) hiddenSince = now;
                Activity viewActivity = activityOf(activeView);
                if ((resumedActivity != null && viewActivity != null
                        && resumedActivity != viewActivity)
                        || now - hiddenSince >= 450) {
                    if (pauseLeavingPlayer(player)) select(null, null);
                }
            } else hiddenSince = 0;
        }
        // Ranking state for the loop below: the best candidate so far, its area, the lastPlay time
        // and whether it won as a newer player in a different viewer.
        Candidate selectedState = candidates.get(player);
        View selectedView = boundView(player);
        Object visiblePlayer = null;
        long selectedArea = -1;
        String visibleId = null;
        long latestStart = -1;
        boolean candidateIsDifferentViewer = false;
        for (Map.Entry<Object, Candidate> observed :
                new ArrayList<>(candidates.entrySet())) {
            Object candidate = observed.getKey();
            Candidate state = observed.getValue();
            if (candidate == null) continue;
            // Detached views of other players are skipped, but the selected player is kept so a
            // detached view alone never costs it the selection.
            View view = state.view == null ? null : state.view.get();
            if (candidate != player && view != null && !view.isAttachedToWindow())
                continue;
            if (!Boolean.TRUE.equals(invoke(playing, candidate))) continue;
            String candidateId = identity(candidate);
            if (candidateId == null || candidateId.isEmpty()) continue;
            // In the background every area is 0, so ranking falls back to lastPlay and to keeping
            // the current player.
            long area = background ? 0 : visibleArea(view, visible);
            if (settledForeground && view != null && area == 0) continue;
            // The current player gets a 20% bonus against flip-flopping. A selected view of
            // 1000x1000 scores 1,200,000, so a rival of 1,100,000 still loses.
            if (candidate == player && area > 0) area += area / 5;
            boolean betterViewer = settledForeground && area > 0
                    && candidate != player && selectedState != null
                    && selectedView != null
                    && state.lastPlay > selectedState.lastPlay
                    && differentViewer(player, candidate, selectedView, view);
            // The first playing candidate becomes the baseline, and a betterViewer candidate
            // replaces a baseline that was not one. After that only candidates of the same class
            // compete, so a larger view in the old viewer cannot displace a newer player in
            // another viewer.
            if (visiblePlayer == null
                    || (betterViewer && !candidateIsDifferentViewer)) {
                // A newer player in a different viewer outranks any larger area.
                candidateIsDifferentViewer = betterViewer;
                latestStart = state.lastPlay;
                visiblePlayer = candidate;
                visibleId = candidateId;
                selectedArea = area;
                continue;
            }
            if (betterViewer != candidateIsDifferentViewer) continue;
            // A larger area wins; on equal area the later lastPlay wins, and on a full tie the
            // current player stays.
            if (area > selectedArea || (area == selectedArea && (
                    state.lastPlay > latestStart
                            || (state.lastPlay == latestStart
                            && player == candidate)))) {
                latestStart = state.lastPlay;
                visiblePlayer = candidate;
                visibleId = candidateId;
                selectedArea = area;
            }
        }
        if (visiblePlayer != null) {
            // Surfaces are paused only when settled, so layouts seen during a gesture or while
            // leaving do not stop the current player.
            if (settledForeground) pausePreviousSurface(visiblePlayer);
            select(visiblePlayer, visibleId);
            missingSince = 0;
        } else if (player != null) {
            String stateId = identity(player);
            Candidate stateKey = candidates.get(player);
            View stateView = stateKey == null || stateKey.view == null
                    ? null : stateKey.view.get();
            // The selection is kept with no timer when the player still reports its id and was
            // paused by the user, is in the background or is still shown. Otherwise, more than 2 s
            // without any playing candidate clears it.
            boolean selectedOffscreen = id.equals(stateId)
                    && (userPaused || background
                    || (stateView != null && stateView.isShown()));
            if (selectedOffscreen) missingSince = 0;
            else {
                if (missingSince == 0) missingSince = SystemClock.elapsedRealtime();
                else if (SystemClock.elapsedRealtime() - missingSince > 2_000)
                    select(null, null);
            }
        }
        if (player == null) return;
        if (!syncIdentity()) return;
        read:
        if (metadata != null) {
            Object activePlayer = player;
            String activeId = id;
            if (activePlayer != null && activeId != null) {
                long now = SystemClock.elapsedRealtime();
                // A new id resets lastRead so the new video is read on this very scan.
                if (!activeId.equals(metadata.lastId)) {
                    metadata.lastId = activeId;
                    metadata.lastRead = 0;
                }
                Metadata.Item current = metadata.get(activeId);
                // Reads repeat every 1 s, and drop to every 15 s only once title, author and art
                // (when image getters exist) are known and the art is not counted as stable. When
                // the art is stable, the 1 s rate and the media getters keep running.
                boolean complete = current != null
                        && current.title != null && current.author != null
                        && (metadata.images.length == 0 || current.artUrl != null);
                boolean stableArt = current != null && current.artUrl != null
                        && current.artGetter != 6;
                if (now - metadata.lastRead
                        >= (complete && !stableArt ? 15_000 : 1_000)) {
                    metadata.lastRead = now;
                    try {
                        Object content = metadata.content.invoke(activePlayer, (Object[]) null);
                        // break read skips the remaining reads but still reaches the bridge update
                        // below.
                        if (content == null) break read;
                        if (metadata.extra != null) {
                            metadata.accept(metadata.extra.invoke(content, "GraphQLMedia"), activeId);
                        }
                        if (!complete || stableArt) {
                            metadata.accept(metadata.contentMedia.invoke(null, content), activeId);
                        }
                        for (Method variant : metadata.variants) {
                            if (!complete || stableArt) {
                                try {
                                    metadata.accept(variant.invoke(null, content), activeId);
                                } catch (ReflectiveOperationException ignored) {}
                            }
                        }
                        // The story path is a fallback used only while title or author is still
                        // missing after the other getters; when it yields media, the story is
                        // captured too.
                        if (metadata.story != null) {
                            current = metadata.get(activeId);
                            if (current == null || current.title == null
                                    || current.author == null) {
                                try {
                                    Object story = metadata.story.invoke(null, content);
                                    Object storyMedia = story == null ? null
                                            : metadata.storyMedia.invoke(null, story);
                                    if (metadata.accept(storyMedia, activeId)) {
                                        metadata.captureStory(story, storyMedia);
                                    }
                                } catch (ReflectiveOperationException ignored) {}
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException exception) {
                        FacebookModule.reason(exception);
                    }
                }
            }
        }
        if (bridge != null) {
            bridge.ensure();
            if (bridge != null) bridge.update();
        }
    }

    /** Re-evaluates settings only on explicit state transitions. */
    public void transition() {
        // Fields are read once into locals, so the rest of the method works on one consistent
        // object.
        DataSaver saver = this.saver;
        if (saver != null) saver.refresh();
        Quality quality = this.quality;
        if (quality == null) return;
        quality.readPreference(true);
        quality.lastRefresh = 0;
        quality.refresh();
        // slots is iterated under its own lock, as synchronized collections require. Each slot's
        // apply is posted to that slot's handler and holds only a weak reference to its key, so
        // the queued work does not keep the key alive.
        synchronized (quality.slots) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) quality.slots).entrySet()) {
                Quality.Slot state = (Quality.Slot) entry.getValue();
                WeakReference<Object> key = new WeakReference<>(entry.getKey());
                if (state.handler != null) {
                    Runnable apply = () -> quality.apply(key, state);
                    if (background) state.handler.post(apply);
                    // In the foreground apply ahead of already queued work.
                    else state.handler.postAtFrontOfQueue(apply);
                }
            }
        }
    }

    /** Commits the selected player and starts the handoff timeout when none is left. */
    public void select(Object nextPlayer, String nextId) {
        // While a swipe recorded by the touch hook is live (1.8 s), selecting a different id whose
        // page straddles the pager's vertical middle records a handoff from the source id. A
        // backward swipe counts only when it lands on the expected previous id. For example, with
        // a pager height of 2000 the middle is 1000, and a page from 0 to 2000 qualifies.
        if (!background && next.foregroundExpires != 0) {
            ViewGroup pager = (ViewGroup) next.foregroundPager.get();
            if (pager == null || SystemClock.elapsedRealtime() > next.foregroundExpires) {
                next.cancelForegroundMove();
            } else {
                boolean viewerChanged = nextId != null && !nextId.equals(next.foregroundSource)
                        && (next.foregroundForward || next.foregroundPrevious == null
                        || nextId.equals(next.foregroundPrevious));
                if (viewerChanged) {
                    View page = ReelNext.pageIn(candidates.get(nextPlayer), pager);
                    int mid = pager.getHeight() / 2;
                    if (page != null && page.getTop() <= mid && page.getBottom() > mid) {
                        next.recordHandoff(pager, next.foregroundSource,
                                nextId, next.foregroundForward);
                        next.cancelForegroundMove();
                    }
                }
            }
        }
        // Reselecting the same player with the same id is a no-op, so the timers and userPaused
        // are not reset.
        if (player == nextPlayer && Objects.equals(id, nextId)) return;
        id = nextId;
        player = nextPlayer;
        userPaused = false;
        missingSince = 0;
        hiddenSince = 0;
        // In the background no other transition follows a new selection, so settings are
        // re-evaluated here.
        if (background) transition();
        // Any earlier handoff end is cancelled. When the selection is cleared and a bridge exists,
        // the bridge is told of the handoff, and the end check runs 1.2 s later; it disposes the
        // bridge only if nothing got selected meanwhile.
        main.removeCallbacks(endHandoff);
        if (player == null && bridge != null) {
            bridge.handoff();
            main.postDelayed(endHandoff, 1_200);
        }
    }

    /**
     * Returns null instead of throwing when the plan has no entry for name; an entry that is
     * present but cannot be resolved still throws.
     */
    public static Method optional(Reflect reflection, String name)
            throws ClassNotFoundException, NoSuchMethodException {
        return reflection.plan.containsKey(name) ? reflection.method(name) : null;
    }

    /**
     * Returns the existing state, or registers a fresh one with lastPlay 0 and no view or origin.
     * Every caller shown runs on the main thread.
     */
    public Candidate candidate(Object value) {
        var result = candidates.get(value);
        if (result == null) candidates.put(value, result = new Candidate());
        return result;
    }

    /**
     * Hooks run on whatever thread the host calls from. Most of them only capture arguments and
     * post a task to main, where candidates and selection change.
     */
    public void install(Reflect reflection)
            throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        speedSetter = optional(reflection, "speedSetter");
        if (reflection.plan.containsKey("originSetter")) {
            var field = reflection.field("originName");
            mod.hookSafe(reflection.method("originSetter"), chain -> {
                var result = chain.proceed();
                // Remember the origin each player is configured with; skip our own reads.
                var origin = chain.arg(0);
                if (!Boolean.TRUE.equals(reading.get()) && origin != null) {
                    try {
                        String name = Reflect.string(field.get(origin));
                        // Origins read through this class's own calls are skipped via reading, so
                        // only the host's configuration is recorded.
                        main.post(new CandidateTask(this, chain.receiver(), name,
                                CandidateTask.SLOT_ORIGIN));
                    } catch (IllegalAccessException ignored) {}
                }
                return result;
            });
        }
        mod.hookSafe(reflection.method("bind"), chain -> {
            // The view is argument 0 and the player argument 2; they are captured before proceed
            // and recorded on main after it.
            var target = chain.arg(2);
            var view = chain.arg(0);
            var result = chain.proceed();
            if (view instanceof View && target != null)
                main.post(new CandidateTask(this, target, view, CandidateTask.BIND));
            return result;
        });
        // The host's own calls to params or playing reveal players that were never bound; a player
        // already known posts nothing.
        for (var method : new Method[]{params, playing}) {
            mod.hookSafe(method, chain -> {
                var target = chain.receiver();
                var result = chain.proceed();
                // Facebook's own getter calls reveal players; our reflective reads are ignored.
                if (!Boolean.TRUE.equals(reading.get()) && !candidates.containsKey(target))
                    main.post(new PlayTask(this, target, PlayTask.GETTER));
                return result;
            });
        }
        mod.hookSafe(play, chain -> {
            var target = chain.receiver();
            if (ready) {
                ReelNext reselect = next;
                // In the background, keep Facebook from restarting the reel an auto-advance left.
                boolean reselecting = background
                        && (reselect.pending()
                        && reselect.scrolled && !reselect.returning
                        && target == reselect.previousPlayer
                        && Objects.equals(reselect.previousId, identity(target))
                        || !reselect.pending() && target == reselect.retired.get()
                        && Objects.equals(reselect.retiredId, identity(target)));
                if (reselecting) return null;
            }
            gesture.beforePlay(target);
            // pausePreviousSurface reads views, so it runs only on the main thread and only when
            // the foreground is settled.
            if (ready && Looper.myLooper() == Looper.getMainLooper()) {
                if (foregroundSettled()) pausePreviousSurface(target);
            }
            var start = chain.proceed();
            // Posted after proceed, so lastPlay records a play the host actually went through
            // with.
            main.post(new PlayTask(this, target, PlayTask.PLAY));
            return start;
        });
        mod.hookSafe(pause, chain -> {
            var paused = chain.receiver();
            String label = ((Enum<?>) chain.arg(0)).name();
            // Pauses Facebook issues itself while the app is leaving or in the background
            // are skipped for the selected player.
            if (ready && paused == player && !userPaused
                    && !Boolean.TRUE.equals(reading.get())
                    && (background
                    || SystemClock.elapsedRealtime() < leavingUntil)) {
                boolean programmatic = switch (label) {
                    case "BY_SHORT_FORM_VIDEO_ONPAUSE", "BY_PLAYER_ACTIVITY_MANAGER",
                         "BY_BACKGROUND_PLAY", "BY_ANDROID", "BY_SURFACE_ON_STOP",
                         "BY_NEWSFEED_ONPAUSE", "BY_VIDEO_HOME_PAUSE" -> true;
                    // Autoplay and user pauses count as programmatic only during a lifecycle pause
                    // dispatch, and only for the player captured at departure.
                    default -> Boolean.TRUE.equals(dispatchingLifecyclePause.get())
                            && paused == departingPlayer
                            && (label.equals("BY_AUTOPLAY") || label.equals("BY_USER"));
                };
                // The pause is swallowed only while the player still reports the selected id;
                // returning null skips the host's pause.
                if (programmatic && Objects.equals(id, identity(paused))) return null;
            }
            // Computed before proceed, so the LeaveTask sees the leaving window as it was when the
            // pause happened.
            boolean leftFreshLayer = paused == departingPlayer
                    && SystemClock.elapsedRealtime() < leavingUntil;
            // A pause of the player under the user's finger is classified for the gesture,
            // which may keep it playing.
            if (paused == player && !background && paused != null && gesture.target == paused) {
                if (!Boolean.TRUE.equals(reading.get())) {
                    switch (label) {
                        case "BY_FB_SHORTS_TOFU_NOT_VISIBLE", "BY_AUTOPLAY",
                             "BY_COLLECTIONS_REELS_NOT_VISIBLE", "BY_USER_SWIPE",
                             "BY_SHORT_FORM_VIDEO_INVISIBLE" -> gesture.visibilityPause = true;
                        default -> gesture.otherPause = true;
                    }
                }
                if (!Boolean.TRUE.equals(reading.get())
                        && gesture.keepPlaying(chain.arg(0), label)) return null;
            }
            var result = chain.proceed();
            if (!Boolean.TRUE.equals(reading.get()))
                main.post(new LeaveTask(this, leftFreshLayer, paused, label));
            return result;
        });
        // releaseId and the playing state are captured before proceed, while the player can still
        // answer.
        mod.hookSafe(reflection.method("release"), chain -> {
            var target = chain.receiver();
            String releaseId = target == player ? id : null;
            // A selected player released while still playing in the background may be rebound.
            boolean released = background && !userPaused && releaseId != null
                    && Boolean.TRUE.equals(invoke(playing, target));
            var result = chain.proceed();
            main.post(new LeaveTask(this, target, released, releaseId));
            return result;
        });
        var leaving = new PlaybackHook(this, PlaybackHook.USER_LEAVING);
        // Leaving and lifecycle pauses are caught at the Instrumentation calls that dispatch them
        // to every Activity.
        mod.hookSafe(Instrumentation.class.getDeclaredMethod(
                "callActivityOnUserLeaving", Activity.class), leaving);
        var pauseHook = new PlaybackHook(this, PlaybackHook.LIFECYCLE_PAUSE);
        mod.hookSafe(Instrumentation.class.getDeclaredMethod(
                "callActivityOnPause", Activity.class), pauseHook);
        // Observe touches at the Activity boundary.
        var touchDown = new PlaybackHook(this, PlaybackHook.TOUCH);
        mod.hookSafe(Activity.class.getMethod("dispatchTouchEvent", MotionEvent.class),
                touchDown);
        callbacks = new ActivityTracker(this);
        ((Application) context).registerActivityLifecycleCallbacks(
                callbacks);
        noisy = new NoisyReceiver(this);
        var filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The overload with export flags exists from API 33. The receiver only needs the system's
        // noisy broadcast, so it is registered not exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(noisy, filter);
    }

    /**
     * Acts only in the background, on the departing player while it is still selected with the
     * same id. A recorded host pause is undone with one play call. A captured rate above 1x that
     * drifted by more than 0.05 is restored through speedSetter, for example 1.5 captured and 1.0
     * now. departingPlayer is cleared once the player plays, so later calls do nothing.
     */
    public void resumeDeparture() {
        if (!background || userPaused || player == null
                || departingPlayer != player || !Objects.equals(id, departingId)
                || !syncIdentity()) return;
        if (recoverPause && !isPlaying()) {
            recoverPause = false;
            invoke(play, player, reason);
        }
        if (departingRate > 1 && Math.abs(speed() - departingRate) > 0.05f)
            invoke(speedSetter, player, departingRate);
        if (isPlaying()) departingPlayer = null;
    }

    public void foreground() {
        // Returning to the foreground abandons any pending background auto-advance.
        if (next.pending()) {
            next.cancel();
            queueScan();
        }
        departingPlayer = null;
        recoverPause = false;
        // Cancels a leave confirmation posted by an earlier stop, so a quick stop and restart
        // never enters the background.
        main.removeCallbacks(confirmLeave);
        leavingUntil = 0;
        setBackground(false);
    }

    public void setBackground(boolean value) {
        // Work runs only on an actual change. Entering the background first tries to resume the
        // departing player, then settings are re-evaluated.
        if (value == background) return;
        background = value;
        backgroundSince = value ? SystemClock.elapsedRealtime() : 0;
        if (value) resumeDeparture();
        transition();
    }

    public void queueScan() {
        // Requests are coalesced into at most one SCAN task, run 80 ms later, which clears the
        // flag. Nothing is queued before ready.
        if (!ready || scanQueued) return;
        scanQueued = true;
        main.postDelayed(new PlaybackTask(this, PlaybackTask.SCAN), 80);
    }

    public boolean foregroundGesture() {
        // True while a finger is down or within 180 ms of lifting it; always false in the
        // background.
        return !background
                && (touchInProgress || SystemClock.elapsedRealtime() < touchSettlesAt);
    }

    public boolean foregroundSettled() {
        // Settled means foreground, an activity resumed, no touch in progress and the leaving
        // window over.
        return !background && resumedActivity != null && !foregroundGesture()
                && SystemClock.elapsedRealtime() >= leavingUntil;
    }

    /**
     * Returns null for an unknown player, a candidate without a view, or a view that has been
     * collected.
     */
    public View boundView(Object player) {
        var state = candidates.get(player);
        var reference = state == null ? null : state.view;
        return reference == null ? null : reference.get();
    }

    public void rollback() {
        // ready goes false first, so queued scans, the Monitor loop and most hook logic stop
        // acting. unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that is ignored.
        ready = false;
        main.removeCallbacks(monitor);
        main.removeCallbacks(endHandoff);
        main.removeCallbacks(confirmLeave);
        if (callbacks != null) ((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
        if (noisy != null) {
            try {
                context.unregisterReceiver(noisy);
            } catch (IllegalArgumentException ignored) {}
        }
        if (bridge != null) {
            Service service = bridge.service;
            bridge.dispose(true);
            bridge.requested = false;
            // The service is left running while a native owner still uses it.
            if (service != null && bridge.nativeOwner == null) service.stopSelf();
        }
    }

    /**
     * Returns the view's visible pixel count after clipping. A view clipped to 1080x900 returns
     * 972,000. Any detached, hidden or not-visible window, or a view in a non-resumed activity,
     * gives 0.
     */
    public long visibleArea(View view, Rect scratch) {
        if (view == null || !view.isAttachedToWindow() || !view.isShown()
                || view.getWindowVisibility() != View.VISIBLE) return 0;
        var viewActivity = activityOf(view);
        // A view in an activity other than the resumed one is not visible.
        if (resumedActivity != null && viewActivity != null
                && resumedActivity != viewActivity) return 0;
        if (!view.getGlobalVisibleRect(scratch)) return 0;
        // The occlusion walk runs only when settled. At each ancestor level it checks the siblings
        // after the view's branch, which draw above it, and skips any that are translucent, not
        // opaque or at a lower Z.
        if (foregroundSettled()) {
            var obstruction = new Rect();
            var directChild = view;
            while (directChild.getParent() instanceof ViewGroup parent) {
                int childIndex = parent.indexOfChild(directChild);
                for (int index = childIndex + 1; index < parent.getChildCount();
                     index++) {
                    var sibling = parent.getChildAt(index);
                    // Only a fully opaque sibling drawn above counts as covering the view.
                    if (!sibling.isShown() || sibling.getAlpha() != 1
                            || !sibling.isOpaque()
                            || sibling.getZ() < directChild.getZ()) continue;
                    if (!sibling.getGlobalVisibleRect(obstruction)) continue;
                    // Only a sibling that covers the whole visible rectangle counts. A partial
                    // overlap is ignored, and the full clipped area is still returned.
                    if (obstruction.contains(scratch)) return 0;
                }
                directChild = parent;
            }
        }
        return (long) scratch.width() * scratch.height();
    }

    /** Pauses the selected player when another viewer takes over the screen. */
    public void pausePreviousSurface(Object target) {
        // Nothing is paused unless both views are known, the incoming one is actually visible and
        // the two belong to different viewers.
        if (player == null || player == target) return;
        var selected = boundView(player);
        var incoming = boundView(target);
        if (selected == null || incoming == null
                || visibleArea(incoming, new Rect()) == 0) return;
        if (!differentViewer(player, target, selected, incoming)) return;
        pauseLeavingPlayer(player);
    }

    /** Players in different pagers, or outside a pager in different windows or hidden, belong to different viewers. */
    public boolean differentViewer(Object first, Object second, View firstView, View secondView) {
        // A player whose pager is unknown is compared by root view. It is also treated as a
        // different viewer when its own view is not visible, so a hidden player yields to any
        // visible one.
        if (firstView == secondView) return false;
        var routedPager = next.pagerFor(first);
        if (routedPager == null) {
            return firstView.getRootView() != secondView.getRootView()
                    || visibleArea(firstView, new Rect()) == 0;
        }
        return next.pagerFor(second) != routedPager;
    }

    /**
     * Returns true when the target was not playing or stopped after the pause. It returns false
     * when the target keeps playing, and callers then keep it selected.
     */
    public boolean pauseLeavingPlayer(Object target) {
        if (!Boolean.TRUE.equals(invoke(playing, target))) return true;
        invoke(pause, target, reason);
        // Report whether the player actually stopped.
        boolean cooperativelyPaused = !Boolean.TRUE.equals(invoke(playing, target));
        return cooperativelyPaused;
    }

    public void startMonitoring() {
        main.post(monitor);
    }

    /**
     * A null method or target and any reflective or runtime failure all yield null. Callers test
     * results with Boolean.TRUE.equals or instanceof Number, so null reads as not playing or
     * unknown.
     */
    public Object invoke(Method method, Object target, Object... args) {
        if (method == null || target == null) return null;
        var outer = reading.get();
        reading.set(true);
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        } finally {
            if (outer == null) reading.remove();
            else reading.set(outer);
        }
    }

    /**
     * The id is the videoId field of the object params returns; null when either cannot be read.
     */
    public String identity(Object target) {
        Object info = invoke(params, target);
        if (info == null) return null;
        try {
            return Reflect.string(videoId.get(info));
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    public boolean syncIdentity() {
        // False when nothing is selected or the player now reports a different id or none.
        return id != null && id.equals(identity(player));
    }

    public boolean isPlaying() {
        return Boolean.TRUE.equals(invoke(playing, player));
    }

    /**
     * The position is clamped to between 0 and the duration, and to the int range, before the
     * cast. With a duration of 120000, -5 becomes 0 and 200000 becomes 120000.
     */
    public void seekTo(long positionMs) {
        long duration = duration();
        if (seek == null || !syncIdentity() || duration <= 0) return;
        invoke(seek, player, reason,
                (int) Math.max(0, Math.min(Math.min(duration, Integer.MAX_VALUE),
                        positionMs)));
        if (bridge != null) bridge.update();
    }

    public long position() {
        // Returns 0 when no position getter exists or the read fails.
        var value = invoke(position, player);
        return value instanceof Number number ? number.longValue() : 0;
    }

    public float speed() {
        // Returns 1, normal speed, when no speed getter exists or the read fails.
        var value = invoke(speed, player);
        return value instanceof Number number ? number.floatValue() : 1;
    }

    public long duration() {
        var source = invoke(params, player);
        if (source == null) return 0;
        try {
            // The duration is read as an int field of the params object; 0 means unknown, and
            // seekTo then refuses to seek.
            return durationField.getInt(source);
        } catch (IllegalAccessException ignored) {
            return 0;
        }
    }

    public static Activity activityOf(View view) {
        var context = view == null ? null : view.getContext();
        // Unwrap context wrappers until an Activity is found.
        while (context instanceof ContextWrapper wrapper) {
            if (context instanceof Activity activity) return activity;
            var inner = wrapper.getBaseContext();
            if (context == inner) break;
            context = inner;
        }
        return null;
    }

    /** Per-player observed state. */
    public static final class Candidate {
        /**
         * Elapsed-realtime of the latest play seen by the play hook, or 0 when none; used for
         * recency tie-breaks.
         */
        public long lastPlay;
        public String origin;
        /**
         * Weak, so a recycled view is not kept alive by the candidate map.
         */
        public WeakReference<View> view;
    }
}
