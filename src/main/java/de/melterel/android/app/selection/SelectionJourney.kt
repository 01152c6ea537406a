/*
 * Static entry points that launch, advance and end the selection journey, and record through
 * EventEngine whether it has been completed. start opens RetailerSelectionFragment inside
 * SelectionJourneyContainerActivity, and proceedToBranchSelection pushes the branch step.
 * finishSuccessfully closes the activity with RESULT_OK, while skipWithErrorDialog closes it
 * without setting a result. Completion is stored only as the fired SELECTION_JOURNEY_COMPLETED_KEY
 * event, which shouldStart checks.
 */
package de.melterel.android.app.selection

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import de.elvivio.app.ActivityStarter
import de.elvivio.app.FragmentUtil
import de.elvivio.events.EventEngine
import de.melterel.android.R
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.model.Branch

object SelectionJourney {

    @JvmField
    val SELECTION_JOURNEY_ABORTED = 4615

    /**
     * RetailerSelectionFragment.onCreate reads this bundle key back.
     */
    const val SELECTION_JOURNEY_IS_SKIPPABLE_KEY = "IsSelectionJourneySkippable"
    private const val SELECTION_JOURNEY_COMPLETED_KEY = "SelectionJourneyCompleted"

    private const val SELECTION_JOURNEY_REQUEST_CODE = 8721

    @JvmStatic
    @JvmOverloads
    fun start(starter: ActivityStarter?, callback: ActivityStarter.OnActivityResultCallback?, isSkippable: Boolean = false) {
        // Nothing is launched when the starter or its context is null.
        val context = starter?.context ?: return
        val arguments = Bundle().apply {
            putBoolean(SELECTION_JOURNEY_IS_SKIPPABLE_KEY, isSkippable)
        }

        FragmentUtil(context, R.anim.fade_in, R.anim.fade_out)
            .startFragmentAsActivityForResult(
                starter,
                callback,
                RetailerSelectionFragment::class.java,
                SelectionJourneyContainerActivity::class.java,
                SELECTION_JOURNEY_REQUEST_CODE,
                arguments)
    }

    /**
     * OK cancels the dialog, and any dismissal finishes the activity without setting a result.
     */
    @JvmStatic
    fun skipWithErrorDialog(activity: Activity?) {
        activity?.run {
            AlertDialog.Builder(this)
                .setMessage(this.getString(R.string.generic_error_message))
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                })
                .setOnDismissListener { this.finish() }
                .create().show()
        }
    }

    /**
     * Marks the selected branches as favorites, completes the selection journey
     * and finishes the activity with RESULT_OK.
     */
    @JvmStatic
    fun finishSuccessfully(selectedBranches: List<Branch>, activity: Activity?) {
        // mark all selected as favourites
        selectedBranches.forEach { branch ->
            branch.setIsFavorite(true)
            // The score rises once per branch, so three selected branches raise it three times.
            RatingManager.increaseScore(RatingEvent.SET_FAVORITE)
        }

        markAsComplete()

        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    @JvmStatic
    fun markAsComplete() {
        EventEngine.fire(SELECTION_JOURNEY_COMPLETED_KEY)
    }

    @JvmStatic
    fun shouldStart(): Boolean {
        // Having favourites counts as completion: the event is fired so the journey stays off even
        // if the favourites are later removed. Example: with no favourites and no event the result
        // is true; once favourites exist the event fires, and the result is false from then on.
        val noFavoriteBranches = Branch.getFavorites().isEmpty()

        if (!noFavoriteBranches) {
            EventEngine.fire(SELECTION_JOURNEY_COMPLETED_KEY)
        }

        return EventEngine.getState(SELECTION_JOURNEY_COMPLETED_KEY).neverOccurred() &&
                noFavoriteBranches
    }

    @JvmStatic
    fun proceedToBranchSelection(activity: FragmentActivity?) {
        activity?.run {
            // The fragment is added rather than replaced, and with the back stack entry, Back
            // returns to the retailer grid.
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_frame, BranchSelectionFragment())
                .setReorderingAllowed(true)
                // Add this transaction to the back stack
                .addToBackStack(null)
                .commit()
        }
    }
}
