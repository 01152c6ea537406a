/*
 * Builds a cached web-view dialog for a legal page from an online URL, an offline URL and a title,
 * plus a tracking-override flag stored in the arguments. The three-argument factory passes false
 * for that flag.
 */
package de.melterel.android.app.profile;

import android.os.Bundle;

import de.melterel.android.app.components.CachingWebViewDialogFragment;

public class LegalFragment extends CachingWebViewDialogFragment {
    /**
     * Bundle key for the flag. It reaches the instance only through its arguments.
     */
    private static final String ARG_TRACKING_OVERRIDE = "ARG_TRACKING_OVERRIDE";

    public static LegalFragment createInstance(String url, String offlineUrl, String title) {
        return createInstance(url, offlineUrl, title, false);
    }

    public static LegalFragment createInstance(String url, String offlineUrl, String title, boolean trackingOverride) {
        final Bundle args = createArguments(url, offlineUrl, title);
        // Added to the bundle from createArguments, so it travels with the url, offline url
        // and title.
        args.putBoolean(ARG_TRACKING_OVERRIDE, trackingOverride);
        final LegalFragment fragment = new LegalFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
