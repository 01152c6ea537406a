/*
 * Shows one brochure as swipeable pages. createInstance stores the brochure in the fragment
 * arguments, onCreate reads it back, and onViewCreated fetches its pages and feeds them into a
 * ViewPager2. The 1-based currentPageNumber is shared by the page counter text, the page-change
 * callback and the start and stop tracking calls. A StatefulLoadingComponent switches between the
 * loading, success and error frames around the pages request.
 */
package de.melterel.android.app.brochures

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import de.elvivio.app.BaseFragment
import de.elvivio.app.putValue
import de.elvivio.http.HttpResult
import de.elvivio.json.JsonUtils
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.model.Brochure
import de.melterel.android.model.BrochurePage
import de.melterel.android.model.LatLngLocation
import java.io.Serializable
import kotlin.reflect.KClass

class BrochureFragment : BaseFragment() {
    private lateinit var brochure : Brochure
    private lateinit var viewPager: ViewPager2
    private lateinit var loadingComponent : StatefulLoadingComponent

    /**
     * The page is 1-based, so pager position 0 is page 1, and it stays 1 until the reader swipes.
     */
    private var currentPageNumber = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read the brochure according to how its type can be stored in a bundle
            val brochureClass: KClass<*> = Brochure::class
            // Only the first matching branch runs. A missing key gives null, and the next step
            // turns that into an exception.
            val value: Brochure? = when {
                !it.containsKey(BROCHURE_KEY) -> null
                Parcelable::class.java.isAssignableFrom(Brochure::class.java) ->
                    it.getParcelable<Parcelable>(BROCHURE_KEY) as Brochure
                Serializable::class.java.isAssignableFrom(Brochure::class.java) ->
                    it.getSerializable(BROCHURE_KEY) as Brochure
                brochureClass == String::class -> it.getString(BROCHURE_KEY) as Brochure
                brochureClass == Int::class -> it.getInt(BROCHURE_KEY) as Brochure
                brochureClass == Long::class -> it.getLong(BROCHURE_KEY) as Brochure
                brochureClass == Float::class -> it.getFloat(BROCHURE_KEY) as Brochure
                brochureClass == Boolean::class -> it.getBoolean(BROCHURE_KEY) as Brochure
                else -> JsonUtils.readFromContent(it.getString(BROCHURE_KEY), Brochure::class.java) as Brochure
            }
            // Fails fast if the arguments lack the brochure. Later lifecycle methods rely on this
            // lateinit field.
            brochure = value ?: throw IllegalStateException("Bundle value '$BROCHURE_KEY' not found")
            BrochureTrackingHelper.onBrochureOpen(brochure.retailerId, brochure.id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_brochure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This has to be created before showLoading is called and before the pages callback uses
        // it.
        loadingComponent = createLoadingComponent(view)

        view.findViewById<AsyncImageView>(R.id.retailer_logo).setImageUrl(brochure.logoUrl)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        loadingComponent.showLoading()
        ApiCalls().getBrochurePages(brochure.id) { result, pages, _ ->
            // A reader left before the answer fills nothing.
            if (!isAdded) return@getBrochurePages
            // A failed status or null pages both lead to the error frame, so the pager is only set
            // up with real data.
            if (HttpResult.isStatusOK(result) && pages != null) {
                onBrochureLoaded(view, brochure, pages)
                loadingComponent.showSuccess()
            } else {
                loadingComponent.showError()
            }
        }
    }

    private fun onBrochureLoaded(view: View, brochure: Brochure, pages: Array<BrochurePage>) {
        val pagesRemainingTextView = view.findViewById<TextView>(R.id.remaining_pages_text)
        // Shows the current page number against the total, for example 1 and 12 before any swipe.
        pagesRemainingTextView.text = resources.getString(R.string.brochure_remaining_pages, currentPageNumber, pages.size)

        view.findViewById<TextView>(R.id.days_valid_text).text = brochure.getValidityString(requireContext())

        viewPager = view.findViewById(R.id.pager)

        val pagerAdapter = BrochurePagerAdapter(parentFragmentManager, pages)
        viewPager.adapter = pagerAdapter
        // Keeps two pages on each side of the visible one ready, so nearby swipes do not wait for
        // the page fragments to be built.
        viewPager.offscreenPageLimit = 2

        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The callback can report the page that is already current, for example position 0
                // when the reader is on page 1. The check keeps that from sending a page-change
                // event or rewriting the text.
                if (position + 1 != currentPageNumber) {
                    // The new page goes before the old one. A swipe from position 0 to 1 reports
                    // 2, then 1, and then currentPageNumber becomes 2.
                    BrochureTrackingHelper.onPageChanged(position + 1, currentPageNumber)

                    currentPageNumber = position + 1
                    pagesRemainingTextView.text = resources.getString(
                        R.string.brochure_remaining_pages,
                        currentPageNumber,
                        pages.size
                    )
                }
            }
        })

        BrochureTrackingHelper.onBrochureLoaded(brochure.trackingBugs)
    }

    override fun onStart() {
        // Together with onStop this frames the time the current page is visible. Swipes in between
        // are reported through onPageChanged instead.
        BrochureTrackingHelper.onPageOpened(currentPageNumber)
        super.onStart()
    }

    override fun onStop() {
        BrochureTrackingHelper.onPageClosed(currentPageNumber)
        super.onStop()
    }

    override fun onDestroy() {
        BrochureTrackingHelper.onBrochureClosed()
        // Closing the brochure counts toward the rating score and may prompt for a rating in the
        // hosting activity.
        RatingManager.increaseScoreAndRequestRating(RatingEvent.CLOSE_DETAIL, activity)
        super.onDestroy()
    }

    private fun createLoadingComponent(view: View) : StatefulLoadingComponent {
        val loadingComponent = StatefulLoadingComponent()

        // Each state is tied to its own frame in the inflated layout, so the three ids must exist
        // in fragment_brochure.
        loadingComponent.loadingBehaviour = ViewStateBehaviour(view.findViewById(R.id.loading_frame))
        loadingComponent.successBehaviour = ViewStateBehaviour(view.findViewById(R.id.success_frame))
        loadingComponent.errorBehaviour = ViewStateBehaviour(view.findViewById(R.id.error_frame))

        return loadingComponent
    }

    private inner class BrochurePagerAdapter(fm: FragmentManager, private val pages: Array<BrochurePage>) : FragmentStateAdapter(this)  {
        override fun getItemCount(): Int {
            return pages.size
        }

        /**
         * Passes the 1-based page number so each page fragment matches the counter shown above the
         * pager.
         */
        override fun createFragment(position: Int) = BrochurePageFragment.createInstance(pages[position], position + 1)
    }

    companion object {
        /**
         * This same key is used to write the arguments in createInstance and to read them in
         * onCreate.
         */
        const val BROCHURE_KEY = "Brochure"

        @JvmStatic @JvmOverloads fun createInstance(brochure: Brochure, latLng: LatLngLocation? = null) : BrochureFragment {
            val result = BrochureFragment()

            val args = Bundle()
            // putValue stores the brochure under BROCHURE_KEY, and onCreate reads it back from
            // there.
            args.putValue(BROCHURE_KEY, brochure)
            result.arguments = args

            return result
        }
    }
}
