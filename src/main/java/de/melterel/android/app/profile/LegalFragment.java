package de.melterel.android.app.profile;

import android.os.Bundle;

import de.melterel.android.app.components.CachingWebViewDialogFragment;

/**
 * Legal text web view whose arguments also carry a tracking-override flag.
 */
public class LegalFragment extends CachingWebViewDialogFragment {
    private static final String ARG_TRACKING_OVERRIDE = "ARG_TRACKING_OVERRIDE";

    public static LegalFragment createInstance(String title, String internalName, String url) {
        // Without an explicit choice the tracking override is false.
        return createInstance(title, internalName, url, false);
    }

    public static LegalFragment createInstance(String title, String internalName, String url, boolean trackingOverride) {
        final Bundle args = createArguments(title, internalName, url);
        // Added to the bundle from createArguments, so it travels with the title, internal name
        // and url.
        args.putBoolean(ARG_TRACKING_OVERRIDE, trackingOverride);
        final LegalFragment fragment = new LegalFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
