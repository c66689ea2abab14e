/*
 * Robolectric tests that drive Harness and ReelNext and check results only: which of two bound
 * players playback holds as their heights change, what previousReels holds after each handoff, and
 * where a negative seek lands. Harness tests call idle(600) after each change before asserting.
 */
package cv.nguoiquanli.fbbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.video.engine.api.VideoPlayerParams;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import X.ContentBundle;
import X.GrootPlayer;
import X.PauseReason;

/** The rules the jobs rest on: scan's ranking, the reel history and seek clamping. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void theSelectedPlayerKeepsA20PercentBonus() {
        Harness h = Harness.started().show(1);
        LinearLayout column = new LinearLayout(h.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout top = new FrameLayout(h.activity), bottom = new FrameLayout(h.activity);
        // -1 is MATCH_PARENT, so the frames differ only in height: 100 against 110.
        column.addView(top, new LinearLayout.LayoutParams(-1, 100));
        column.addView(bottom, new LinearLayout.LayoutParams(-1, 110));
        h.container(0).addView(column);
        GrootPlayer first = bind(h, "a", top), second = bind(h, "b", bottom);
        h.play(first, PauseReason.BY_AUTOPLAY);
        h.idle(600);
        h.play(second, PauseReason.BY_AUTOPLAY);
        h.idle(600);
        assertSame(first, h.playback().player);
        // 130 passes 120, first's 100 plus 20%, so playback must move to second; 110 did not.
        bottom.setLayoutParams(new LinearLayout.LayoutParams(-1, 130));
        h.idle(600);
        assertSame(second, h.playback().player);
    }

    /**
     * Each player gets its own ContentBundle and shares h.hero.
     */
    private static GrootPlayer bind(Harness h, String id, ViewGroup view) {
        GrootPlayer player = new GrootPlayer(new ContentBundle(new VideoPlayerParams(id, 60_000)), h.hero);
        h.bind(player, view);
        return player;
    }

    @Test
    public void reelHistoryFollowsOneUnbrokenChain() {
        ReelNext next = new ReelNext(null);
        ViewGroup pager = new FrameLayout(RuntimeEnvironment.getApplication());
        // Forward handoffs push the reel left, giving [A, B].
        next.recordHandoff(pager, "A", "B", true);
        next.recordHandoff(pager, "B", "C", true);
        assertEquals(List.of("A", "B"), List.copyOf(next.previousReels));
        // Going back to the top entry, B, pops it.
        next.recordHandoff(pager, "C", "B", false);
        assertEquals(List.of("A"), List.copyOf(next.previousReels));
        // B is not the top entry, so this back step breaks the chain and clears the history.
        next.recordHandoff(pager, "B", "Z", false);
        assertEquals(List.of(), List.copyOf(next.previousReels));
        next.recordHandoff(pager, "Z", "Y", true);
        // A different pager starts over, keeping only Y.
        next.recordHandoff(new FrameLayout(RuntimeEnvironment.getApplication()), "Y", "W", true);
        assertEquals(List.of("Y"), List.copyOf(next.previousReels));
    }

    @Test
    public void seeksAreClampedToTheVideo() {
        Harness h = Harness.started().show(1);
        GrootPlayer player = h.player("v1", 0, "fb_shorts_viewer");
        h.play(player, PauseReason.BY_AUTOPLAY);
        h.idle(600);
        // Putting the engine at 30 000 ms first shows that 0 comes from clamping, not the start
        // position.
        player.engine.seek(30_000);
        h.playback().seekTo(-5);
        assertEquals(0, player.getCurrentPositionMs());
    }
}
