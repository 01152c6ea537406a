/*
 * Drives StatefulLoadingComponent through loading, success and error, using three plain Views as
 * its state behaviours, and moves Robolectric's main looper clock forward by the component's own
 * delays. Before the to-loading delay passes, all three views keep their initial VISIBLE state;
 * after it, only loading is visible. A success that arrives while loading is shown waits out the
 * from-loading delay. Error after success switches at once, and a success right after showLoading
 * means loading is never shown.
 */
package de.elvivio.uicomponents.loading.state;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatefulLoadingComponentTest {

    private final View loading = new View(RuntimeEnvironment.getApplication());
    private final View success = new View(RuntimeEnvironment.getApplication());
    private final View error = new View(RuntimeEnvironment.getApplication());

    /**
     * Expected visibilities, in the order loading, success, error.
     */
    private void assertShown(int loadingVisibility, int successVisibility, int errorVisibility) {
        assertEquals(loadingVisibility, loading.getVisibility());
        assertEquals(successVisibility, success.getVisibility());
        assertEquals(errorVisibility, error.getVisibility());
    }

    @Test
    public void showsOneStateAtATimeWithoutFlicker() {
        StatefulLoadingComponent component = new StatefulLoadingComponent();
        component.setLoadingBehaviour(new ViewStateBehaviour(loading));
        component.setSuccessBehaviour(new ViewStateBehaviour(success));
        component.setErrorBehaviour(new ViewStateBehaviour(error));

        component.showLoading();
        assertShown(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // idleFor advances the paused looper's clock by exactly this delay and runs whatever falls
        // due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(component.getTransitionToLoadingDelay()));
        assertShown(View.VISIBLE, View.GONE, View.GONE);

        // Loading, once shown, stays up for its minimum time.
        component.showSuccess();
        assertShown(View.VISIBLE, View.GONE, View.GONE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(component.getTransitionFromLoadingDelay()));
        assertShown(View.GONE, View.VISIBLE, View.GONE);

        // No looper time is needed here; the switch from success to error is immediate.
        component.showError();
        assertShown(View.GONE, View.GONE, View.VISIBLE);

        // An answer before the loading delay is over never shows loading.
        component.showLoading();
        component.showSuccess();
        // idle() runs only tasks that are due now, so the clock stays short of the to-loading
        // delay.
        shadowOf(getMainLooper()).idle();
        assertShown(View.GONE, View.VISIBLE, View.GONE);
    }
}
