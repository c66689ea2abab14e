package cv.nguoiquanli.fbbg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.litho.ComponentTree;
import com.facebook.litho.LithoView;
import com.facebook.video.bgplayback.notification.service.PlaybackNotificationService;
import com.facebook.video.common.playerorigin.PlayerOrigin;
import com.facebook.video.engine.api.VideoPlayerParams;

import androidx.recyclerview.widget.RecyclerView;

import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import X.ContentBundle;
import X.GrootPlayer;
import X.HeroServicePlayer;
import X.NativeCache;
import X.PauseReason;
import X.QualityEvaluator;
import X.Track;
import standin.xposed.Framework;

/** Starts the module as the framework does and plays the app's part through the stand-in framework. */
final class Harness {
    static final String APP = "com.facebook.katana";
    final Framework framework = new Framework("target/fbbg.apk");
    final FacebookModule module = new FacebookModule();
    final Application app = RuntimeEnvironment.getApplication();
    final NativeCache cache = new NativeCache();
    final QualityEvaluator evaluator = new QualityEvaluator(new Track[] {
            new Track("t360", "360p"), new Track("t720", "720p"), new Track("t1080", "1080p")}, cache);
    final HeroServicePlayer hero = new HeroServicePlayer(evaluator);
    ActivityController<Activity> controller;
    Activity activity;
    RecyclerView pager;

    static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    static final Method PLAY = method(GrootPlayer.class, "play", PauseReason.class);
    static final Method PAUSE = method(GrootPlayer.class, "pause", PauseReason.class);
    static final Method RELEASE = method(GrootPlayer.class, "release", boolean.class, String.class);

    /** The framework's part: create, attach, load, package ready, with the app already current. */
    Harness load(String packageName, boolean first) {
        module.attachFramework(framework);
        module.onModuleLoaded(() -> APP);
        ApplicationInfo info = new ApplicationInfo(app.getApplicationInfo());
        info.sourceDir = "target/facebook-standin.apk";
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            public boolean isFirstPackage() { return first; }
            public ApplicationInfo getApplicationInfo() { return info; }
            public String getPackageName() { return packageName; }
            public ClassLoader getClassLoader() { return Harness.class.getClassLoader(); }
        });
        return this;
    }

    /** Loads into the app and waits until the plan is resolved and installed. */
    static Harness started() {
        Harness h = new Harness().load(APP, true);
        h.awaitInstall();
        return h;
    }

    /** A module that installs this plan directly, as the plan task does on main. */
    static Harness installed(Properties plan) {
        Harness h = new Harness();
        h.module.attachFramework(h.framework);
        h.module.loader = Harness.class.getClassLoader();
        h.module.app = h.app;
        h.module.install(plan);
        return h;
    }

    void awaitInstall() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FBBg-resolver")) {
                try {
                    thread.join(60_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        idle(0);
    }

    static ShadowLooper shadowMain() {
        return shadowOf(Looper.getMainLooper());
    }

    void idle(long ms) {
        shadowMain().idleFor(Duration.ofMillis(ms));
        shadowMain().idle();
    }

    /** An activity showing a reels pager of the given number of pages. */
    Harness show(int pages) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        pager = new RecyclerView(activity);
        ComponentTree tree = new ComponentTree();
        for (int i = 0; i < pages; i++) {
            LithoView page = new LithoView(activity, tree);
            page.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(-1, -1));
            pager.addView(page);
        }
        LithoView root = new LithoView(activity, tree);
        root.addView(pager, new ViewGroup.LayoutParams(-1, -1));
        activity.setContentView(root);
        // Robolectric leaves the window's app visibility off; the system would report it shown.
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        try {
            viewRoot.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(viewRoot, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(50);
        return this;
    }

    ViewGroup container(int page) {
        return (ViewGroup) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
    }

    /** A player of the app, its origin set and bound to a page, through the hooked calls. */
    GrootPlayer player(String id, int page, String origin) {
        ContentBundle bundle = new ContentBundle(new VideoPlayerParams(id, 120_000));
        GrootPlayer player = new GrootPlayer(bundle, hero);
        framework.call(method(GrootPlayer.class, "setPlayerOrigin", PlayerOrigin.class), player,
                new PlayerOrigin("reels", origin));
        bind(player, container(page));
        return player;
    }

    /** The app binds the player to a view through its hooked static bind. */
    void bind(GrootPlayer player, ViewGroup view) {
        framework.call(method(GrootPlayer.class, "attachPlayerView", ViewGroup.class, String.class,
                GrootPlayer.class, int.class, int.class, boolean.class, Object.class),
                null, view, "surface", player, 0, 0, true, null);
    }

    void play(GrootPlayer player, PauseReason reason) {
        framework.call(PLAY, player, reason);
        idle(100);
    }

    void pause(GrootPlayer player, PauseReason reason) {
        framework.call(PAUSE, player, reason);
        idle(100);
    }

    /** The user leaves the app: user-leaving, pause and stop, as the system dispatches them. */
    void leaving() {
        Instrumentation instrumentation = new Instrumentation();
        framework.call(method(Instrumentation.class, "callActivityOnUserLeaving", Activity.class),
                instrumentation, activity);
        controller.pause().stop();
    }

    void leave() {
        leaving();
        idle(200);
    }

    void comeBack() {
        controller.start().resume();
        idle(100);
    }

    Playback playback() {
        return module.playback;
    }

    /** The framework's part for the service the bridge asked for: create it, then its hooked start. */
    PlaybackNotificationService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        PlaybackNotificationService service = Robolectric.buildService(
                PlaybackNotificationService.class, intent).create().get();
        command(service, intent);
        return service;
    }

    void command(PlaybackNotificationService service, Intent intent) {
        framework.call(method(PlaybackNotificationService.class, "onStartCommand",
                Intent.class, int.class, int.class), service, intent, 0, 1);
        idle(100);
    }

    /** Runs the app's call on the playback service's own thread and waits for it. */
    void onHero(Runnable call) {
        hero.handler.post(call);
        shadowOf(hero.thread.getLooper()).idle();
    }

    /** The app's service evaluates on its own thread: it gets its evaluator, then evaluates. */
    void evaluate() {
        onHero(() -> {
            QualityEvaluator current = (QualityEvaluator) framework.call(
                    method(HeroServicePlayer.class, "evaluator"), hero);
            framework.call(method(QualityEvaluator.class, "evaluate", Map.class, Track[].class,
                    float.class, long.class, long.class, long.class),
                    current, new HashMap<String, Object>(), current.tracks, 1f, 0L, 0L, 0L);
        });
    }

    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        framework.call(method(Activity.class, "dispatchTouchEvent", MotionEvent.class), activity, event);
    }
}
