/*
 * Holds the state of a selection flow in which the user first toggles retailers and then starts a
 * branch search by search text or by coordinate. Search text is first resolved to a coordinate
 * with the places search inside a coroutine in viewModelScope, and that coordinate then drives a
 * branch request limited to the ids of the selected retailers. Results are grouped per retailer,
 * with each group sorted by distance, and published with status code and error through
 * branchRequestResult. The retailer lists are plain lists that nothing observes;
 * clearPreviousSelection resets them and the published result.
 */
package de.melterel.android.app.selection

import android.content.Context
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import de.elvivio.http.APIResultHandler
import de.elvivio.http.HttpResult
import de.elvivio.model.Defaulter
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.PlacesApi
import de.melterel.android.model.Branch
import de.melterel.android.model.Retailer
import de.melterel.android.util.addElseRemove
import de.melterel.android.util.putOrAddToValueList

import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SelectionJourneyViewModel : ViewModel() {

    // view state results
    val loadedRetailers = mutableListOf<Retailer>()
    /**
     * Toggled by onRetailerSelected; its ids are the filter for every branch request, and when it
     * is empty no request is made.
     */
    private val selectedRetailers = mutableListOf<Retailer>()
    /**
     * Triple of HTTP status code, branches grouped per retailer, and error. Null means there is no
     * result, as after clearPreviousSelection. A failed places search is published here too, with
     * an empty list.
     */
    val branchRequestResult: MutableLiveData<Triple<Int, List<Pair<Retailer, List<Branch>>>, Throwable?>?> =
        MutableLiveData()

    fun onRetailerSelected(checkedIndex: Int) {
        try {
            val retailer = loadedRetailers[checkedIndex]
            selectedRetailers.addElseRemove(retailer)
        } catch (e: IndexOutOfBoundsException) { // loadedRetailers no longer contains index
            e.printStackTrace()
        }
    }

    fun onQueryTextSubmit(query: String?, context: Context?): Boolean {
        // A null or empty query starts no search, but true is returned in every case.
        if (!TextUtils.isEmpty(query)) {
            fetchBranchesByText(query!!, context)
        }
        return true
    }

    fun onLatLngObtained(latLng: LatLng) {
        fetchBranchesByLatLng(latLng)
    }

    fun clearPreviousSelection() {
        branchRequestResult.value = null
        loadedRetailers.clear()
        selectedRetailers.clear()
    }

    private fun fetchBranchesByText(query: String, context: Context?) {
        viewModelScope.launch {
            val latLng = fetchLatLng(query, context)
            fetchBranchesByLatLng(latLng)
        }
    }

    /**
     * Only a successful search with at least one candidate resumes the continuation. On failure
     * the continuation is not resumed, so the launched coroutine never reaches the branch request,
     * and the error is published instead.
     */
    private suspend fun fetchLatLng(queryInput: String, context: Context?): LatLng =
        suspendCoroutine { cont ->
            PlacesApi().searchLocation(
                APIResultHandler<Array<PlacesApi.Candidate>> { statusCode, result, error ->
                    val candidates = Defaulter.get(result)
                    if (HttpResult.isStatusOK(statusCode) && candidates.isNotEmpty()) {
                        // Only the first candidate is used; any others are ignored.
                        val latLng = with(candidates[0].geometry.location) {
                            LatLng(lat, lng)
                        }
                        cont.resume(latLng)
                    } else {
                        branchRequestResult.value = Triple(statusCode, listOf(), error)
                    }
                }, queryInput, context
            )
        }

    private fun fetchBranchesByLatLng(latLng: LatLng) {
        val retailerIds = selectedRetailers.map { it.id }.toIntArray()
        // With no retailer selected, nothing is requested and branchRequestResult keeps its
        // previous value.
        if (retailerIds.isNotEmpty()) {
            ApiCalls().getBranches(APIResultHandler<Array<Branch>> { statusCode, result, error ->
                val branches = Defaulter.get(result)
                val overviewList: List<Pair<Retailer, List<Branch>>> =
                    branches.toSortedBranchOverviewList()

                branchRequestResult.value = Triple(statusCode, overviewList, error)
            }, latLng, retailerIds)
        }
    }

    /**
     * Branches without a retailer and branches already marked favourite are dropped. Example: A
     * (retailer R, 300 m), B (R, 100 m) and C (retailer S, favourite) give [(R, [B, A])].
     */
    private fun List<Branch>.toSortedBranchOverviewList(): List<Pair<Retailer, List<Branch>>> {
        val branchRetailerMap = hashMapOf<Retailer, MutableList<Branch>>()

        forEach { branch ->
            val retailer = branch.retailer ?: return@forEach
            if (branch.isFavorite) return@forEach // skip branches that are already favorites
            // add branch to its corresponding retailer map key, or create the entry
            // if the retailer key does not exist yet
            branchRetailerMap.putOrAddToValueList(retailer, branch)
        }

        // Only the branches inside each group are sorted. The order of the retailers follows
        // HashMap iteration.
        return branchRetailerMap.map { (retailer, branches) ->
            Pair(retailer, branches.sortedBy { it.distance })
        }
    }
}
