/*
 * Shows brochures in a two-column grid with pull-to-refresh, filled from the start page request. A
 * reload runs on each resume, on each swipe and on each API token change; the fragment listens for
 * token changes only between attach and detach. Every reload fetches user data and the start page
 * in parallel and hands both to the adapter. The loading component switches among the refresh
 * spinner, the error view and the list, using behaviours bound once the view exists.
 */
package de.melterel.android.app.brochures

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.elvivio.app.BaseFragment
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.loading.LoadingComponent
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.start.BrochureAdapter

/**
 * A fragment representing a list of Items.
 */
class BrochuresFragment : BaseFragment(), ApiCalls.TokenChangeListener {
    /**
     * Shared by every reload; each start page callback ends it in either success or error.
     */
    private val loading: LoadingComponent = StatefulLoadingComponent()

    private var adapter: BrochureAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_brochures, container, false)
    }

    /**
     * Paired with the removal in onDetach, so token changes reload only while the fragment is
     * attached.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        ApiCalls.addTokenChangeListener(this)
    }

    override fun onDetach() {
        super.onDetach()

        ApiCalls.removeTokenChangeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener { reload() }
        swipeRefreshLayout.isEnabled = true
        loading.setLoadingBehaviour(RefreshLayoutStateBehaviour(swipeRefreshLayout))

        loading.setErrorBehaviour(ViewStateBehaviour(view.findViewById(R.id.error)))

        recyclerView = view.findViewById<RecyclerView>(R.id.list_sections);
        // Set the adapter
        recyclerView?.run {
            layoutManager= GridLayoutManager(this@BrochuresFragment.context, 2, GridLayoutManager.VERTICAL, false)
            // Inside run, adapter names the RecyclerView property, so the fragment's field is set
            // through the qualified this.
            adapter = BrochureAdapter(requireContext()).also { this@BrochuresFragment.adapter = it }
            loading.setSuccessBehaviour(ViewStateBehaviour(recyclerView))
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs after onViewCreated, so the first load finds the adapter in place, and data
        // refreshes on each return.
        reload()
    }

    private fun reload() {
        loading.showLoading()
        // User data does not change the loading state; a failed request keeps the previous
        // userData.
        ApiCalls().getUserData { status, data, _ -> if (HttpResult.isStatusOK(status)) adapter?.userData = data }
        ApiCalls().getStartPage { status, data, _ ->
            if (HttpResult.isStatusOK(status) && data != null) {
                // The brochures of all sections, in order, each once.
                // The adapter is null until onViewCreated runs, so a response that arrives
                // earlier, such as one from a token change, is dropped.
                adapter?.run {
                    setDataSet(data.sections.flatMap { it.brochureItems?.asList().orEmpty() }.distinctBy { it.id })
                }
                loading.showSuccess()
            } else if (adapter?.dataSet.isNullOrEmpty()) {
                loading.showError("")
            } else {
                loading.showSuccess()
            }
        }
    }

    /**
     * The token value is unused; any change, including to null, reloads.
     */
    override fun onTokenChange(token: String?) {
        reload()
    }

    companion object {

        fun createInstance(): BrochuresFragment {
            return BrochuresFragment()
        }
    }
}
