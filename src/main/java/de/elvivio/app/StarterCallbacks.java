/*
 * Keeps one pending callback per request code, in separate maps for activity results and
 * permission results. Dispatching removes the entry before calling it, so each callback runs at
 * most once and a later answer with the same code finds nothing.
 */
package de.elvivio.app;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** The pending callbacks of an ActivityStarter by request code; each is called once. */
class StarterCallbacks {

    private final Map<Integer, ActivityStarter.OnActivityResultCallback> results = new HashMap<>();
    private final Map<Integer, ActivityStarter.OnPermissionsResultCallback> permissions = new HashMap<>();

    void putResult(int requestCode, ActivityStarter.OnActivityResultCallback callback) {
        // A null result callback is not stored, so its result is dropped; a null permission
        // callback is stored, and dispatch skips it.
        if (callback != null) {
            results.put(requestCode, callback);
        }
    }

    void putPermissions(int requestCode, ActivityStarter.OnPermissionsResultCallback callback) {
        permissions.put(requestCode, callback);
    }

    void dispatchResult(int requestCode, int resultCode, Intent data) {
        ActivityStarter.OnActivityResultCallback callback = results.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    void dispatchPermissions(int requestCode, int[] grantResults) {
        ActivityStarter.OnPermissionsResultCallback callback = permissions.remove(requestCode);
        if (callback != null) {
            callback.onPermissionsResult(grantResults);
        }
    }
}
