package de.elvivio.app;

import android.app.Application;

/** The application; its instance is available from construction on. */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private final String preferencesStoreName;
    private final ActivityStateChecker activityStateChecker = new ActivityStateChecker();

    /** @param preferencesStoreName file of the ApplicationPreferencesStore */
    public BaseApplication(String preferencesStoreName) {
        this.preferencesStoreName = preferencesStoreName;
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    String getPreferencesStoreName() {
        return preferencesStoreName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(activityStateChecker);
    }

    /** The listener is held until the process ends. */
    public void registerAppAltertingListener(ActivityStateChecker.AppForegroundAlteringListener listener) {
        activityStateChecker.addListener(listener);
    }
}
