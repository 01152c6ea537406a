package de.elvivio.app;

import android.content.Context;
import android.content.Intent;

/**
 * Something that can start an activity and hand its result to a callback: an activity or a
 * fragment of the framework.
 */
public interface ActivityStarter {

    Context getContext();

    /**
     * Starts the intent for a result; the callback is called once with that result, then
     * forgotten. A null callback starts the activity and drops its result.
     */
    void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode);

    /** Requests the permissions; the callback is called once with the grant results. */
    void requestPermissionsWithCallback(String[] permissions, int requestCode, OnPermissionsResultCallback callback);

    interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface OnPermissionsResultCallback {
        void onPermissionsResult(int[] grantResults);
    }
}
