/*
 * Counts started activities to tell foreground from background and reports each switch to the
 * listeners. The foreground flag keeps a second started activity from reporting again. A stop that
 * brings the count to zero during a configuration change reports nothing, so a rotation does not
 * look like leaving the app.
 */
package de.elvivio.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the started activities and tells the listeners when the app comes to the foreground
 * (first activity started) and goes to the background (last one stopped, not for a configuration
 * change).
 */
public class ActivityStateChecker implements Application.ActivityLifecycleCallbacks {

    public interface AppForegroundAlteringListener {
        void onAppForegroundStateChanged(boolean comesToForeground);
    }

    /**
     * Copy-on-write, so a listener added during a notification does not disturb the loop in
     * progress.
     */
    private final List<AppForegroundAlteringListener> listeners = new CopyOnWriteArrayList<>();
    private int started;
    private boolean foreground;

    void addListener(AppForegroundAlteringListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(boolean comesToForeground) {
        foreground = comesToForeground;
        for (AppForegroundAlteringListener listener : listeners) {
            listener.onAppForegroundStateChanged(comesToForeground);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        if (!foreground) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        // After a rotation the count drops to 0 while foreground stays true, so the recreated
        // activity's start only raises the count again.
        if (started == 0 && !activity.isChangingConfigurations()) {
            notifyListeners(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
