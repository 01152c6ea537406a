/*
 * Onboarding screen that shows three swipe pages, tracks each selected page, and then passes
 * control on. After completion, or when the base class skips onboarding, proceed asks the user to
 * log in first if needed. It then starts the selection journey if it should run, or goes straight
 * to the main activity, finishing this one in both cases.
 */
package de.melterel.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import de.elvivio.uicomponents.onboarding.BaseOnboardingActivity;
import de.elvivio.uicomponents.onboarding.OnboardingViewModel;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.login.BlockingLoginDialogFragment;
import de.melterel.android.app.selection.SelectionJourney;
import de.melterel.android.tracking.FirebaseTracking;

public class OnBoardingActivity extends BaseOnboardingActivity {

    @Override
    public void onPageSelected(final int position) {
        super.onPageSelected(position);
        // The screen name uses a page number that starts at 1, so position 0 is tracked as page 1.
        FirebaseTracking.getInstance().trackScreen(this, getString(R.string.tracking_screen_onboarding, position + 1));
    }

    @Override
    protected OnboardingViewModel createOnboardingViewModel() {
        return new OnboardingViewModel
                .Builder(getContext())
                .setSwipeLayouts(new int[]{R.layout.onboarding_page_1,
                R.layout.onboarding_page_2,
                R.layout.onboarding_page_3})
                .create();
    }

    @Override
    protected boolean forceShowOnboarding() {
        // Returning false leaves it to the base class whether onboarding appears or
        // onContinueWithoutShowingOnboarding is called.
        return false;
    }

    @Override
    protected void onContinueWithoutShowingOnboarding() {
        proceed();
    }

    @Override
    public void onOnboardingCompleted(final boolean completed) {
        // The completed flag is ignored; finishing and leaving early both continue the same way.
        proceed();
    }

    private void proceed() {
        boolean isLoggedIn = ApiCalls.isLoggedIn();
        if (isLoggedIn) {
            startNextActitvity();
        } else {
            final BlockingLoginDialogFragment dialog = new BlockingLoginDialogFragment();
            // The next step starts when the login dialog is dismissed, whether or not login
            // succeeded.
            dialog.setOnDismissListener(dialogInterface -> startNextActitvity());
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The title feature is requested before super.onCreate so it is in place before any
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    private void startNextActitvity() {
        // Without favourites the selection journey comes first; it can be skipped.
        if (SelectionJourney.shouldStart()) {
            // The journey's result values are ignored; any result leads to the main activity.
            SelectionJourney.start(this, (requestCode, resultCode, data) -> goToMainActivity(), true);
        } else {
            goToMainActivity();
        }
    }

    private void goToMainActivity() {
        startActivity(new Intent(OnBoardingActivity.this, MainActivity.class));
        // Finishing removes onboarding from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
