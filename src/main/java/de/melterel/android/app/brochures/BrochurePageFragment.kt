/*
 * Shows one brochure page image with tappable clickout areas and opens the matching link when one
 * is tapped. onCreate reads the page and its number from the arguments. onViewCreated then starts
 * loading the image. When the bitmap arrives, the handler draws a link icon for each clickout and
 * stores a pixel hitbox for it in clickoutHitboxHashMap. The tap listener checks tap positions
 * against that map. A match reports the clickout to BrochureTrackingHelper, opens the URL in a
 * custom tab and pauses the page timer until the tab returns.
 */
package de.melterel.android.app.brochures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import de.elvivio.app.BaseFragment
import de.elvivio.app.putValue
import de.elvivio.graphics.MetricUtils
import de.elvivio.json.JsonUtils
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.webkit.CustomTabLauncher
import de.elvivio.widget.AsyncPhotoView
import de.melterel.android.R
import de.melterel.android.model.BrochurePage
import java.io.Serializable
import kotlin.math.roundToInt
import kotlin.reflect.KClass

class BrochurePageFragment : BaseFragment() {
    private lateinit var loadingComponent: StatefulLoadingComponent
    private val hitBoxPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = MetricUtils.dpToPx(2f)
    }
    /**
     * Keys are rectangles in the loaded bitmap's pixel coordinates and values are clickout URLs.
     * The bitmap handler fills this map and the tap listener reads it.
     */
    private val clickoutHitboxHashMap = HashMap<Rect, String>()
    /**
     * Stays -1 only when the fragment has no arguments. It is passed unchanged to the clickout
     * tracking event.
     */
    private var pageNumber : Int = -1
    private var page: BrochurePage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val args = requireArguments()
            // Chooses the Bundle getter from BrochurePage's type: the parcelable or serializable
            // getter if the class implements that interface, otherwise a primitive getter or JSON
            // parsing of a stored string. A missing key gives a null page, which later shows the
            // error state.
            page = when {
                !args.containsKey(BROCHURE_PAGE_KEY) -> null
                Parcelable::class.java.isAssignableFrom(BrochurePage::class.java) -> args.getParcelable(
                    BROCHURE_PAGE_KEY
                )
                Serializable::class.java.isAssignableFrom(BrochurePage::class.java) ->
                    args.getSerializable(BROCHURE_PAGE_KEY) as BrochurePage?
                else -> {
                    val pageClass: KClass<*> = BrochurePage::class
                    when (pageClass) {
                        String::class -> args.getString(BROCHURE_PAGE_KEY) as BrochurePage?
                        Int::class -> args.getInt(BROCHURE_PAGE_KEY) as BrochurePage?
                        Long::class -> args.getLong(BROCHURE_PAGE_KEY) as BrochurePage?
                        Float::class -> args.getFloat(BROCHURE_PAGE_KEY) as BrochurePage?
                        Boolean::class -> args.getBoolean(BROCHURE_PAGE_KEY) as BrochurePage?
                        else -> JsonUtils.readFromContent(
                            args.getString(BROCHURE_PAGE_KEY),
                            BrochurePage::class.java
                        )
                    }
                }
            }
            // Bundle.getInt yields 0 when the key is absent.
            pageNumber = requireArguments().getInt(BROCHURE_PAGE_NUMBER_KEY)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_brochure_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadingComponent = createLoadingComponent(view)
        val photoView = view.findViewById<AsyncPhotoView>(R.id.brochure_image)
        photoView.setImageBitmap(null)
        val page = page
        if (page == null) {
            loadingComponent.showError()
        } else {
            loadingComponent.showLoading()
            val imageDrawable =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_brochure_link, null)
            // Gets the loaded bitmap, or null when loading failed. Icons are drawn onto a mutable
            // ARGB_8888 copy because a Canvas can only draw into a mutable bitmap.
            photoView.setBitmapHandler { photoViewFromHandler, bitmap ->
                if (bitmap != null) {
                    val copy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(copy)
                    page.clickouts
                        ?.forEach {
                            // Scales the icon to the bitmap width relative to a 360-wide baseline.
                            // For example, a 1080 px wide copy gives 32 * (1080 / 360.0) = 96 px.
                            val imageSize = (BASELINE_SYMBOL_SIZE * (copy.width / BASELINE_SCREEN_WIDTH)).roundToInt()
                            val left = (it.leftRatio * bitmap.width).roundToInt()
                            val top = (it.topRatio * bitmap.height).roundToInt()
                            val imageDrawableHitbox = Rect(left, top,
                                left + imageSize,
                                top + imageSize)
                            // Clickout position and size are ratios of the bitmap. For example,
                            // leftRatio 0.1 and width 0.2 on a 1000 px bitmap give left 100 and
                            // right 300.
                            val width = (it.width * bitmap.width).roundToInt()
                            val height = (it.height * bitmap.height).roundToInt()
                            val hitbox = Rect(
                                left,
                                top,
                                width + left,
                                height + top
                            )
                            // Grows the clickout area to also cover the icon, so a tap on the icon
                            // counts even when the clickout is smaller than the icon.
                            hitbox.union(imageDrawableHitbox)
                            clickoutHitboxHashMap[hitbox] = it.url
                            imageDrawable?.bounds = imageDrawableHitbox
                            imageDrawable?.draw(canvas)
                        }
                    photoViewFromHandler.setImageBitmap(copy)
                    loadingComponent.showSuccess()
                } else {
                    loadingComponent.showError()
                }

            }
            // The handler is already set at this point, so it receives the bitmap from this load.
            photoView.setImageUrl(page.imageUrl)

            photoView.setOnPhotoTapListener { tappedView, x, y ->
                // Tap position comes as ratios; scale to drawable pixels to match the hitboxes
                val drawableX = x * tappedView.drawable.intrinsicWidth
                val drawableY = y * tappedView.drawable.intrinsicHeight
                // Edges count as inside. Only the first matching hitbox fires, and since HashMap
                // order is unspecified, the winner among overlapping hitboxes is not fixed.
                clickoutHitboxHashMap.forEach {
                    if (drawableX >= it.key.left && drawableX <= it.key.right) {
                        if (drawableY >= it.key.top && drawableY <= it.key.bottom) {
                            BrochureTrackingHelper.onClickout(pageNumber, it.value)
                            // When the custom tab result comes back, the page timer resumes. The
                            // timer is paused right after launching, so the time spent outside the
                            // page is not added to its view duration.
                            CustomTabLauncher.startCustomTab(this, it.value, { _, _, _ -> BrochureTrackingHelper.resumeTimer() },REQUEST_CODE_CUSTOM_TAB)
                            BrochureTrackingHelper.pauseTimer()
                            return@setOnPhotoTapListener
                        }
                    }
                }
            }
        }
    }

    /**
     * Ties each loading state to one view: the loading frame, the brochure image for success, and
     * the error frame.
     */
    private fun createLoadingComponent(view: View): StatefulLoadingComponent {
        val loadingComponent = StatefulLoadingComponent()
        loadingComponent.setLoadingBehaviour(ViewStateBehaviour(view.findViewById(R.id.loading_frame)))
        loadingComponent.setSuccessBehaviour(ViewStateBehaviour(view.findViewById(R.id.brochure_image)))
        loadingComponent.setErrorBehaviour(ViewStateBehaviour(view.findViewById(R.id.error_frame)))
        return loadingComponent
    }

    companion object {
        private const val BASELINE_SCREEN_WIDTH = 360.0
        private const val BASELINE_SYMBOL_SIZE = 32
        const val BROCHURE_PAGE_KEY = "BrochurePageUrl"
        const val BROCHURE_PAGE_NUMBER_KEY = "BrochurePageNumber"
        const val REQUEST_CODE_CUSTOM_TAB = 4376

        /**
         * Puts the page and its number into the arguments that onCreate reads back under the same
         * keys.
         */
        fun createInstance(page: BrochurePage, pageNumber: Int): BrochurePageFragment {
            return BrochurePageFragment().apply {
                arguments = Bundle().apply {
                    putValue(BROCHURE_PAGE_KEY, page)
                    putInt(BROCHURE_PAGE_NUMBER_KEY, pageNumber)
                }
            }
        }
    }
}
