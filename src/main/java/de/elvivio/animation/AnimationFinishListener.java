/*
 * Leaves start and repeat empty, so subclasses implement only onAnimationEnd.
 */
package de.elvivio.animation;

import android.view.animation.Animation;

/** An AnimationListener that only needs onAnimationEnd. */
public abstract class AnimationFinishListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
