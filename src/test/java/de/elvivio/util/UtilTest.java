/*
 * Checks two timing helpers by advancing Robolectric's main looper clock instead of waiting in
 * real time: TimerHandler's start, pause, resume and stop, and SubsequentActionFilter with
 * EXECUTE_LATEST. Both tests record what ran in the ran list, which is new for each test.
 */
package de.elvivio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilTest {

    private final List<String> ran = new ArrayList<>();

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timerTicksPeriodicallyButNotWhilePaused() {
        TimerHandler timer = new TimerHandler();
        // Both values are 1000 ms, so 3000 ms of clock gives ticks at 1000, 2000 and 3000.
        timer.start(() -> ran.add("tick"), 1000, 1000);
        advance(3000);
        assertEquals(3, ran.size());
        timer.pause();
        // Five seconds while paused add no ticks.
        advance(5000);
        assertEquals(3, ran.size());
        timer.resume();
        advance(1000);
        assertEquals(4, ran.size());
        timer.stop();
        // A resume after stop brings back no ticks.
        timer.resume();
        advance(5000);
        assertEquals(4, ran.size());
    }

    @Test
    public void onlyTheLatestOfQuickActionsRuns() {
        SubsequentActionFilter filter = new SubsequentActionFilter(SubsequentActionFilter.Strategy.EXECUTE_LATEST);
        filter.submit(() -> ran.add("off"));
        filter.submit(() -> ran.add("on"));
        // After 2000 ms, only the later of the two quick submissions has run.
        advance(2000);
        assertEquals(List.of("on"), ran);
    }
}
