/*
 * Keeps the three optional StateBehaviours in step so that only the applied state is active. Every
 * show call goes through switchTo, which cancels any switch still pending on this instance's
 * main-thread handler and then applies the new state either at once or after a delay. When loading
 * becomes shown, apply records the time. remainingLoadingTime uses that time to hold success or
 * error back until loading has been visible for transitionFromLoadingDelay. A later call always
 * replaces a switch that is still pending.
 */
package de.elvivio.uicomponents.loading.state;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.elvivio.uicomponents.loading.LoadingComponent;
import de.elvivio.uicomponents.loading.state.behaviour.StateBehaviour;

/**
 * Keeps one current state and shows it, hiding the others. Against flicker, loading shows only
 * after transitionToLoadingDelay, and once shown it stays at least transitionFromLoadingDelay.
 * Unset behaviours are skipped. Call on the main thread.
 */
public class StatefulLoadingComponent implements LoadingComponent {

    /**
     * NONE means no state has been applied yet, so the first apply starts from no known state.
     */
    private static final int NONE = -1, LOADING = 0, SUCCESS = 1, ERROR = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StateBehaviour loadingBehaviour, successBehaviour, errorBehaviour;
    /**
     * Both values are in milliseconds, the unit of SystemClock.uptimeMillis and
     * Handler.postDelayed.
     */
    private long transitionToLoadingDelay = 200, transitionFromLoadingDelay = 500;
    /**
     * The state last applied, not one still waiting on the handler.
     */
    private int shown = NONE;
    /**
     * Uptime at which loading last became shown; it is only read while shown is LOADING.
     */
    private long loadingShownAt;

    public StateBehaviour getLoadingBehaviour() {
        return loadingBehaviour;
    }

    @Override
    public void setLoadingBehaviour(StateBehaviour behaviour) {
        loadingBehaviour = behaviour;
    }

    public StateBehaviour getSuccessBehaviour() {
        return successBehaviour;
    }

    @Override
    public void setSuccessBehaviour(StateBehaviour behaviour) {
        successBehaviour = behaviour;
    }

    public StateBehaviour getErrorBehaviour() {
        return errorBehaviour;
    }

    @Override
    public void setErrorBehaviour(StateBehaviour behaviour) {
        errorBehaviour = behaviour;
    }

    public long getTransitionToLoadingDelay() {
        return transitionToLoadingDelay;
    }

    public void setTransitionToLoadingDelay(long delay) {
        transitionToLoadingDelay = delay;
    }

    public long getTransitionFromLoadingDelay() {
        return transitionFromLoadingDelay;
    }

    public void setTransitionFromLoadingDelay(long delay) {
        transitionFromLoadingDelay = delay;
    }

    @Override
    public void showLoading() {
        // If loading is already shown, it is applied again at once and loadingShownAt keeps its
        // value. From any other state, loading waits the delay, 200 ms by default. A success
        // within that time removes the pending loading, so the loader never appears.
        switchTo(LOADING, shown == LOADING ? 0 : transitionToLoadingDelay);
    }

    @Override
    public void showSuccess() {
        switchTo(SUCCESS, remainingLoadingTime());
    }

    /**
     * The behaviours show no text, so the message is not shown.
     */
    @Override
    public void showError(String message) {
        switchTo(ERROR, remainingLoadingTime());
    }

    private long remainingLoadingTime() {
        // Example: loading shown at uptime 1000 with the default 500. Success at 1300 gives 1000 +
        // 500 - 1300 = 200 ms of waiting. Success at 1700 gives -300, which switchTo applies at
        // once. It is 0 when loading is not shown, including while loading is still pending.
        return shown == LOADING ? loadingShownAt + transitionFromLoadingDelay - SystemClock.uptimeMillis() : 0;
    }

    private void switchTo(int state, long delay) {
        // The null token removes every callback and message of this handler, which only this
        // instance posts to. This drops any pending switch, so a stale delayed state cannot
        // overwrite a newer one.
        handler.removeCallbacksAndMessages(null);
        if (delay > 0) {
            handler.postDelayed(() -> apply(state), delay);
        } else {
            apply(state);
        }
    }

    private void apply(int state) {
        // Only the change into loading resets the timestamp, so repeated showLoading calls don't
        // stretch the minimum display time.
        if (state == LOADING && shown != LOADING) loadingShownAt = SystemClock.uptimeMillis();
        shown = state;
        setActive(loadingBehaviour, state == LOADING);
        setActive(successBehaviour, state == SUCCESS);
        setActive(errorBehaviour, state == ERROR);
    }

    private static void setActive(StateBehaviour behaviour, boolean active) {
        if (behaviour != null) behaviour.setActive(active);
    }
}
