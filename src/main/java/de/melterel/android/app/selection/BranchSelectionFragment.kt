/*
 * Lets the user pick retailer branches found near the device location or by a search query, then
 * hands the picks to SelectionJourney. On resume it asks for coarse location permission, reads the
 * last known location and passes it to the activity-scoped SelectionJourneyViewModel. Search
 * submissions go to the same model. Each value from branchRequestResult clears the current
 * selection, then fills the adapter, leaves through an error dialog or shows the error frame. The
 * same selectedBranches list object is handed to the adapter.
 */
package de.melterel.android.app.selection

import android.Manifest
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import de.elvivio.app.ActivityStarter
import de.elvivio.app.BaseFragment
import de.elvivio.context.PermissionHelper
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.melterel.android.R
import de.melterel.android.app.selection.adapter.BranchOverviewAdapter
import de.melterel.android.app.selection.adapter.RetailerBranchOverviewAdapter
import de.melterel.android.model.Branch
import de.melterel.android.model.Retailer
import de.melterel.android.util.Keyboard

import java.net.HttpURLConnection

class BranchSelectionFragment : BaseFragment() {

    /**
     * This list is changed in place with += and -= so that the adapter, which holds the same list
     * object, sees every change.
     */
    private val selectedBranches = mutableListOf<Branch>()
    /**
     * Set when a location fetch starts and reset in onStop, so onResume fetches only on the first
     * resume after each stop.
     */
    private var hasRequestedPermissions: Boolean = false
    private lateinit var continueButton: View
    private lateinit var model: SelectionJourneyViewModel
    private lateinit var adapter: RetailerBranchOverviewAdapter
    private lateinit var loadingComponent: StatefulLoadingComponent
    private lateinit var remainingSelectionAmountTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_branch_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProvider(requireActivity()).get(SelectionJourneyViewModel::class.java)

        loadingComponent = StatefulLoadingComponent().apply {
            // The loading state here is the no-location frame. It is shown when the location
            // lookup fails or permission is denied.
            loadingBehaviour = ViewStateBehaviour(view.findViewById(R.id.no_location_frame))
            successBehaviour = ViewStateBehaviour(view.findViewById(R.id.success_frame))
            errorBehaviour = ViewStateBehaviour(view.findViewById(R.id.error_frame))
            transitionToLoadingDelay = 0
            transitionFromLoadingDelay = 0
        }

        adapter = RetailerBranchOverviewAdapter(requireContext(), layoutInflater, listOf(), selectedBranches,
            object : BranchOverviewAdapter.OnCheckedChangeListener {
                override fun onCheckedChange(branch: Branch, isChecked: Boolean) {
                    // Records whether canAddFavorite refuses one more branch before the toggle, to
                    // compare after it. The whole list is refreshed only when that answer flips,
                    // that is, when the selection reaches or leaves the limit.
                    val requiresViewUpdate = !Branch.canAddFavorite(selectedBranches.size + 1)
                    if (isChecked) {
                        selectedBranches += branch
                    } else {
                        selectedBranches -= branch
                    }
                    // Notify adapter so all checkboxes will be disabled when max number is reached
                    if (requiresViewUpdate != !Branch.canAddFavorite(selectedBranches.size + 1)) {
                        adapter.notifyDataSetChanged()
                    }
                    notifyContinueButton()
                    remainingSelectionAmountTextView.text = getRemainingSelectionAmountText()
                }
            })

        continueButton = view.findViewById<View>(R.id.retailer_selection_continue_button)
        remainingSelectionAmountTextView = view.findViewById(R.id.description)

        // The live selection list and the possibly null activity are passed as they are.
        continueButton.setOnClickListener { SelectionJourney.finishSuccessfully(
            selectedBranches, activity
        ) }

        // Every new result drops the current selection before the list is replaced. The observer
        // lives as long as this view.
        model.branchRequestResult.observe(viewLifecycleOwner) {
            // Null values from the LiveData are ignored.
            it?.let {
                clearPreviousSelection()
                handleRequestResult(it)
            }
        }

        view.findViewById<RecyclerView>(R.id.retailer_branch_overview_recycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualifier is needed because inside apply a plain adapter would refer to the
            // RecyclerView's own property.
            adapter = this@BranchSelectionFragment.adapter
        }

        view.findViewById<Button>(R.id.button_to_location_settings).setOnClickListener {
            // Opens the app settings so location access can be granted after a denial.
            PermissionHelper.startAppSettingsConfigActivity(requireContext())
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        setupSearchView(view.findViewById(R.id.branch_search_view))
        remainingSelectionAmountTextView.text = getRemainingSelectionAmountText()
    }

    private fun notifyContinueButton() {
        continueButton.isEnabled = selectedBranches.isNotEmpty()
    }

    private fun getRemainingSelectionAmountText(): String =
        (Branch.getRemainingAddableFavoriteCount() - selectedBranches.size).let {
            resources.getQuantityString(R.plurals.selection_journey_branch_selection_description, it, it)
        }

    private fun setupSearchView(searchView: SearchView) {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // An emptied query resets to the location-based list. Selection and list are
                // cleared and a fetch starts regardless of hasRequestedPermissions. Returning
                // false keeps the default SearchView handling.
                if (TextUtils.isEmpty(newText)) {
                    clearPreviousSelection()
                    adapter.setDataSet(listOf())
                    fetchLocation()
                }
                return false
            }

            // Hides the keyboard, then returns the model's result for the query as the listener's
            // result, using the fragment's context.
            override fun onQueryTextSubmit(query: String?) = searchView.rootView.apply{
                    Keyboard.hideKeyboard(this)
                }.let {
                    model.onQueryTextSubmit(query, context)
                }
        })
    }

    private fun fetchLocation(isRestricted: Boolean = false) {
        if (!isRestricted) {
            hasRequestedPermissions = true

            // The fused provider can deliver a null last location. That case is ignored and the
            // current frame stays as it is.
            val onSuccess = OnSuccessListener<Location> {
                if (it != null) {
                    val latLng = LatLng(it.latitude, it.longitude)
                    model.onLatLngObtained(latLng)
                }
            }

            val onFailure = OnFailureListener {
                // A failed lookup and a denied permission both end here and show the no-location
                // frame.
                loadingComponent.showLoading()
            }

            // The cast throws unless the host activity implements ActivityStarter.
            PermissionHelper.ensurePermission(
                requireActivity() as ActivityStarter,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                REQUEST_COARSE_LOCATION_CODE,
                {
                    LocationServices.getFusedLocationProviderClient(requireContext()).lastLocation
                        .addOnSuccessListener(onSuccess)
                        .addOnFailureListener(onFailure)
                },
                { onFailure.onFailure(Exception("Permission denied")) }
            )
        }
    }

    private fun handleRequestResult(result: Triple<Int, List<Pair<Retailer, List<Branch>>>, Throwable?>) {
        // Reads the triple as status code, retailer–branch pairs and error. A non-empty list wins
        // even with a non-OK status. An empty list with a non-200 code or an error leaves through
        // skipWithErrorDialog. Example: (200, [], null) shows the error frame, while (500, [],
        // null) skips.
        when {
            result.second.isNotEmpty() -> {
                loadingComponent.showSuccess()
                adapter.setDataSet(result.second)
            }
            result.first != HttpURLConnection.HTTP_OK || result.third != null -> {
                SelectionJourney.skipWithErrorDialog(activity)
            }
            else -> loadingComponent.showError()
        }
    }

    private fun clearPreviousSelection() {
        selectedBranches.clear()
        notifyContinueButton()
    }

    override fun onResume() {
        // The flag is passed as isRestricted, so nothing is fetched when a fetch was already
        // started since the last onStop, such as on a resume that followed only a pause.
        fetchLocation(hasRequestedPermissions)
        super.onResume()
    }

    override fun onStop() {
        hasRequestedPermissions = false
        super.onStop()
    }

    companion object {
        /**
         * Request code given to ensurePermission for the coarse location request.
         */
        private const val REQUEST_COARSE_LOCATION_CODE = 8923
    }
}
