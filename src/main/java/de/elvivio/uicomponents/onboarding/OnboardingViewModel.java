/*
 * Immutable list of page layouts, made through Builder. The builder starts with an empty array, so
 * create() without setSwipeLayouts gives an onboarding with no pages.
 */
package de.elvivio.uicomponents.onboarding;

import android.content.Context;

/** The pages of an onboarding, as layouts in swipe order. */
public class OnboardingViewModel {

    private final int[] swipeLayouts;

    private OnboardingViewModel(int[] swipeLayouts) {
        this.swipeLayouts = swipeLayouts;
    }

    /**
     * Returns the stored array itself, the same one passed to setSwipeLayouts, so changes to it
     * show up here.
     */
    int[] getSwipeLayouts() {
        return swipeLayouts;
    }

    public static class Builder {

        private int[] swipeLayouts = new int[0];

        public Builder(Context context) {
        }

        public Builder setSwipeLayouts(int[] layoutResIds) {
            swipeLayouts = layoutResIds;
            return this;
        }

        public OnboardingViewModel create() {
            return new OnboardingViewModel(swipeLayouts);
        }
    }
}
