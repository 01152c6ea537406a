/*
 * Shows retailers fetched from the API as a checkable grid, the first step of the selection
 * journey. onViewCreated gets the activity-scoped SelectionJourneyViewModel, starts the fetch, and
 * wires up the toolbar, the continue button and the grid listener. A good response resets the
 * model's selection, stores the retailers and builds one cell per retailer in array order, so a
 * grid index names the same retailer in the model. A failed or empty response ends the journey
 * through an error dialog.
 */
package de.melterel.android.app.selection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import de.elvivio.app.BaseFragment
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.CheckableGridLayout
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.model.Retailer

class RetailerSelectionFragment : BaseFragment() {

    /**
     * Taken from the activity, so every fragment hosted by the same activity shares this selection
     * state.
     */
    private lateinit var model: SelectionJourneyViewModel

    private var isSkippable = false

    private lateinit var loadingComponent : StatefulLoadingComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag comes from the launch arguments built by SelectionJourney.start and is set
        // before super.onCreate runs.
        arguments?.run {
            isSkippable = getBoolean(SelectionJourney.SELECTION_JOURNEY_IS_SKIPPABLE_KEY)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_retailer_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model = ViewModelProvider(requireActivity()).get(SelectionJourneyViewModel::class.java)

        val retailerGrid = findViewById<CheckableGridLayout>(R.id.grid_merchant_selection)

        loadingComponent = StatefulLoadingComponent().apply {
            loadingBehaviour = ViewStateBehaviour(view.findViewById(R.id.loading_frame))
            successBehaviour = ViewStateBehaviour(view.findViewById(R.id.success_frame))
        }

        fetchRetailers { retailers ->
            // before using the new result of retailers, let the model know
            model.clearPreviousSelection()
            model.loadedRetailers.addAll(retailers)

            setupGrid(retailerGrid, retailers)
        }

        val continueButton = view.findViewById<View>(R.id.retailer_selection_continue_button)
        // The branch step gets no arguments, so the retailer choice reaches it only through the
        // shared model.
        continueButton.setOnClickListener { SelectionJourney.proceedToBranchSelection(activity) }

        // toggle for toolbar customization
        findViewById<Toolbar>(R.id.toolbar)?.run {
            if (isSkippable) {
                // if it's skippable allow users to back out of the selection journey
                setNavigationIcon(R.drawable.ic_navbar_close)
                setNavigationOnClickListener {activity?.onBackPressed()}
            } else {
                // When the journey is not skippable, the toolbar has no icon and gives the user no
                // way out.
                setNavigationIcon(null)
            }

        }

        retailerGrid?.setOnCheckedChangeListener(object : CheckableGridLayout.OnCheckedChangeListener {
            override fun onCheckedChanged(group: CheckableGridLayout?, checkedIndex: Int) {
                // Continue stays enabled while at least one cell is checked, so unchecking the
                // last one disables it again.
                continueButton.isEnabled = retailerGrid.getCheckedChildrenIds().isNotEmpty()
                model.onRetailerSelected(checkedIndex)
            }
        })


    }

    /**
     * onResult runs only for an OK status with no exception and a non-empty array.
     */
    private fun fetchRetailers(onResult: (Array<Retailer>) -> (Unit)) {

        loadingComponent.showLoading()

        val requestStartTime = System.currentTimeMillis()

        ApiCalls().getRetailers { status, retailers, e ->
            if (!HttpResult.isStatusOK(status) || e != null || retailers.isNullOrEmpty()) {
                SelectionJourney.skipWithErrorDialog(activity)
                return@getRetailers
            }

            loadingComponent.showSuccess()

            onResult(retailers)
        }
    }

    private fun setupGrid(gridLayout: CheckableGridLayout?, retailers: Array<Retailer>) {

        // Old cells are removed so that a repeated fetch does not duplicate them.
        gridLayout?.removeAllViews()

        retailers.forEachIndexed { index, retailer ->
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_retailer_selection, gridLayout, false)

            val merchantImage = view?.findViewById<AsyncImageView>(R.id.image_merchant_logo)
            merchantImage?.setImageUrl(retailer.logoUrl)

            gridLayout?.addView(view, index)
        }
    }
}
