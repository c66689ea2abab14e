/*
 * The start. The Xposed framework loads the module inside the Facebook app, and neither runs here,
 * so this example does their part and no more: under Robolectric (the Android device) it creates
 * the module with the stand-in framework (stubs/xposed), target/fbbg.apk as the module's APK and
 * target/facebook-standin.apk as the app, then acts as the app and its user would, calling the
 * hooked methods through the framework, and prints what the module did at each step.
 */
package cv.nguoiquanli.fbbg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import com.facebook.video.bgplayback.notification.service.PlaybackNotificationService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import X.GrootPlayer;
import X.PauseReason;
import X.QualityEvaluator;

/**
 * Runs the Run test through JUnit from main and turns its outcome into an exit code. The single
 * test walks one scripted session: load and wait for install, read the resolved plan, start two
 * reels, go to the background with the screen off, drive the notification and media session, let
 * time pass, skip to the next reel and come back. Each step reads state left by earlier steps
 * through the shared Harness h, so the steps must run in this order.
 */
public final class Example {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        // runClasses collects failures rather than throwing them, so each trace is printed here.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status is 0 only when every test passed and 1 otherwise, so a calling script can
        // check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = SessionShadow.class)
    public static final class Run {
        @Test
        public void run() throws Exception {
            Harness h = new Harness().load(Harness.APP, true);
            System.out.println("1. module loaded into " + Harness.APP + ", resolver started: "
                    + h.module.started.get());
            // The properties file in the code cache directory is read only after this wait
            // returns.
            h.awaitInstall();
            Properties plan = new Properties();
            try (FileInputStream in = new FileInputStream(
                    new File(h.app.getCodeCacheDir(), "fbbg-resolver.properties"))) {
                plan.load(in);
            }
            System.out.print("2. plan resolved from the app's dex:");
            // getProperty returns null for a missing key, so a group absent from the file prints
            // as null.
            for (String group : new String[] {"controls", "origin", "metadata", "quality",
                    "qualityPref", "saver", "reelsSurface"}) {
                System.out.print(" " + group + "=" + plan.getProperty(group + ".status"));
            }
            System.out.println("\n   install ready: " + h.playback().ready);

            h.show(3);
            GrootPlayer first = h.player("v1", 0, "fb_shorts_viewer");
            GrootPlayer second = h.player("v2", 1, "fb_shorts_viewer");
            h.play(first, PauseReason.BY_AUTOPLAY);
            h.play(second, PauseReason.BY_AUTOPLAY);
            // idle values are the same unit as the 2_000 that step 7 reports as 2 s.
            h.idle(600);
            System.out.println("3. two reels playing, selected: " + h.playback().id);
            h.pause(second, PauseReason.BY_FB_SHORTS_TOFU_NOT_VISIBLE);
            // Hooked methods are invoked through h.framework.call rather than directly, so the
            // hooks registered on them run.
            h.framework.call(Harness.method(QualityEvaluator.class, "setCustomQuality", String.class),
                    h.evaluator, "720p");

            // The screen is reported off before the activity pause below, so that pause happens
            // with the device non-interactive.
            shadowOf(h.app.getSystemService(PowerManager.class)).setIsInteractive(false);
            h.framework.call(Harness.method(Instrumentation.class, "callActivityOnPause", Activity.class),
                    new Instrumentation(), h.activity);
            h.pause(first, PauseReason.BY_ANDROID);
            h.controller.stop();
            h.idle(200);
            System.out.println("4. screen off: background=" + h.playback().background
                    + ", v1 playing after the app's BY_ANDROID pause: " + first.playing);

            PlaybackNotificationService service = h.startService();
            Notification shown = shadowOf(service).getLastForegroundNotification();
            System.out.print("5. notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getString(Notification.EXTRA_TEXT) + ", actions:");
            Notification current = h.playback().bridge.notification();
            for (Notification.Action action : current.actions) System.out.print(" [" + action.title + "]");
            System.out.println();

            SessionShadow.commands(h.playback().bridge.session).onPause();
            h.idle(100);
            System.out.println("6. session pause: v1 playing=" + first.playing);
            // toggle stays null if no action carries exactly this title; contentEquals is used
            // because an action title is a CharSequence.
            Intent toggle = null;
            for (Notification.Action action : h.playback().bridge.notification().actions) {
                // getSavedIntent unwraps the PendingIntent, so the intent can be handed to the
                // service directly.
                if ("Phát".contentEquals(action.title)) toggle = shadowOf(action.actionIntent).getSavedIntent();
            }
            h.command(service, toggle);
            System.out.println("   notification play: v1 playing=" + first.playing);

            h.idle(2_000);
            // The evaluator runs again after the wait, so the printed track and Data Saver state
            // reflect the background period.
            h.evaluate();
            System.out.println("7. after 2 s in the background: track " + h.evaluator.selectedId
                    + ", Data Saver " + h.cache.dataSaver);

            h.playback().next.move(true);
            h.idle(1_000);
            System.out.println("8. next reel in the background: selected " + h.playback().id
                    + ", v2 playing=" + second.playing + ", v1 playing=" + first.playing);

            h.comeBack();
            // Evaluating once more after comeBack shows whether the track and Data Saver state
            // change on return to the foreground.
            h.evaluate();
            System.out.println("9. back in the foreground: background=" + h.playback().background
                    + ", track " + h.evaluator.selectedId + ", Data Saver " + h.cache.dataSaver);
        }
    }
}
