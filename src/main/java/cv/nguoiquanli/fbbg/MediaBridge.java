/*
 * Bridges the host app's video playback into an Android MediaSession and a media-style
 * notification, run inside the app's own background-playback service. The constructor checks the
 * service's manifest entry and hooks its onStartCommand and onDestroy. The onStartCommand hook
 * tells this bridge's own starts, tagged with a per-instance random action, apart from the app's
 * native starts, which take over and tear the bridge down. ensure() asks for the service. The hook
 * then runs start() to build the session and go foreground, and update() republishes state,
 * metadata and the notification only when their identity strings change. dispose() and the retryAt
 * and requested flags keep requests from repeating too quickly.
 */
package cv.nguoiquanli.fbbg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/** Mirrors Facebook video playback into an Android media session and its notification. */
public final class MediaBridge {
    /**
     * Supplies hookSafe, log, reason and the module's own APK location, which is used to find the
     * bundled cover.
     */
    public final FacebookModule mod;
    /**
     * Reflection plan for the app's classes: its loader, plus optional named methods and fields
     * used to resolve the native seek icons.
     */
    public final Reflect plan;
    public final Playback playback;
    public final Class serviceClass;
    public final Context context;
    /**
     * Random per instance, so only intents built by this bridge (ensure and command) carry it; any
     * other start of the service counts as a native invocation.
     */
    public final String action = "cv.nguoiquanli.fbbg." + UUID.randomUUID();
    public final Bitmap fallbackCover;
    /**
     * Exists only between start() and dispose(); notification() and update() treat null as "bridge
     * inactive".
     */
    public MediaSession session;
    /**
     * The service instance this bridge runs in, set by the onStartCommand hook; startForeground
     * and stopForeground go through it.
     */
    public Service service;
    /**
     * Set while the app's own logic runs the service; while non-null, ensure() does nothing and
     * this bridge's intents are ignored.
     */
    public Service nativeOwner;
    /**
     * True from ensure() until the service answers, the start fails, or a 5 s timeout passes; it
     * stops repeated start requests.
     */
    public boolean requested;
    /**
     * ensure() refuses to act before retryAt; requestedAt dates the latest request for the timeout
     * check.
     */
    public long requestedAt, retryAt;
    /**
     * Last published identity strings; update() skips setMetadata and notify when these match, and
     * clearing them forces a republish.
     */
    public String lastMetadata = "", lastNotification = "", sessionTarget = "";
    public int rewindIcon = android.R.drawable.ic_media_rew;
    public int forwardIcon = android.R.drawable.ic_media_ff;
    /**
     * When artwork finishes loading, clearing lastMetadata makes the next update() push metadata
     * even though title and author have not changed.
     */
    public final Artwork artwork = new Artwork(() -> {
        lastMetadata = "";
        update();
    });
    /**
     * Session callbacks, the timeout check, delayed ensure() and endHandoff all run on the main
     * looper.
     */
    public final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    public MediaBridge(FacebookModule mod, Playback playback, Reflect plan) throws Throwable {
        this.mod = mod;
        // Loaded before the service class is resolved, so a failed lookup later in the constructor
        // still leaves the bridge unbuilt.
        fallbackCover = loadFallbackCover();
        this.plan = plan;
        this.playback = playback;
        context = playback.context;
        // Resolved without initializing the class, through the app's class loader held by the
        // plan.
        serviceClass = Class.forName(
                "com.facebook.video.bgplayback.notification.service.PlaybackNotificationService", false, plan.loader);
        // The hooks are installed only after the manifest check passes, so an incompatible service
        // is never hooked.
        verifyManifest();
        hookServiceLifecycle(serviceClass);
    }

    /**
     * Reads the PNG straight out of the module's APK zip, because it is not a resource of the host
     * app; any IO or runtime failure gives null.
     */
    private Bitmap loadFallbackCover() {
        Bitmap result = null;
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(
                mod.getModuleApplicationInfo().sourceDir)) {
            try (java.io.InputStream input = archive.getInputStream(
                    archive.getEntry("assets/default-cover.png"))) {
                result = android.graphics.BitmapFactory.decodeStream(input);
            }
        } catch (java.io.IOException | RuntimeException rejected) {
            // Without the bundled cover the session simply shows no artwork.
            result = null;
        }
        return result;
    }

    /**
     * Requires the service to be non-exported, to declare the mediaPlayback foreground type, and
     * to run in the app's main process; otherwise construction throws.
     */
    private void verifyManifest() throws Throwable {
        android.content.pm.ServiceInfo info = context.getPackageManager().getServiceInfo(
                new ComponentName(context, serviceClass), 0);
        if (info.exported || (info.getForegroundServiceType()
                & android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) == 0
                || !context.getApplicationInfo().processName.equals(info.processName)) {
            throw new IllegalStateException("Native media service manifest incompatible");
        }
    }

    /**
     * Walks up the class hierarchy to the nearest declared onStartCommand, since the concrete
     * service may only inherit it.
     */
    private void hookServiceLifecycle(Class type) throws Throwable {
        Method start = null;
        for (Class candidate = type; candidate != null; candidate = candidate.getSuperclass()) {
            try {
                start = candidate.getDeclaredMethod("onStartCommand",
                        Intent.class, int.class, int.class);
                break;
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (start == null) throw new NoSuchMethodException("onStartCommand");
        start.setAccessible(true);
        mod.hookSafe(start, chain -> {
            // The hooked method may belong to a superclass shared with other services, so
            // non-matching receivers run unchanged.
            if (!serviceClass.isInstance(chain.receiver())) return chain.proceed();
            Intent intent = (Intent) chain.arg(0);
            // A null intent or a foreign action means the app itself started the service: the
            // bridge tears down, including its foreground notification, and hands the instance to
            // the native path.
            if (intent == null || !action.equals(intent.getAction())) {
                mod.log("native media service invocation");
                dispose(true);
                nativeOwner = (Service) chain.receiver();
                requested = false;
                Object result = chain.proceed();
                // Holds off ensure() for 1 s so the bridge does not race the native start it just
                // yielded to.
                retryAt = SystemClock.elapsedRealtime() + 1_000;
                return result;
            }
            // Ignores the intent while the native owner runs, or when a command (for example a
            // stale notification button) arrives and no bridge session is live or requested.
            // Returning 2 (START_NOT_STICKY) skips the original body.
            if (nativeOwner != null || (!requested && (session == null || service == null)
                    && intent.getStringExtra("command") != null)) return 2;
            service = (Service) chain.receiver();
            nativeOwner = null;
            String command = intent.getStringExtra("command");
            if (command != null) {
                switch (command) {
                    case "toggle" -> playback.control(!playback.isPlaying());
                    // Seeks are relative to the current position in 10 000 ms steps; the "next"
                    // command is a forward seek, while "skip" changes video.
                    case "back" -> playback.seekTo(playback.position() - 10_000);
                    case "next" -> playback.seekTo(playback.position() + 10_000);
                    case "previous" -> playback.next.move(false);
                    case "skip" -> playback.next.move(true);
                    case "stop" -> playback.control(false);
                }
            }
            try {
                // A bare start request, or a command with no session yet, builds everything; a
                // command on a live session only refreshes state.
                if (command == null || session == null) start(); else update();
                // A start with no current player means playback ended before the service came up,
                // so the handoff is finished on the main thread.
                if (playback.player == null && command == null) {
                    main.post(playback.endHandoff);
                }
            } catch (Exception bridgeFailure) {
                // On failure the bridge drops its state without touching foreground, stops this
                // service instance, and waits 5 s before ensure() may retry.
                dispose(false);
                requested = false;
                ((Service) chain.receiver()).stopSelf();
                mod.log("media bridge recovered: " + mod.reason(bridgeFailure));
                retryAt = SystemClock.elapsedRealtime() + 5_000;
            }
            return 2;
        });
        Method destroy = null;
        for (Class candidate = type; candidate != null; candidate = candidate.getSuperclass()) {
            try {
                destroy = candidate.getDeclaredMethod("onDestroy");
                break;
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (destroy == null) throw new NoSuchMethodException("onDestroy");
        destroy.setAccessible(true);
        mod.hookSafe(destroy, chain -> {
            if (!serviceClass.isInstance(chain.receiver())) return chain.proceed();
            // Ownership is read before proceed(), because the original onDestroy may trigger
            // callbacks that change service or nativeOwner.
            boolean owned = service == chain.receiver();
            boolean nativeService = nativeOwner == chain.receiver();
            Object result = chain.proceed();
            if (owned || nativeService) {
                mod.log("bridge service destroyed");
                if (owned) dispose(false);
                if (nativeService) nativeOwner = null;
                requested = false;
                retryAt = SystemClock.elapsedRealtime() + 1_000;
                if (playback.background && !playback.userPaused) {
                    // The 1 100 ms delay lands just after the 1 000 ms retryAt window set above,
                    // so the delayed ensure() is not turned away by that gate.
                    main.postDelayed(this::ensure, 1_100);
                }
            }
            return result;
        });
    }

    /**
     * Builds the notification from the session's current metadata; with no session it is a plain
     * titled notification with no actions, used for startForeground.
     */
    public final Notification notification() {
        MediaMetadata metadata = session == null
                ? null : session.getController().getMetadata();
        Notification.Builder builder = new Notification.Builder(context, "lsposed_fb_media_v1")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(metadata == null ? "Facebook video"
                        : metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
                .setContentText(metadata == null ? "Facebook"
                        : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
                .setOnlyAlertOnce(true).setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(playback.isPlaying());
        Bitmap art = metadata == null ? null
                : metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (art != null) builder.setLargeIcon(art);
        builder.setColor(0xFF1877F2).setColorized(true);
        // Action order decides the compact-view indices below: previous, back, toggle, forward,
        // skip, each present only when its condition holds.
        if (session != null) {
            boolean hasNext = playback.next.showNavigation();
            if (hasNext) {
                ViewGroup page = playback.next.pagerFor(playback.next.playback.player);
                boolean hasPrevious = page != null
                        && playback.next.previousIdIn(page) != null;
                builder.addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_previous,
                        hasPrevious ? "Video trước" : "Không còn video trước",
                        command("previous", 6)).build());
            }
            if (playback.seek != null) {
                builder.addAction(new Notification.Action.Builder(rewindIcon,
                        "−10 giây", command("back", 1)).build());
            }
            builder.addAction(new Notification.Action.Builder(
                    playback.isPlaying() ? android.R.drawable.ic_media_pause
                            : android.R.drawable.ic_media_play,
                    playback.isPlaying() ? "Tạm dừng" : "Phát", command("toggle", 2)).build());
            if (playback.seek != null) {
                builder.addAction(new Notification.Action.Builder(forwardIcon,
                        "+10 giây", command("next", 3)).build());
            }
            if (hasNext) {
                builder.addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_next, "Video kế tiếp",
                        command("skip", 5)).build());
            }
            // Indices are traced from the order above. With no seek but navigation: previous 0,
            // toggle 1, skip 2, giving {0,1,2}. With seek and navigation: previous 0, back 1,
            // toggle 2, forward 3, skip 4, giving {1,2,3}, the seeks and toggle. With seek only:
            // back 0, toggle 1, forward 2.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(playback.seek == null
                            ? hasNext ? new int[] {0, 1, 2} : new int[] {0}
                            : hasNext ? new int[] {1, 2, 3} : new int[] {0, 1, 2}));
            PendingIntent touch = session.getController().getSessionActivity();
            if (touch != null) builder.setContentIntent(touch);
        }
        return builder.build();
    }

    /**
     * Pushes playback state on every call, but metadata and the notification only when their
     * identity strings change; it is safe to call often.
     */
    public final void update() {
        if (session == null) return;
        long navigation = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        // Stops before any state is published when the playback identity cannot be synced.
        if (!playback.syncIdentity()) return;
        boolean playing = playback.isPlaying();
        // Seek, rewind and fast-forward are advertised only when both a seek target and a position
        // source exist; otherwise only play, pause and stop are.
        PlaybackState.Builder state = new PlaybackState.Builder()
                .setActions(playback.seek == null || playback.position == null ? navigation
                        : navigation | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_SEEK_TO);
        if (playback.seek != null && playback.position != null) {
            state.addCustomAction("fbbg.back", "−10 giây", rewindIcon);
            state.addCustomAction("fbbg.forward", "+10 giây", forwardIcon);
        }
        if (playback.next.showNavigation()) {
            ViewGroup page = playback.next.pagerFor(playback.next.playback.player);
            boolean hasPrevious = page != null
                    && playback.next.previousIdIn(page) != null;
            state.addCustomAction("fbbg.previous",
                    hasPrevious ? "Video trước" : "Không còn video trước",
                    android.R.drawable.ic_media_previous);
            state.addCustomAction("fbbg.skip", "Video kế tiếp",
                    android.R.drawable.ic_media_next);
        }
        // Speed is 0 when paused, so controllers do not extrapolate the position; the
        // elapsed-realtime timestamp anchors the extrapolation while playing.
        session.setPlaybackState(state.setState(playing ? PlaybackState.STATE_PLAYING
                : PlaybackState.STATE_PAUSED, playback.position(),
                playing ? playback.speed() : 0f, SystemClock.elapsedRealtime()).build());
        Metadata.Item video = playback.metadata == null ? null : playback.metadata.get(playback.id);
        String title = video == null || video.title == null ? "Facebook video" : video.title;
        String author = video == null || video.author == null ? "Facebook" : video.author;
        long duration = playback.duration();
        Metadata.Item artSource = playback.metadata == null ? null
                : playback.metadata.get(playback.id);
        Playback.Candidate active = (Playback.Candidate) playback.candidates.get(playback.player);
        View page = active == null || active.view == null ? null : (View) active.view.get();
        Activity activity = Playback.activityOf(page);
        // The tap target is rebound only when the visible activity's class changes; sessionTarget
        // caches the last bound class name.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            String target = activity.getClass().getName();
            if (!target.equals(sessionTarget)) {
                Intent touch = new Intent(context, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                session.setSessionActivity(PendingIntent.getActivity(
                        context, 7, touch, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE));
                sessionTarget = target;
                mod.log("native session target bound");
            }
        }
        String artUrl = artSource == null ? null : artSource.artUrl;
        long artArea = artSource == null ? -1L : artSource.artArea;
        int artGetter = artSource == null ? -1 : artSource.artGetter;
        String id = playback.id;
        Bitmap art = null;
        if (id != null) {
            // A new video invalidates any artwork loaded or pending for the previous one.
            if (!id.equals(artwork.id)) {
                artwork.generation++;
                artwork.id = id;
                artwork.retryAfter = 0L;
                artwork.bitmap = null;
                artwork.attemptedUrl = null;
                artwork.bitmapRank = -1;
                artwork.bitmapArea = -1L;
            }
            // A fetch starts for a new URL, or for the same URL once retryAfter has passed.
            if (artUrl != null && (!artUrl.equals(artwork.attemptedUrl)
                    || SystemClock.elapsedRealtime() >= artwork.retryAfter)) {
                // Artwork is only fetched over HTTPS from Facebook hosts.
                boolean allowed;
                try {
                    URL url = new URL(artUrl);
                    String host = url.getHost().toLowerCase(Locale.ROOT);
                    // Only https URLs whose host is exactly one of the two domains or a subdomain
                    // of them pass. The leading dot in endsWith rejects lookalike hosts such as
                    // "xfbcdn.net", and malformed URLs fall to the catch.
                    allowed = "https".equals(url.getProtocol())
                            && (host.equals("fbcdn.net") || host.endsWith(".fbcdn.net")
                            || host.equals("facebook.com") || host.endsWith(".facebook.com"));
                } catch (Exception rejected) {
                    allowed = false;
                }
                if (allowed) {
                    long generation = ++artwork.generation;
                    artwork.attemptedUrl = artUrl;
                    // With retryAfter at Long.MAX_VALUE, the same URL is not requested again while
                    // this value stands.
                    artwork.retryAfter = Long.MAX_VALUE;
                    String artId = artwork.id;
                    // The fetch runs on the artwork worker with the generation, id and ranking
                    // hints captured now, not the live fields.
                    artwork.worker.execute(() -> artwork.fetch(generation, artUrl, artId, artGetter, artArea));
                }
            }
            art = artwork.bitmap;
        }
        // The identity hash of the bitmap goes into the string, so a newly loaded bitmap for the
        // same video still changes the identity and is republished.
        String identity = playback.id + "\n" + title + "\n" + author + "\n" + duration + "\n"
                + (art == null ? "fallback" : System.identityHashCode(art));
        if (!identity.equals(lastMetadata)) {
            lastMetadata = identity;
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, author);
            if (playback.id != null) metadata.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, playback.id);
            if (duration > 0) metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            // The bundled cover is used only for publishing; the identity still records
            // "fallback", so real artwork replaces it once loaded.
            if (art == null) art = fallbackCover;
            if (art != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
            session.setMetadata(metadata.build());
        }
        ViewGroup pager = playback.next.pagerFor(playback.next.playback.player);
        // Adds play state and navigation availability to the metadata identity, so toggling play
        // or gaining a previous video rebuilds the notification.
        String notificationIdentity = identity + "|" + playing + "|"
                + playback.next.showNavigation() + "|"
                + (pager != null && playback.next.previousIdIn(pager) != null);
        // notify() is used only while a service is attached; before that, start() posts the first
        // notification through startForeground.
        if (service != null && !notificationIdentity.equals(lastNotification)) {
            lastNotification = notificationIdentity;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(90431, notification());
        }
    }

    /**
     * Used both for native takeover (stopForeground true, removing the notification) and for
     * recovery or destroy paths, where the service is already stopping.
     */
    public final void dispose(boolean stopForeground) {
        // Drop any pending artwork load and the cached cover.
        artwork.generation++;
        artwork.id = null;
        artwork.bitmap = null;
        artwork.attemptedUrl = null;
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
        if (service != null && stopForeground) service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service = null;
        // Clearing the caches makes the next session republish metadata, the notification and the
        // tap target from scratch.
        lastMetadata = "";
        lastNotification = "";
        sessionTarget = "";
    }

    /**
     * Asks for the service only when no native owner is active, no full bridge is up, no request
     * is pending, a player exists, and the retry delay has passed.
     */
    public final void ensure() {
        if (nativeOwner != null || (session != null && service != null)
                || requested || playback.player == null
                || SystemClock.elapsedRealtime() < retryAt) return;
        requested = true;
        requestedAt = SystemClock.elapsedRealtime();
        try {
// This intent carries this bridge's action with no command, so the hook takes the start() path.
context.startForegroundService(new Intent().setComponent(
                    new ComponentName(context, serviceClass)).setAction(action));
            // The check at 5 500 ms only times out if this is still the latest request at least 5
            // 000 ms old, so a newer request made meanwhile is not cancelled early.
            main.postDelayed(() -> {
                if (requested && (session == null || service == null)
                        && SystemClock.elapsedRealtime() - requestedAt >= 5_000) {
                    requested = false;
                    retryAt = SystemClock.elapsedRealtime() + 5_000;
                    mod.log("bridge trigger timeout");
                }
            }, 5_500);
        } catch (RuntimeException bridgeFailure) {
            requested = false;
            retryAt = SystemClock.elapsedRealtime() + 5_000;
            mod.log("bridge trigger deferred: " + mod.reason(bridgeFailure));
        }
    }

    /**
     * Tries the drawable name pairs in order and keeps the first pair where both names resolve
     * (getIdentifier returns 0 when absent); otherwise the platform rewind and fast-forward icons
     * stay.
     */
    public final void loadViewerIcons() {
        String[][] candidates = {
                {"fb_ic_skip_backward_10_24", "fb_ic_skip_forward_10_24"},
                {"ic_replay_10", "ic_forward_10"},
                {"ic_rewind_10", "ic_forward_10"}
        };
        for (String[] candidate : candidates) {
            int back = context.getResources().getIdentifier(
                    candidate[0], "drawable", context.getPackageName());
            int forward = context.getResources().getIdentifier(
                    candidate[1], "drawable", context.getPackageName());
            if (back != 0 && forward != 0) {
                rewindIcon = back;
                forwardIcon = forward;
                return;
            }
        }
        mod.log("playback icons fallback");
    }

    public final void start() {
        if (session == null) {
            if (service != null) {
                // Without the native icon entries in the plan, name lookup is used; otherwise the
                // app's own icon factory is called through the service's icon provider.
                if (!plan.plan.containsKey("iconResource")) loadViewerIcons();
                else try {
                    Object iconFactory = plan.method("iconFactory").invoke(null,
                            plan.field("iconProvider").get(service));
                    Method iconResource = plan.method("iconResource");
                    Object size = plan.field("iconSize").get(null);
                    Object style = plan.field("iconStyle").get(null);
                    int back = (int) iconResource.invoke(iconFactory, context,
                            plan.field("iconBack").get(null), style, size);
                    int forward = (int) iconResource.invoke(iconFactory, context,
                            plan.field("iconForward").get(null), style, size);
                    // Both ids must be non-zero and resolve to drawables, or the name lookup is
                    // used instead.
                    if (back != 0 && forward != 0 && context.getDrawable(back) != null
                            && context.getDrawable(forward) != null) {
                        rewindIcon = back;
                        forwardIcon = forward;
                    } else loadViewerIcons();
                } catch (Exception iconFailure) {
                    mod.log("native playback icons unavailable: " + mod.reason(iconFailure));
                    loadViewerIcons();
                }
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it, so calling this on
            // every new session is harmless.
            NotificationChannel channel = new NotificationChannel("lsposed_fb_media_v1",
                    "Facebook Background Playback", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            session = new MediaSession(context, "Facebook Background Playback");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Callbacks run on the main handler, the same thread as the rest of the bridge state.
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { playback.control(true); }
                @Override public void onPause() { playback.control(false); }
                @Override public void onStop() { playback.control(false); }
                @Override public void onSeekTo(long position) { playback.seekTo(position); }
                @Override public void onRewind() {
                    playback.seekTo(playback.position() - 10_000);
                }
                @Override public void onFastForward() {
                    playback.seekTo(playback.position() + 10_000);
                }
                @Override public void onSkipToPrevious() {
                    playback.next.move(false);
                }
                @Override public void onSkipToNext() { playback.next.move(true); }
                @Override public void onCustomAction(String name, Bundle extras) {
                    // These custom action names match the ones update() registers on the playback
                    // state.
                    if ("fbbg.back".equals(name)) onRewind();
                    else if ("fbbg.forward".equals(name)) onFastForward();
                    else if ("fbbg.previous".equals(name)) playback.next.move(false);
                    else if ("fbbg.skip".equals(name)) playback.next.move(true);
                }
            }, main);
            session.setActive(true);
        }
        // startForeground must follow startForegroundService promptly, so it runs as soon as both
        // service and session exist, followed by a full state push.
        if (service != null && session != null) {
            service.startForeground(90431, notification());
            mod.log("bridge foreground started");
            update();
        }
    }

    /**
     * Keeps the prior actions and custom actions but marks the session buffering with unknown
     * position and zero speed while playback moves to another player.
     */
    public final void handoff() {
        if (session == null) return;
        PlaybackState priorState = session.getController().getPlaybackState();
        PlaybackState.Builder controller = priorState == null ? new PlaybackState.Builder()
                : new PlaybackState.Builder(priorState);
        session.setPlaybackState(controller.setState(PlaybackState.STATE_BUFFERING,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f).build());
    }

    /**
     * Builds the service intent behind a notification button; the hook accepts it only while this
     * bridge is requested or fully active.
     */
    public final PendingIntent command(String name, int request) {
        Intent command = new Intent().setComponent(
                new ComponentName(context, serviceClass)).setAction(action).putExtra("command", name);
        return PendingIntent.getService(context, request, command,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
