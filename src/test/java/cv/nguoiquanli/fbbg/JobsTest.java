/*
 * Drives each job through Harness, which loads the module as the framework would and plays the
 * app's part through hooked calls. Tests then check Playback, the players and the Android
 * services. Most steps are followed by idle, since the module's work is posted to the main looper
 * and only runs when the shadow looper is advanced. playing() is the shared start: the module
 * installed, a three-page pager shown, and v1 on the first page playing. Jobs covered include
 * loading rules, plan caching, feature isolation, player selection, background play, the media
 * session and notification, metadata and artwork, quality, data saver, reel moves and touches.
 */
package cv.nguoiquanli.fbbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.view.MotionEvent;

import com.facebook.graphql.model.GraphQLActor;
import com.facebook.graphql.model.GraphQLImage;
import com.facebook.graphql.model.GraphQLMedia;
import com.facebook.graphql.model.GraphQLStory;
import com.facebook.graphql.model.GraphQLTextWithEntities;
import com.facebook.litho.ComponentTree;
import com.facebook.video.bgplayback.notification.service.PlaybackNotificationService;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import X.ContentBundle;
import X.GrootPlayer;
import X.PauseReason;
import X.SurfaceManager;
import X.SurfacePause;

/** One test a job of shared/DESIGN.md, through the module as the framework starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionShadow.class)
public class JobsTest {
    private static final PauseReason AUTOPLAY = PauseReason.BY_AUTOPLAY;

    /** Two reels, the first one selected and playing. */
    private static Harness playing() {
        // Three pages, so the reel tests have a next and a further page to move to.
        Harness h = Harness.started().show(3);
        GrootPlayer first = h.player("v1", 0, "fb_shorts_viewer");
        h.play(first, AUTOPLAY);
        // Lets the main-thread work posted after play run, so the selection has settled on v1
        // before the test goes on.
        h.idle(600);
        return h;
    }

    @Test
    public void loadsOnlyIntoTheTargetPackageOnce() throws Exception {
        // Another package, or the app when it is not the first package, must not start the module.
        assertFalse(new Harness().load("com.example.other", true).module.started.get());
        assertFalse(new Harness().load(Harness.APP, false).module.started.get());
        Harness h = new Harness().load(Harness.APP, true);
        assertTrue(h.module.started.get());
        // The app was already current, so the attach hook is gone and cannot start a second run.
        assertEquals(0, h.framework.hookCount(Application.class.getDeclaredMethod("attach", Context.class)));
        h.awaitInstall();
        // ready only turns true once the resolver thread has finished and the plan is installed on
        // main.
        assertTrue(h.playback().ready);
    }

    @Test
    public void takesTheBundledPlanOnlyOnMatchingChecksums() throws Exception {
        Properties crcs = new Properties();
        try (ZipFile app = new ZipFile("target/facebook-standin.apk")) {
            // Records the CRC of both DEX entries under crc.<entry>, in the form the bundled asset
            // holds them.
            for (String dex : new String[] {"classes.dex", "classes2.dex"}) {
                crcs.setProperty("crc." + dex, Long.toString(app.getEntry(dex).getCrc()));
            }
        }
        assertNotNull(bundled(crcs));
        Properties differing = (Properties) crcs.clone();
        // A differing, a missing or an extra checksum each refuses the bundled plan, so the set of
        // entries and their values must match exactly.
        differing.setProperty("crc.classes2.dex", "1");
        assertNull(bundled(differing));
        Properties missing = (Properties) crcs.clone();
        missing.remove("crc.classes2.dex");
        assertNull(bundled(missing));
        Properties extra = (Properties) crcs.clone();
        extra.setProperty("crc.classes3.dex", "1");
        assertNull(bundled(extra));
    }

    /** The module's bundled plan from a module APK holding these checksums. */
    private static Properties bundled(Properties crcs) throws Exception {
        File apk = File.createTempFile("module", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // bundledPlan reads this asset from the module APK that the framework was given.
            out.putNextEntry(new ZipEntry("assets/facebook589.properties"));
            crcs.store(out, null);
        }
        FacebookModule module = new FacebookModule();
        module.attachFramework(new standin.xposed.Framework(apk.getPath()));
        return module.bundledPlan("target/facebook-standin.apk");
    }

    @Test
    public void resolvesThePlanOnceAndReusesTheCache() throws Exception {
        Harness h = Harness.started();
        // The first start writes the resolved plan to this file in the app's code cache directory.
        File cache = new File(h.app.getCodeCacheDir(), "fbbg-resolver.properties");
        Properties plan = new Properties();
        try (FileInputStream in = new FileInputStream(cache)) {
            plan.load(in);
        }
        assertEquals("resolved", plan.getProperty("quality.status"));
        // resumeSurface is set because the reelsSurface group resolved on the first start.
        assertNotNull(h.playback().next.resumeSurface);
        // A second start takes the cached plan as it stands.
        plan.setProperty("reelsSurface.status", "unsupported: cached");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            plan.store(out, null);
        }
        Harness again = Harness.started();
        // The edited status shows the second start read the cache without resolving again, and an
        // unsupported group leaves its feature off.
        assertNull(again.playback().next.resumeSurface);
    }

    @Test
    public void aFailingOptionalFeatureRemovesOnlyItsOwnHooks() throws Exception {
        Properties plan = Resolver.resolve("target/facebook-standin.apk");
        // Points one optional quality member at a method that does not exist: only the quality
        // feature fails, its setCustomQuality hook is removed, and saver and the single play hook
        // stay.
        plan.setProperty("qualityPrepare", "X.HeroServicePlayer|missing|()V");
        Harness fresh = Harness.installed(plan);
        assertNull(fresh.playback().quality);
        assertNotNull(fresh.playback().saver);
        assertEquals(0, fresh.framework.hookCount(Harness.method(X.QualityEvaluator.class,
                "setCustomQuality", String.class)));
        assertEquals(1, fresh.framework.hookCount(Harness.PLAY));
        // A core member that fails removes every hook.
        plan.setProperty("release", "X.GrootPlayer|missing|()V");
        Harness broken = Harness.installed(plan);
        assertFalse(broken.playback().ready);
        assertEquals(0, broken.framework.hookCount(Harness.PLAY));
    }

    @Test
    public void selectsTheVisiblePlayingPlayer() {
        Harness h = Harness.started().show(3);
        GrootPlayer first = h.player("v1", 0, "fb_shorts_viewer");
        GrootPlayer second = h.player("v2", 1, "fb_shorts_viewer");
        h.play(first, AUTOPLAY);
        h.play(second, AUTOPLAY);
        h.idle(600);
        // v2 starting later does not take the selection from v1.
        assertSame(first, h.playback().player);
        assertEquals("v1", h.playback().id);
    }

    @Test
    public void keepsPlayingInTheBackgroundAndRebindsAReleasedPlayer() {
        Harness h = playing();
        GrootPlayer first = (GrootPlayer) h.playback().player;
        // leaving has not advanced the looper yet, so the pause below arrives while the app is
        // leaving.
        h.leaving();
        // The app's autoplay pause while leaving goes through; the background resumes the player.
        h.pause(first, AUTOPLAY);
        assertFalse(first.playing);
        h.idle(100);
        assertTrue(h.playback().background);
        assertTrue(first.playing);
        // In the background a pause by the system is kept from stopping the player.
        h.pause(first, PauseReason.BY_ANDROID);
        assertTrue(first.playing);
        h.framework.call(Harness.RELEASE, first, false, "test");
        h.idle(100);
        // Releasing the selected player clears the selection; a new player for the same id bound
        // to the same page then becomes selected.
        assertNull(h.playback().player);
        GrootPlayer again = h.player("v1", 0, "fb_shorts_viewer");
        h.play(again, AUTOPLAY);
        h.idle(600);
        assertSame(again, h.playback().player);
        h.comeBack();
        assertFalse(h.playback().background);
    }

    @Test
    public void respectsTheUsersPauseAndNoisyAudio() {
        Harness h = playing();
        GrootPlayer first = (GrootPlayer) h.playback().player;
        h.leave();
        // A user pause in the background is respected and remembered; control(true) plays again,
        // and the noisy-audio broadcast, aimed at the app's package, pauses it.
        h.pause(first, PauseReason.BY_USER);
        assertFalse(first.playing);
        assertTrue(h.playback().userPaused);
        h.playback().control(true);
        assertTrue(first.playing);
        h.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .setPackage(h.app.getPackageName()));
        h.idle(100);
        assertFalse(first.playing);
    }

    @Test
    public void hostsTheMediaSessionAndNotificationWithTheirCommands() {
        Harness h = playing();
        GrootPlayer first = (GrootPlayer) h.playback().player;
        // startService takes the intent the bridge sent and runs the service's hooked start, which
        // creates the session and the foreground notification.
        PlaybackNotificationService service = h.startService();
        MediaBridge bridge = h.playback().bridge;
        assertNotNull(bridge.session);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // No metadata has been captured for v1, so the notification shows this default title.
        assertEquals("Facebook video", shown.extras.getString(Notification.EXTRA_TITLE));
        SessionShadow.commands(bridge.session).onPause();
        h.idle(100);
        assertFalse(first.playing);
        assertEquals(PlaybackState.STATE_PAUSED,
                bridge.session.getController().getPlaybackState().getState());
        SessionShadow.commands(bridge.session).onPlay();
        h.idle(100);
        assertTrue(first.playing);
        // The notification's +10 s action, as the system delivers it to the service.
        Notification.Action forward = null;
        for (Notification.Action action : bridge.notification().actions) {
            // Picks the forward action by its label, as the notification builds it.
            if ("+10 giây".contentEquals(action.title)) forward = action;
        }
        // The pending intent's saved intent goes to onStartCommand as the system would deliver it,
        // moving the position from 0 to 10 000 ms.
        h.command(service, shadowOf(forward.actionIntent).getSavedIntent());
        assertEquals(10_000, first.getCurrentPositionMs());
        SessionShadow.commands(bridge.session).onSeekTo(500_000);
        h.idle(100);
        // A seek to 500 000 ms ends at 120 000 ms, the duration the player was created with.
        assertEquals(120_000, first.getCurrentPositionMs());
        // The app's own start of its service takes over.
        h.command(service, new Intent());
        // After the app's own start the bridge drops its session and records the service as the
        // native owner, counted once by the service.
        assertNull(bridge.session);
        assertSame(service, bridge.nativeOwner);
        assertEquals(1, service.nativeStarts);
        // Once the app's service is destroyed in the background, the bridge asks for it again.
        h.leave();
        h.framework.call(Harness.method(PlaybackNotificationService.class, "onDestroy"), service);
        assertNull(bridge.nativeOwner);
        // After the service is destroyed in the background, the 1.2 s wait lets the bridge ask for
        // a new start.
        h.idle(1_200);
        assertNotNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void publishesTitleAuthorAndArtOfTheActiveVideo() {
        Harness h = playing();
        GrootPlayer first = (GrootPlayer) h.playback().player;
        ContentBundle content = first.content();
        // The extras hold media whose id is "other", so it is refused and "Not this one" never
        // becomes the title.
        content.extras.put("GraphQLMedia", new GraphQLMedia().with("id", "other")
                .with("title", new GraphQLTextWithEntities().with("text", "Not this one")));
        // This media matches v1 and gives author and art URL; it has no title or description of
        // its own, so the title comes from the story.
        GraphQLMedia media = (GraphQLMedia) new GraphQLMedia().with("id", "v1")
                .with("owner", new GraphQLActor().with("name", "Author"))
                .with("image", new GraphQLImage().with("uri", "https://scontent.fbcdn.net/a.jpg"));
        content.story = (GraphQLStory) new GraphQLStory().with("media", media)
                .with("title", new GraphQLTextWithEntities().with("text", "Story title"));
        h.startService();
        // Stops the artwork worker, so no download of the art URL runs during the test.
        h.playback().bridge.artwork.worker.shutdownNow();
        // Waits long enough for the module's metadata read and the session update that follows it.
        h.idle(1_100);
        MediaMetadata metadata = h.playback().bridge.session.getController().getMetadata();
        assertEquals("Story title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Author", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("https://scontent.fbcdn.net/a.jpg", h.playback().metadata.get("v1").artUrl);
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
    }

    @Test
    public void fetchesCoverArtFromFacebookHostsOnly() throws Exception {
        BufferedImage image = new BufferedImage(1000, 750, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 asks for any free port; the server is bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Artwork artwork = new Artwork(() -> {});
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            artwork.id = "v1";
            artwork.attemptedUrl = url;
            // Calls fetch directly with the current generation, bypassing the bridge's host rule
            // checked further down.
            artwork.fetch(artwork.generation, url, "v1", 0, 0);
            Harness.shadowMain().idle();
            // Both sides scale by 0.72: 1000 becomes 720 and 750 becomes 540, keeping the 4:3
            // shape.
            assertEquals(720, artwork.bitmap.getWidth());
            assertEquals(540, artwork.bitmap.getHeight());
        } finally {
            server.stop(0);
        }
        // The bridge fetches only HTTPS URLs of Facebook's hosts.
        Harness h = playing();
        h.startService();
        MediaBridge bridge = h.playback().bridge;
        bridge.artwork.worker.shutdownNow();
        Metadata.Item item = new Metadata.Item();
        h.playback().metadata.items.put("v1", item);
        // Plain HTTP on a Facebook host, and a host that only begins with fbcdn.net, are both
        // refused, so attemptedUrl stays null.
        for (String refused : new String[] {"http://scontent.fbcdn.net/a.jpg", "https://fbcdn.net.example/a.jpg"}) {
            item.artUrl = refused;
            bridge.update();
            assertNull(bridge.artwork.attemptedUrl);
        }
        // HTTPS on a subdomain of fbcdn.net is accepted and becomes the attempted URL.
        item.artUrl = "https://scontent.xx.fbcdn.net/a.jpg";
        bridge.update();
        assertEquals(item.artUrl, bridge.artwork.attemptedUrl);
    }

    @Test
    public void lowersQualityInTheBackgroundAndRestoresIt() {
        Harness h = playing();
        // One evaluation on the service's thread lets the hooks see the evaluator before the
        // quality is set.
        h.evaluate();
        h.framework.call(Harness.method(X.QualityEvaluator.class, "setCustomQuality", String.class),
                h.evaluator, "720p");
        assertEquals("t720", h.evaluator.selectedId);
        assertEquals("720p", h.playback().quality.preferredLabel);
        // When the app leaves, the saved preference replaces the label chosen in the app, here
        // 1080p.
        X.PrefKey saved = new X.PrefKey("user_selected_quality_label_key_new");
        X.SharedPrefs.INSTANCE.put(saved, "1080p");
        h.leave();
        assertEquals("1080p", h.playback().quality.preferredLabel);
        // Clearing the saved preference, then waiting 2.5 s and draining the service thread, lets
        // the background lowering run and select t360, the lowest track.
        X.SharedPrefs.INSTANCE.put(saved, null);
        h.idle(2_500);
        h.onHero(() -> {});
        assertEquals("t360", h.evaluator.selectedId);
        h.comeBack();
        h.onHero(() -> {});
        // Coming back restores t720, the track selected before leaving.
        assertEquals("t720", h.evaluator.selectedId);
    }

    @Test
    public void forcesDataSaverInTheBackgroundAndRestoresIt() {
        Harness h = playing();
        h.leave();
        // Data saver is applied when the service evaluates, so each state change is followed by an
        // evaluation before the cache flag is checked.
        h.evaluate();
        assertTrue(h.cache.dataSaver);
        h.comeBack();
        h.evaluate();
        assertFalse(h.cache.dataSaver);
    }

    @Test
    public void movesToTheNextAndPreviousReel() {
        Harness h = playing();
        GrootPlayer second = h.player("v2", 1, "fb_shorts_viewer");
        // move(true) scrolls the pager to page 1; the selection only changes once the app plays
        // the player there.
        h.playback().next.move(true);
        assertEquals(h.pager.getChildAt(1), h.pager.currentPage());
        h.play(second, AUTOPLAY);
        h.idle(600);
        assertSame(second, h.playback().player);
        // The reel left behind is recorded as previous, and the pager's previous id resolves to
        // it.
        assertEquals(List.of("v1"), List.copyOf(h.playback().next.previousReels));
        assertEquals("v1", h.playback().next.previousIdIn(h.pager));
        // In the background: a paused surface of the pager is resumed, and the hand-off is watched.
        SurfaceManager surface = new SurfaceManager(((com.facebook.litho.LithoView) h.pager.getParent()).tree);
        // Running the hooked pause task deactivates the surface, so the background move must
        // resume it.
        h.framework.call(Harness.method(SurfacePause.class, "run"), new SurfacePause(surface));
        assertFalse(surface.active);
        GrootPlayer third = h.player("v3", 2, "fb_shorts_viewer");
        h.leave();
        h.playback().next.move(true);
        assertTrue(surface.active);
        h.idle(1_000);
        // After the move and the wait, selection and playback have passed to v3 and v2 has
        // stopped; moving back then returns the selection to v2.
        assertSame(third, h.playback().player);
        assertTrue(third.playing);
        assertFalse(second.playing);
        h.playback().next.move(false);
        h.idle(1_000);
        assertSame(second, h.playback().player);
    }

    @Test
    public void aTouchKeepsTheReelPlaying() {
        Harness h = playing();
        GrootPlayer first = (GrootPlayer) h.playback().player;
        h.touch(MotionEvent.ACTION_DOWN, 100, 300);
        // While the finger is down, a visibility pause of the touched player is skipped.
        h.pause(first, PauseReason.BY_FB_SHORTS_TOFU_NOT_VISIBLE);
        assertTrue(first.playing);
        h.touch(MotionEvent.ACTION_MOVE, 100, 200);
        // The app's own engine stops it while the page moves; the page settles back.
        first.pause(PauseReason.BY_FB_SHORTS_TOFU_NOT_VISIBLE);
        h.touch(MotionEvent.ACTION_UP, 100, 200);
        // The lift starts the settle check; the page never moved, so its top equals the start and
        // the stopped player is played again.
        h.idle(400);
        assertTrue(first.playing);
        h.touch(MotionEvent.ACTION_DOWN, 100, 300);
        // A user pause is not a visibility pause, so even during a touch it goes through.
        h.pause(first, PauseReason.BY_USER);
        assertFalse(first.playing);
    }
}
