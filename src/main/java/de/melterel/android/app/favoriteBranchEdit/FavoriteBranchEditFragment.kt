/*
 * Shows the favorite branches in an editable list. Rows are reordered with a drag handle, and a
 * long press opens a contextual action mode. In that mode, taps toggle the selection and the
 * delete action unfavorites the checked branches and removes them. The listeners share two values:
 * the adapter's checkedBranches set and the actionMode field. The add button runs a selection
 * journey, and onStop writes the list order back to each remaining branch.
 */
package de.melterel.android.app.favoriteBranchEdit

import android.app.Activity
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.elvivio.adapter.AdapterDataSet
import de.elvivio.adapter.RecyclerAdapterDataSet
import de.elvivio.app.BaseFragment
import de.melterel.android.R
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.app.selection.SelectionJourney
import de.melterel.android.model.Branch
import de.melterel.android.util.addElseRemove

class FavoriteBranchEditFragment : BaseFragment() {

  private lateinit var adapter: FavoriteBranchEditAdapter
  private var actionMode: ActionMode? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_favorite_branches_edit, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val recyclerView = view.findViewById<RecyclerView>(R.id.favorite_branch_recycler)
    recyclerView.layoutManager = LinearLayoutManager(requireContext())

    // Rows can only be dragged up or down, and swiping is turned off by passing 0 directions.
    val itemTouchCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

      // Each step of a drag moves the branch in the data set from the dragged holder's position to
      // the position of the row it passes over.
      override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
      ): Boolean {
        (adapter.dataSet as RecyclerAdapterDataSet<Branch>).move(source.adapterPosition, target.adapterPosition)
        return false
      }

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
      }

      // Drags start only through onStartDrag from the row's handle.
      override fun isLongPressDragEnabled(): Boolean = false
    }

    val touchHelper = ItemTouchHelper(itemTouchCallback)
    touchHelper.attachToRecyclerView(recyclerView)

    val dragListener = object : OnStartDragListener {
      override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
      }
    }

    val onBranchCheckedListener = object : OnBranchCheckedListener {
      override fun onBranchChecked(branch: Branch, isChecked: Boolean) {
        if (isChecked) {
          adapter.checkedBranches.add(branch)
        } else {
          adapter.checkedBranches.remove(branch)
        }
        updateActionModeCount()
      }
    }

    adapter = FavoriteBranchEditAdapter(
      inflater = layoutInflater,
      dragListener = dragListener,
      onBranchCheckedListener = onBranchCheckedListener,
    )

    // Rows start in the order that getOrderedFavorites returns, and onStop saves any reordering.
    adapter.dataSet = RecyclerAdapterDataSet(adapter, Branch.getOrderedFavorites())
    // Opens the action mode only if none is open, then toggles the pressed branch. Returning true
    // consumes the long press.
    adapter.setOnItemLongClickListener { holder ->
      if (actionMode == null) {
        startActionMode(view, adapter)
      }
      toggleBranchSelection(view, holder.item)
      true
    }
    // Outside action mode a plain tap does nothing.
    adapter.setOnItemClickListener { holder ->
      if (actionMode != null) {
        toggleBranchSelection(view, holder.item)
      }
    }
    recyclerView.adapter = adapter

    view.findViewById<Button>(R.id.edit_favorite_branches_add_button)?.apply {
      setOnClickListener {
        // The add button is refreshed whatever the result. Only RESULT_OK reloads the favorites
        // and may ask for a rating.
        SelectionJourney.start(this@FavoriteBranchEditFragment, { _, resultCode, _ ->
          updateAddButton()
          if (resultCode == Activity.RESULT_OK) {
            (adapter.dataSet as? AdapterDataSet<Branch>)?.let {
              it.replaceAll(Branch.getOrderedFavorites())
            }
            RatingManager.requestRatingDialogIfThresholdReached(activity)
          }
        }, true)
      }
    }
    updateAddButton()
  }

  private fun updateAddButton() {
    view?.findViewById<View>(R.id.edit_favorite_branches_add_button)?.let {
      // The button is enabled only while one more favorite can be added.
      it.isEnabled = Branch.canAddFavorite(1)
    }
  }

  private fun updateActionModeCount() {
    // Does nothing when no action mode is open. Otherwise the title shows how many branches are
    // checked.
    val actionMode = actionMode ?: return
    actionMode.title = adapter.checkedBranches.size.toString()
  }

  private fun toggleBranchSelection(view: View, branch: Branch) {
    // Unchecking always goes ahead. Checking is refused when canDeleteFavorite rejects the larger
    // count, which is the same rule the adapter uses for checkbox visibility.
    if (!adapter.checkedBranches.contains(branch) && !Branch.canDeleteFavorite(adapter.checkedBranches.size + 1)) return
    adapter.checkedBranches.addElseRemove(branch)
    // Redraws the rows so that checkbox states follow the new selection.
    adapter.notifyDataSetChanged()
    updateActionModeCount()
  }

  private fun startActionMode(view: View, adapter: FavoriteBranchEditAdapter) {
    val actionModeListener = object : ActionMode.Callback {

      override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        adapter.setIsActionMode(true)
        mode?.menuInflater?.inflate(R.menu.favorite_branches_edit, menu)
        return true
      }

      override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
      }

      override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_delete) {
          // checkedBranches is read before the mode finishes, because destroying the mode clears
          // it.
          adapter.checkedBranches.forEach { it.setIsFavorite(false) }
          adapter.dataSet?.removeAll(adapter.checkedBranches)
          actionMode?.finish()
          updateAddButton()
          return true
        }
        return false
      }

      // Runs after a delete and also when the user dismisses the mode. It resets the adapter,
      // drops the selection and clears actionMode, so the next long press starts a new mode.
      override fun onDestroyActionMode(mode: ActionMode?) {
        adapter.setIsActionMode(false)
        adapter.checkedBranches.clear()
        actionMode = null
      }
    }

    actionMode = view.startActionMode(actionModeListener)
  }

  override fun onStop() {
    super.onStop()
    // Store the current order of the remaining favorites
    adapter.dataSet?.forEachIndexed { index, branch ->
      branch.sortOrder = index
      branch.setIsFavorite(true, false)
    }
  }

  /**
   * Lets the adapter's drag handle start a drag on the fragment's ItemTouchHelper.
   */
  interface OnStartDragListener {

    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
  }

  /**
   * The adapter implements this, and the action-mode callback turns it on when the mode is created
   * and off when it is destroyed.
   */
  interface OnActionModeListener {

    fun setIsActionMode(isActionMode: Boolean)
  }

  interface OnBranchCheckedListener {

    fun onBranchChecked(branch: Branch, isChecked: Boolean)
  }
}
