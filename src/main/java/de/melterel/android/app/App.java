/*
 * Application entry point that sets up shared services once per process. onCreate runs the base
 * setup first, then the event engine, the HTTP response cache, tracking, push token retrieval and
 * Scanbot. It disables the font manager, tracks an app open each time the app comes to the
 * foreground, and registers the deep-link parsers for the legacy cashback and coupon detail
 * screens.
 */
package de.melterel.android.app;

import android.net.http.HttpResponseCache;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import de.elvivio.app.ApplicationPreferencesStore;
import de.elvivio.app.BaseApplication;
import de.elvivio.app.FontManager;
import de.elvivio.events.EventEngine;
import de.elvivio.preferences.KeyValueStore;
import de.elvivio.preferences.PreferencesStore;
import de.melterel.android.app.coupon.LegacyCashbackDetailFragment;
import de.melterel.android.app.coupon.LegacyCouponDetailFragment;
import de.melterel.android.app.receiptUpload.Scanbot;
import de.melterel.android.deeplink.DeepLinking;
import de.melterel.android.tracking.Tracking;

import java.io.File;
import java.io.IOException;

public class App extends BaseApplication {

    private static final String PREF_STORE_NAME = "melterel";

    public App() {
        // The base application is given the name of its preferences store.
        super(PREF_STORE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventEngine.init(getApplicationContext());
        initHttpCache();
        Tracking.initTracking();
        initPush();
        FontManager.getInstance().setEnabled(false);

        Scanbot.init(this);

        // Only the switch into the foreground is tracked; going to the background does nothing.
        registerAppAltertingListener(appIsInForeground -> {
            if (appIsInForeground) {
                Tracking.trackAppOpen();
            }
        });

        // Parsers are added at process start so deep links can be resolved as soon as any screen
        // handles them.
        DeepLinking.addUriParser(LegacyCashbackDetailFragment.URI_PARSER);
        DeepLinking.addUriParser(LegacyCouponDetailFragment.Companion.getURI_PARSER());
    }

    private void initHttpCache() {
        try {
            final String httpCacheDirName = "http";
            // 100 * 1024 * 1024 = 104,857,600 bytes, so the cache holds up to 100 MiB in the
            // "http" folder under the app cache directory.
            final long cacheMaxSize = 100 * 1024 * 1024;
            File httpCacheDir = new File(getCacheDir(), httpCacheDirName);
            // If installing throws an IOException, startup goes on and responses are not cached.
            HttpResponseCache.install(httpCacheDir, cacheMaxSize);
        } catch (IOException e) {
            // cache could not be installed; continue without it
        }
    }

    private void initPush() {
        // The token is fetched asynchronously, and a failed fetch leaves both stores unchanged.
        final KeyValueStore pushstore = new PreferencesStore(getApplicationContext(), "ElvivioPush_ParameterStore");
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                            // The same token is written under "fcm_token" both to the push
                            // parameter store and to the application preferences.
                            pushstore.storeData("fcm_token", token);
                            ApplicationPreferencesStore.getInstance().storeData("fcm_token", token);
                    }
                });
    }
}
