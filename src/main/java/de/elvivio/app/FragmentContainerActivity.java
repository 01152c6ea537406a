/*
 * Builds an intent that names a fragment class and its arguments. On first creation the activity
 * instantiates that fragment through the fragment factory and adds it to content_frame. On
 * recreation the fragment manager restores the fragment itself, so nothing is added a second time.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.melterel.android.R;

/** Hosts one fragment, named in its intent, in the container content_frame. */
public class FragmentContainerActivity extends AppBaseActivity {

    private static final String EXTRA_FRAGMENT = "de.elvivio.app.FRAGMENT";
    private static final String EXTRA_ARGUMENTS = "de.elvivio.app.ARGUMENTS";

    public static Intent createIntent(Context context, Class<? extends FragmentContainerActivity> activityClass,
                                      Class<? extends Fragment> fragmentClass, Bundle arguments) {
        // The fragment travels as its class name and is instantiated by that name in onCreate.
        return new Intent(context, activityClass)
                .putExtra(EXTRA_FRAGMENT, fragmentClass.getName())
                .putExtra(EXTRA_ARGUMENTS, arguments);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elvivio_fragment_container);
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
            // A null arguments bundle leaves the fragment without arguments.
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
