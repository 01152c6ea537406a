/*
 * Checks a persisted flag in onCreate and either skips straight to
 * onContinueWithoutShowingOnboarding or builds the onboarding screen. That screen is a pager
 * filled from the subclass's view model, with an indicator, a next button and a skip button. Next
 * moves page by page and completes on the last page, while skip completes at once. Completing
 * stores the flag before calling onOnboardingCompleted, so later launches take the early path.
 * onPageSelected keeps the next button's label in step with the page.
 */
package de.elvivio.uicomponents.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import de.elvivio.adapter.SimplePagerAdapter;
import de.elvivio.app.AppBaseActivity;
import de.elvivio.app.ApplicationPreferencesStore;
import de.elvivio.widget.ViewPagerIndicator;
import de.melterel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the onboarding pages once: after they were completed or skipped, only
 * onContinueWithoutShowingOnboarding is called, unless forceShowOnboarding says otherwise.
 */
public abstract class BaseOnboardingActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Preference key; once true, later creates skip the onboarding.
     */
    private static final String KEY_SHOWN = "Elvivio_OnboardingShown";

    private ViewPager pager;
    private Button nextButton;

    protected abstract OnboardingViewModel createOnboardingViewModel();

    protected boolean forceShowOnboarding() {
        return false;
    }

    protected abstract void onContinueWithoutShowingOnboarding();

    /** @param completed false when the onboarding was skipped */
    public abstract void onOnboardingCompleted(boolean completed);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this path no content view is set and the page listener is never registered, so pager
        // and nextButton stay null.
        if (!forceShowOnboarding() && ApplicationPreferencesStore.getInstance().loadValue(KEY_SHOWN, false)) {
            onContinueWithoutShowingOnboarding();
            return;
        }
        setContentView(R.layout.elvivio_onboarding);
        List<Integer> layouts = new ArrayList<>();
        // Boxes the int[] layout ids into a List<Integer> for the generic adapter.
        for (int layout : createOnboardingViewModel().getSwipeLayouts()) {
            layouts.add(layout);
        }
        pager = findViewById(R.id.elvivio_onboarding_pager);
        pager.setAdapter(new SimplePagerAdapter<Integer>(this, layouts) {
            @Override
            public View createPage(LayoutInflater inflater, int position) {
                // Inflates the layout id for this position, using the pager only for layout
                // parameters and not attaching to it.
                return inflater.inflate(items.get(position), pager, false);
            }
        });
        pager.addOnPageChangeListener(this);
        ((ViewPagerIndicator) findViewById(R.id.elvivio_onboarding_indicator)).attachToViewPager(pager);
        nextButton = findViewById(R.id.elvivio_onboarding_next);
        nextButton.setOnClickListener(v -> {
            // Example with 3 layouts: on item 1, 2 < 3 moves to item 2. On item 2, 3 < 3 is false,
            // so the onboarding completes.
            if (pager.getCurrentItem() + 1 < layouts.size()) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                complete(true);
            }
        });
        findViewById(R.id.elvivio_onboarding_skip).setOnClickListener(v -> complete(false));
        // Labels the button for the starting page before any page change has happened.
        onPageSelected(pager.getCurrentItem());
    }

    private void complete(boolean completed) {
        // Completion and skip both set the flag, and it is stored before the subclass reacts.
        ApplicationPreferencesStore.getInstance().storeValue(KEY_SHOWN, true);
        onOnboardingCompleted(completed);
    }

    /** Called for every page shown, the first one included. */
    @Override
    public void onPageSelected(int position) {
        // Example: with 3 pages, position 2 gives 3 >= 3, so the done label shows. With one page,
        // or none (count 0), the first page is already last, and next completes at once.
        boolean last = position + 1 >= pager.getAdapter().getCount();
        nextButton.setText(last ? R.string.elvivio_onboarding_done : R.string.elvivio_onboarding_next);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
