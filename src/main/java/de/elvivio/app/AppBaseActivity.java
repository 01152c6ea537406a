/*
 * Implements ActivityStarter for an activity. Each request stores its callback in a
 * StarterCallbacks under the request code before starting, and the matching framework result
 * method hands the answer back to it. Back presses go first to visible BaseFragments, and
 * onPostResume is forwarded to the resumed ones.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/**
 * An activity that starts activities and requests permissions with callbacks and offers back
 * presses and onPostResume to its BaseFragments. It sets no content view.
 */
public class AppBaseActivity extends AppCompatActivity implements ActivityStarter {

    /**
     * Held in memory only and keyed by request code, so a second request with the same code
     * replaces the first callback.
     */
    private final StarterCallbacks callbacks = new StarterCallbacks();

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode) {
        // Stored before starting, so the callback is present when the result arrives.
        callbacks.putResult(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code with no stored callback, such as one started by plain
        // startActivityForResult, reaches no callback here.
        callbacks.dispatchResult(requestCode, resultCode, data);
    }

    @Override
    public void requestPermissionsWithCallback(String[] permissions, int requestCode, OnPermissionsResultCallback callback) {
        callbacks.putPermissions(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        callbacks.dispatchPermissions(requestCode, grantResults);
    }

    /** A visible BaseFragment may consume the back press first. */
    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments are asked in fragment manager order; the first that returns true ends both
            // the search and the default back handling.
            if (fragment instanceof BaseFragment && fragment.isVisible() && ((BaseFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isResumed()) {
                ((BaseFragment) fragment).onPostResume();
            }
        }
    }
}
