/*
 * Binds the favorite branch rows on the edit screen and also serves as the fragment's action-mode
 * listener. The fragment switches action mode through setIsActionMode and edits checkedBranches.
 * fillItemView works out each row's checkbox state and visibility from those two values.
 */
package de.melterel.android.app.favoriteBranchEdit

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.model.Branch

class FavoriteBranchEditAdapter(
  val inflater: LayoutInflater,
  private val dragListener: FavoriteBranchEditFragment.OnStartDragListener,
  private val onBranchCheckedListener: FavoriteBranchEditFragment.OnBranchCheckedListener,
) : BaseRecyclerAdapter<Branch>(),
  FavoriteBranchEditFragment.OnActionModeListener {

  /**
   * The fragment adds, removes and clears entries here. This adapter only reads the set.
   */
  val checkedBranches = mutableSetOf<Branch>()
  private var isActionModeActive = false
    set(value) {
      field = value
      // Rebinds every row so that checkbox visibility follows the mode change.
      notifyDataSetChanged()
    }

  override fun setIsActionMode(isActionMode: Boolean) {
    this.isActionModeActive = isActionMode
  }

  override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
    return inflater.inflate(R.layout.item_favorite_branch_tile, parent, false)
  }

  override fun fillItemView(holder: BaseViewHolder<Branch>) {
    val branch = holder.item
    with(holder.itemView) {

      findViewById<AsyncImageView>(R.id.retailer_logo).setImageUrl(branch.retailerLogoUrl)
      findViewById<View>(R.id.fav_icon).isVisible = true

      findViewById<TextView>(R.id.branch_street).text = branch.street
      findViewById<TextView>(R.id.branch_zipcode_city).text = "${branch.zipcode} ${branch.city}"

      // A touch down on the handle starts a drag. Returning false leaves the event unconsumed. The
      // fragment turns off long-press drag, so a drag can start only from this handle.
      findViewById<ImageView>(R.id.dragHandle).setOnTouchListener { _, motionEvent ->
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
          dragListener.onStartDrag(holder)
        }
        false
      }

      val checkbox = findViewById<CheckBox>(R.id.checkbox)
      // Taps go to the row instead, and the fragment's click listener toggles the selection there.
      checkbox.isClickable = false
      // In action mode a checked row always shows its box. An unchecked row shows it only if
      // Branch.canDeleteFavorite accepts one more selection. For example, with 2 branches checked
      // it asks canDeleteFavorite(3).
      checkbox.isChecked = checkedBranches.contains(branch)
      // Hidden but keeping its space when selection is not possible
      checkbox.isInvisible =
        !(isActionModeActive && (checkbox.isChecked || Branch.canDeleteFavorite(checkedBranches.size + 1)))
    }
  }
}
