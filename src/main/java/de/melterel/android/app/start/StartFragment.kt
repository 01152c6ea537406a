/*
 * Shows the start page as a list of sections and reloads it on resume, when unhidden, on
 * swipe-to-refresh, or when the API token changes. reload sends two independent requests: user
 * data goes into the adapter, and the section list decides between the loading component's success
 * and error states. Results that arrive while the adapter is still null are dropped. Once the view
 * exists, the fragment also checks terms acceptance and opens a terms dialog if either consent is
 * declined.
 */
package de.melterel.android.app.start

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.elvivio.app.BaseFragment
import de.elvivio.http.APIResultHandler
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.loading.LoadingComponent
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.profile.TermsDialog
import de.melterel.android.model.AcceptanceModel

class StartFragment :BaseFragment(), ApiCalls.TokenChangeListener {

	private var adapter:SectionAdapter? = null
	private var recyclerView:RecyclerView? = null

	/**
	 * Its three behaviours are wired in onViewCreated: the refresh spinner for loading, the error
	 * view for errors, and the recycler for success.
	 */
	private val loading:LoadingComponent = StatefulLoadingComponent()

	override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
		return inflater.inflate(R.layout.fragment_start, container, false)
	}

	override fun onHiddenChanged(hidden:Boolean) {
		super.onHiddenChanged(hidden)
		if (!hidden)
			reload()
	}

	override fun onAttach(activity:Activity) {
		super.onAttach(activity)
		// The listener stays registered from attach until detach, so each token change in that
		// time triggers reload.
		ApiCalls.addTokenChangeListener(this)
	}

	override fun onDetach() {
		super.onDetach()
		ApiCalls.removeTokenChangeListener(this)
	}

	override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		//setting swipe to refresh
		val swipeRefreshLayout:SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh)
		swipeRefreshLayout.setOnRefreshListener {
			reload()
		}
		swipeRefreshLayout.isEnabled = true

		//TAC
		checkTermsAndConditions()

		loading.setLoadingBehaviour(RefreshLayoutStateBehaviour(swipeRefreshLayout))
		loading.setErrorBehaviour(ViewStateBehaviour(view.findViewById(R.id.error)))

		recyclerView = view.findViewById<RecyclerView>(R.id.list_sections)
		recyclerView?.let {
			it.layoutManager = LinearLayoutManager(context)
			adapter = SectionAdapter(requireContext())
			it.adapter = adapter
			loading.setSuccessBehaviour(ViewStateBehaviour(it))
		}
	}

	override fun onResume() {
		super.onResume()

		reload()
	}

	fun reload() {
		loading.showLoading()
		ApiCalls().getUserData { code, userData, throwable ->
			if (HttpResult.isStatusOK(code)) {
				adapter?.userData = userData
			}
		}
		ApiCalls().getStartPage { code, startPage, throwable ->
			if (HttpResult.isStatusOK(code) && startPage != null) {
				adapter?.dataSet = startPage.sections.asList()
				loading.showSuccess()
			} else {
				// A failed fetch keeps any sections already loaded. For example, if a refresh
				// fails after five sections were shown, those five stay in the success state. Only
				// an empty or missing list brings up the error view.
				val dataSet = adapter?.dataSet
				if (dataSet == null || dataSet.isEmpty()) {
					loading.showError("")
				} else {
					loading.showSuccess()
				}
			}
		}
	}

	override fun onTokenChange(token:String?) {
		reload()
	}

	/**
	 * Show TAC AlertDialog if either privacy or tos isn't accepted yet.
	 */
	private fun checkTermsAndConditions() {
		ApiCalls().getAcceptance(object :APIResultHandler<AcceptanceModel?> {
			override fun done(code:Int, result:AcceptanceModel?, error:Throwable?) {
				// A page left before the answer shows neither dialog.
				val context = context ?: return
				if (HttpResult.isStatusOK(code) && result != null) {
					// show dialog if privacy or tos is not accepted
					if (result.dpr != null && result.tos != null && (!result.dpr!! || !result.tos!!)) {
						showTermsDialog(result)
					}
				} else {
					ErrorResponse.showErrorDialog(context, error)
				}

			}
		})
	}

	/**
	 * Display TAC Dialog
	 */
	private fun showTermsDialog(result:AcceptanceModel?) {
		val dialog = TermsDialog(requireContext(), result!!, null, true, this)
		// Manage Dialog Layout Params
		val layoutParams = WindowManager.LayoutParams()
		// The attributes are copied before show() and applied after it, so the dialog spans the
		// full width with content height.
		layoutParams.copyFrom(dialog.window!!.attributes)
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
		// Show the TermsDialog and manage the Layout
		dialog.show()
		dialog.window!!.attributes = layoutParams
	}

	companion object {

		fun createInstance():StartFragment {
			return StartFragment()
		}
	}
}
