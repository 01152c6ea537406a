/*
 * The score and the done flag live in the app preferences store, so the count carries over between
 * launches. increaseScore adds an event's weight, and requestRatingDialogIfThresholdReached
 * compares the sum with the threshold. The score is reset when the dialog is shown, before any
 * button is pressed, so "later" and simply dismissing both need a full new sum. After the done
 * flag is set, scores still add up but no dialog appears.
 */
package de.melterel.android.app.rating

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import de.elvivio.app.ApplicationPreferencesStore
import de.melterel.android.R

/**
 * Sums the scores of rating events in the preferences. Once the sum reaches the threshold, the
 * next request with an activity asks the user to rate the app and starts counting again; after
 * "rate" or "never" it asks no more.
 */
object RatingManager {
    private const val SCORE_KEY = "Int_RatingScore"
    private const val DONE_KEY = "Boolean_RatingDone"
    /**
     * E.g. 20 app opens at 1 point each, or 4 payouts at 5 points each, reach it.
     */
    private const val THRESHOLD = 20

    /**
     * A getter, so the store instance is looked up again on every access.
     */
    private val store get() = ApplicationPreferencesStore.getInstance()

    @JvmStatic
    fun increaseScore(event: RatingEvent) {
        store.storeValue(SCORE_KEY, store.loadValue(SCORE_KEY, 0) + event.score)
    }

    @JvmStatic
    fun increaseScoreAndRequestRating(event: RatingEvent, activity: Activity?) {
        increaseScore(event)
        requestRatingDialogIfThresholdReached(activity)
    }

    @JvmStatic
    fun requestRatingDialogIfThresholdReached(activity: Activity?) {
        // A null or finishing activity returns before touching the score, so the sum waits for the
        // next request.
        if (activity == null || activity.isFinishing || store.loadValue(DONE_KEY, false)
            || store.loadValue(SCORE_KEY, 0) < THRESHOLD) return
        // Reset before showing, so one crossing of the threshold gives at most one dialog.
        store.storeValue(SCORE_KEY, 0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.rating_title)
            .setMessage(R.string.rating_message)
            .setPositiveButton(R.string.rating_rate) { _, _ ->
                store.storeValue(DONE_KEY, true)
                // Done is stored before the store is opened.
                openPlayStore(activity)
            }
            .setNeutralButton(R.string.rating_later, null)
            .setNegativeButton(R.string.rating_never) { _, _ -> store.storeValue(DONE_KEY, true) }
            .show()
    }

    private fun openPlayStore(activity: Activity) {
        try {
            // The market scheme targets the Play Store app; when no activity handles it, the
            // store's web page for the same package opens.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }
}
