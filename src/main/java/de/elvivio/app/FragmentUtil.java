/*
 * Starts a fragment inside a FragmentContainerActivity subclass, either plainly or for a result
 * through an ActivityStarter. It then applies the configured enter and exit animations when the
 * context is an activity. Both paths build the intent with FragmentContainerActivity.createIntent.
 */
package de.elvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Starts fragments in their own container activity with the given transition. */
public class FragmentUtil {

    private final Context context;
    private final int enterAnimRes;
    private final int exitAnimRes;

    public FragmentUtil(Context context, int enterAnimRes, int exitAnimRes) {
        this.context = context;
        this.enterAnimRes = enterAnimRes;
        this.exitAnimRes = exitAnimRes;
    }

    public void startFragmentAsActivity(Class<? extends Fragment> fragmentClass,
                                        Class<? extends FragmentContainerActivity> activityClass, Bundle arguments) {
        Intent intent = FragmentContainerActivity.createIntent(context, activityClass, fragmentClass, arguments);
        // A non-activity context, such as the application context, needs a new task to start an
        // activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Called after starting, because overridePendingTransition applies to the transition that
        // was just started.
        animate();
    }

    public void startFragmentAsActivityForResult(ActivityStarter starter, ActivityStarter.OnActivityResultCallback callback,
                                                 Class<? extends Fragment> fragmentClass,
                                                 Class<? extends FragmentContainerActivity> activityClass,
                                                 int requestCode, Bundle arguments) {
        // The intent is built from this object's context while the result goes to the starter; the
        // animation also uses this object's context, not the starter's.
        starter.startActivityForResultWithCallback(callback,
                FragmentContainerActivity.createIntent(context, activityClass, fragmentClass, arguments), requestCode);
        animate();
    }

    private void animate() {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(enterAnimRes, exitAnimRes);
        }
    }
}
