/*
 * Reacts to bottom-sheet state changes on the map screen. The expanded, collapsed and
 * half-expanded states set the dragger image's activated flag and send a tracking event with a
 * size label. Hiding the sheet clears the selected place through the map manager, if one is set.
 */
package de.melterel.android.app.map

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.elvivio.geo.MapManager
import de.melterel.android.R
import de.melterel.android.model.Branch
import de.melterel.android.tracking.FirebaseTracking

class MapBottomSheetCallback: BottomSheetBehavior.BottomSheetCallback() {

    /**
     * This is assigned from outside. While it is null, hiding the sheet clears no selection.
     */
    var mapManager: MapManager<Branch>? = null

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        val imageView = bottomSheet.findViewById<ImageView>(R.id.dragger)
        val bundle = Bundle()
        when (newState){
            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                imageView.isActivated = false
                // The label here comes from the dragger's visibility, not from the sheet state: a
                // visible dragger reports EXPANDED, and an invisible or gone one reports
                // COLLAPSED.
                bundle.putString("size", if (imageView.visibility == View.VISIBLE) "EXPANDED" else "COLLAPSED" )
                FirebaseTracking.getInstance().trackEvent(R.string.tracking_event_changed_bottomsheet, bundle)
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                imageView.isActivated = false
                bundle.putString("size", if (imageView.visibility == View.VISIBLE) "EXPANDED" else "COLLAPSED" )
                FirebaseTracking.getInstance().trackEvent(R.string.tracking_event_changed_bottomsheet, bundle)
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                mapManager?.selectPlace(null)
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                imageView.isActivated = true
                bundle.putString("size", "FULLSCREEN" )
                FirebaseTracking.getInstance().trackEvent(R.string.tracking_event_changed_bottomsheet, bundle)
            }
        }

    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }
}
