package cv.nguoiquanli.fbbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import X.GrootPlayer;
import X.PauseReason;

/** One test a job of shared/DESIGN.md, through the module as the framework starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Test
    public void selectsTheVisiblePlayingPlayer() {
        Harness h = Harness.started().show(3);
        GrootPlayer first = h.player("v1", 0, "fb_shorts_viewer");
        GrootPlayer second = h.player("v2", 1, "fb_shorts_viewer");
        h.play(first, PauseReason.BY_AUTOPLAY);
        h.play(second, PauseReason.BY_AUTOPLAY);
        h.idle(600);
        assertSame(first, h.playback().player);
        assertEquals("v1", h.playback().id);
    }
}
