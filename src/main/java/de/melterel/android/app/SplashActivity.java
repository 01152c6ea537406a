/*
 * Splash screen that plays a scale-and-fade logo animation while a background task tracks the app
 * start and syncs favourites. startNextActivity opens onboarding only once the sync has finished,
 * 300 ms have passed since the animation ended, the app is in the foreground and no request has
 * been made yet. It is called after the timer, after loading and on each return to the foreground,
 * so whichever of these comes last opens the next screen. The activity itself finishes 600 ms
 * after starting onboarding.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.ActivityStateChecker;
import de.elvivio.app.BaseApplication;
import de.melterel.android.R;
import de.melterel.android.model.Branch;
import de.melterel.android.tracking.Tracking;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity implements ActivityStateChecker.AppForegroundAlteringListener {
    /**
     * Delay after the animation before the next activity may be started.
     */
    private static final long MINIMUM_TIME_BEFORE_STARTING_NEXT_ACTIVITY = 300;
    /**
     * Delay before the splash-activity is finished after starting the next one.
     */
    private static final long MIN_TIME_BEFORE_CALL_FINISH = 600;

    /**
     * Duration of the splash animation.
     */
    private static final long ANIMATION_TIME = 600;
    /**
     * Has loading been done?
     */
    private boolean mLoadingDone = false;
    /**
     * Did the given minimum time elapse?
     */
    private boolean mTimeElapsed = false;
    /**
     * Has startup been interrupted?
     */
    private boolean mStartUpInterrupted = false;
    /**
     * Is a new activity being requested yet?
     */
    private boolean mRequestedNewActivity = false;
    /**
     * Is the activity being cancelled?
     */
    private boolean mCanceled = false;
    /**
     * Handler used during startup for checking elapsed times.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Foreground changes pause startup while the app is in the background and try again when
        // it returns.
        BaseApplication.getInstance().registerAppAltertingListener(this);
        setContentView(R.layout.activity_splash);

        View root = findViewById(R.id.image_splashscreen);
        // The logo grows from 0 to full size around its centre (pivot 0.5, 0.5) while it fades in;
        // fillAfter keeps it at full size after the 600 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

        final AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(scaleAnimation);
        animation.addAnimation(alphaAnimation);
        animation.setDuration(ANIMATION_TIME);
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationFinishListener() {

            @Override
            public void onAnimationEnd(Animation ignored) {
                // The time flag is set 300 ms after the animation ends, about 900 ms after the
                // animation starts.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mTimeElapsed = true;
                        SplashActivity.this.startNextActivity();
                    }
                }, MINIMUM_TIME_BEFORE_STARTING_NEXT_ACTIVITY);
            }
        });

        root.startAnimation(animation);

        // Loading runs on a background thread
        LazyLoadingTask lazyLoadingTask = new LazyLoadingTask(this);
        lazyLoadingTask.execute();
    }

    protected void startNextActivity() {
        // Example: if the sync finishes at 500 ms, its call returns early, and the timer call at
        // about 900 ms starts onboarding; if the sync takes 2 s, its own callback starts
        // onboarding.
        if (mRequestedNewActivity) {
            return;
        }
        if (mStartUpInterrupted) {
            return;
        }
        if (!mLoadingDone || !mTimeElapsed) {
            return;
        }

        // Prevents starting the next activity twice.
        mRequestedNewActivity = true;

        // Finish delayed; an IllegalStateException on finishing is ignored
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (IllegalStateException ignored) {
                }
            }
        }, MIN_TIME_BEFORE_CALL_FINISH);
        startActivity(new Intent(this, OnBoardingActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.stay);
    }

    public void onAppForegroundStateChanged(final boolean comesToForeground) {
        // The callback is moved to the main thread, where the other flag changes and
        // startNextActivity also run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!comesToForeground) {
                    mStartUpInterrupted = true;
                } else {
                    mStartUpInterrupted = false;
                    // After Back has been pressed, returning to the foreground does not start
                    // onboarding.
                    if (!mCanceled) {
                        SplashActivity.this.startNextActivity();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mCanceled = true;
    }

    private static class LazyLoadingTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference lets the splash activity be collected while the sync is still running.
         */
        private WeakReference<SplashActivity> activityWeakReference;

        /**
         * @param splashActivity the splash-activity
         */
        LazyLoadingTask(SplashActivity splashActivity) {
            activityWeakReference = new WeakReference<SplashActivity>(splashActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Track
            Tracking.trackAppStart();
            // The sync result arrives through the callback; doInBackground returns right after
            // requesting it.
            Branch.syncFavorites(new Branch.OnFavoritesLoaded() {
                @Override
                public void onLoaded() {
                    try {
                        // If the activity has already been collected, get() returns null and the
                        // NullPointerException is caught, so nothing starts.
                        activityWeakReference.get().mLoadingDone = true;
                        activityWeakReference.get().startNextActivity();
                    } catch (NullPointerException ignored) {
                    }
                }
            });
            return null;
        }
    }

}
