package de.elvivio.uicomponents.onboarding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.elvivio.app.AppBaseActivity;
import de.elvivio.app.ApplicationPreferencesStore;
import de.elvivio.widget.ViewPagerIndicator;
import de.melterel.android.R;

/**
 * Shows the onboarding pages once: after they were completed or skipped, only
 * onContinueWithoutShowingOnboarding is called, unless forceShowOnboarding says otherwise.
 */
public abstract class BaseOnboardingActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener {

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
        if (!forceShowOnboarding() && ApplicationPreferencesStore.getInstance().loadValue(KEY_SHOWN, false)) {
            onContinueWithoutShowingOnboarding();
            return;
        }
        setContentView(R.layout.elvivio_onboarding);
        int[] layouts = createOnboardingViewModel().getSwipeLayouts();
        pager = findViewById(R.id.elvivio_onboarding_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return layouts.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(layouts[position], container, false);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(this);
        ((ViewPagerIndicator) findViewById(R.id.elvivio_onboarding_indicator)).attachToViewPager(pager);
        nextButton = findViewById(R.id.elvivio_onboarding_next);
        nextButton.setOnClickListener(v -> {
            if (pager.getCurrentItem() + 1 < layouts.length) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                complete(true);
            }
        });
        findViewById(R.id.elvivio_onboarding_skip).setOnClickListener(v -> complete(false));
        onPageSelected(pager.getCurrentItem());
    }

    private void complete(boolean completed) {
        ApplicationPreferencesStore.getInstance().storeValue(KEY_SHOWN, true);
        onOnboardingCompleted(completed);
    }

    /** Called for every page shown, the first one included. */
    @Override
    public void onPageSelected(int position) {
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
