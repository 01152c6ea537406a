/*
 * Shows one cashback offer in a full-screen dialog, looked up by its id in the branch info fetched
 * from the API. A deep link, createIntent or createInstance supplies arguments holding the id and
 * a finish-on-dismiss flag, and onCreateView reads the id. Each onResume runs initUI, which shows
 * a loading state and calls reload. When the offer is found, initUI fills the views, the buttons
 * and a three-step limitation indicator. reload stores the found offer in cashbackCoupon before
 * calling back, which the callback then reads, and afterwards switches the loading component to
 * success.
 */
package de.melterel.android.app.coupon

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import de.elvivio.app.FragmentContainerActivity
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.MainActivity
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.receiptUpload.ReceiptUploadFromCamera
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.app.start.Cashback
import de.melterel.android.deeplink.SimpleUriParser
import de.melterel.android.deeplink.UriParser
import java.text.SimpleDateFormat

class LegacyCashbackDetailFragment : FullScreenDialogFragment() {

    /**
     * Read from the arguments in onCreateView, so it is set before onResume uses it; reload
     * compares it with each offer's id string, and the submit button passes it on to the receipt
     * upload.
     */
    lateinit var cashbackId: String

    /**
     * Replaced on every initUI; a reload response calls showSuccess on whichever component is
     * current when it arrives.
     */
    private lateinit var loadingComponent: StatefulLoadingComponent
    /**
     * Null until a reload finds a matching offer; a later reload that finds none keeps the
     * previous offer.
     */
    var cashbackCoupon: Cashback? = null

    companion object {
        private const val HOST_COUPONS = "cashback"

        /**
         * Deep-link parser built with HOST_COUPONS; of the path segments it is handed, only the
         * first is used, as the cashback id.
         */
        @JvmField
        var URI_PARSER: UriParser = object : SimpleUriParser("melterel", HOST_COUPONS) {
            override fun getIntentFromPathSegments(
                context: Context, pathSegments: List<String>
            ): Intent? {
                try {
                    // For example, segments ["42", "x"] give an intent for id "42", and the extra
                    // segment is ignored.
                    val cashbackId = pathSegments[0]
                    return createIntent(context, cashbackId)
                } catch (e: NumberFormatException) {
                } catch (e: IndexOutOfBoundsException) {
                }
                // Reached when there are no path segments, because indexing the empty list throws
                // IndexOutOfBoundsException.
                return null
            }
        }

        /**
         * Keys shared by createArguments and the reads in onCreateView and dismiss.
         */
        private const val ARG_CASHBACK_ID = "CashbackId"
        private const val ARG_CASHBACK = "Cashback"
        private const val ARG_FINISH_ON_DISMISS = "FinishOnDismiss"

        /**
         * Hosts this fragment in FragmentContainerActivity with finishOnDismiss left at true, so
         * closing the dialog also finishes that activity.
         */
        private fun createIntent(context: Context, cashbackId: String): Intent {
            return FragmentContainerActivity.createIntent(
                context,
                FragmentContainerActivity::class.java,
                LegacyCashbackDetailFragment::class.java,
                createArguments(cashbackId)
            )
        }

        /**
         * dismiss reads the flag with a default of false, so only a bundle built here, or one
         * carrying the key, can finish the activity.
         */
        fun createArguments(cashbackId: String, finishOnDismiss: Boolean = true): Bundle {
            return Bundle().apply {
                putString(ARG_CASHBACK_ID, cashbackId)
                putBoolean(ARG_FINISH_ON_DISMISS, finishOnDismiss)
            }
        }

        @JvmStatic
        fun createInstance(cashbackId: String): LegacyCashbackDetailFragment {
            val fragment = LegacyCashbackDetailFragment()
            fragment.arguments = createArguments(cashbackId)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        val args = requireArguments()

        cashbackId = args.getString(ARG_CASHBACK_ID, cashbackCoupon?.id.toString())
        // Inflated without attaching; the content stays unfilled until onResume runs initUI.
        return inflater.inflate(R.layout.item_cashback_detail, container, false)
    }

    /**
     * No setup here, since onResume builds the UI every time the fragment resumes.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // initUI runs on every resume, the first one included, and only there: a second loading
        // component on the same views would show its loading state over the loaded page. Each
        // time, it refetches the branch and rebuilds all listeners and tints.
        view?.let { initUI(it) }
    }

    public override fun dismiss() {
        super.dismiss()

        // If this activity is the first in its task, as when it is opened straight from a deep
        // link, closing would leave no screen behind, so MainActivity is started first. This path
        // skips the rating event and ignores the flag.
        if (requireActivity().isTaskRoot) {
            val intent = Intent(context, MainActivity::class.java)

            startActivity(intent)
            activity?.finish()
        } else {
            // Counts a detail close toward the rating prompt, only when another activity lies
            // below in the task.
            RatingManager.increaseScoreAndRequestRating(
                RatingEvent.CLOSE_DETAIL,
                activity
            )

            val finishOnDismiss =
                requireArguments().getBoolean(ARG_FINISH_ON_DISMISS, false)

            if (finishOnDismiss) {
                activity?.finish()
            }
        }
    }

    private fun initUI(view: View) {
        // The pattern gives a two-digit day and month and a four-digit year, separated by dots,
        // and uses the default locale.
        val sdf = SimpleDateFormat("dd.MM.yyyy")

        // The spinner view is the loading state and the main container is the success state; each
        // resume builds a new component over the same two views.
        val loadingComponent = StatefulLoadingComponent()
        loadingComponent.setLoadingBehaviour(ViewStateBehaviour(view.findViewById(R.id.loading_circle)))
        loadingComponent.setSuccessBehaviour(ViewStateBehaviour(view.findViewById(R.id.cashback_detail_main_container)))
        this.loadingComponent = loadingComponent

        // Hides the main container until the response arrives, so content from the last load is
        // not shown while refetching.
        loadingComponent.showLoading()

        // Runs only when reload found the offer; cashbackCoupon was set just before the call, and
        // it holds that same offer.
        reload {
            val buttonSubmit = view.findViewById<Button>(R.id.button_submit)
            val textLimit = view.findViewById<TextView>(R.id.user_limit_text)
            val textStartDate = view.findViewById<TextView>(R.id.item_cashback_start_date)
            textStartDate.apply {
                text = sdf.format(cashbackCoupon!!.startDate)
            }

            val textEndDate = view.findViewById<TextView>(R.id.item_cashback_end_date)
            textEndDate.apply {
                text = sdf.format(cashbackCoupon!!.endDate)
            }

            val imageProduct = view.findViewById<AsyncImageView>(R.id.image_product)
            imageProduct.setImageUrl(cashbackCoupon!!.imageUrl);

            val textSaveAmount = view.findViewById<TextView>(R.id.text_save_amount)
            textSaveAmount.setText(cashbackCoupon!!.facevalueText);

            val textProductName = view.findViewById<TextView>(R.id.text_product_name)
            textProductName.setText(cashbackCoupon!!.title);

            val textCondition = view.findViewById<TextView>(R.id.text_condition)
            // Flag 0 is HtmlCompat's legacy parsing mode; LinkMovementMethod makes the links in
            // the converted text clickable.
            textCondition.text = HtmlCompat.fromHtml(cashbackCoupon!!.description, 0)
            textCondition.movementMethod = LinkMovementMethod.getInstance()

            val limitationLevelContainer =
                view.findViewById<LinearLayout>(R.id.limitation_level_container);
            limitationLevelContainer.visibility = View.VISIBLE

            // Disclaimer
            val textDisclaimer = view.findViewById<TextView>(R.id.text_disclaimer)
            textDisclaimer.text = cashbackCoupon!!.disclaimer
            // Hidden when the disclaimer is null or empty, so an empty line takes no space.
            textDisclaimer.visibility =
                if (cashbackCoupon!!.disclaimer.isNullOrEmpty()) View.GONE else View.VISIBLE

            textLimit.text =
                requireContext().resources.getString(R.string.cashback_deals_user_limit_count, it!!.userLimit.toString())

            // A limit of zero or less disables submitting and replaces the button label with the
            // max-reached text.
            if (it.userLimit <= 0) {
                buttonSubmit.isEnabled = false
                buttonSubmit.setText(requireContext().getString(R.string.cashback_detail_user_limit_max))
            }

            buttonSubmit.setOnClickListener {
                val receiptUploadFragment = ReceiptUploadFromCamera.createInstance(
                    cashbackId,
                    false
                )
                // Casts the host context, so it must be a FragmentActivity or this throws
                // ClassCastException.
                receiptUploadFragment.show((context as FragmentActivity).supportFragmentManager, null)
            }

            val buttonClose = view.findViewById<View>(R.id.button_close)
            buttonClose.setOnClickListener { dismiss() }

            val iv1 = view.findViewById<ImageView>(R.id.limitation_level_iv1);
            val iv2 = view.findViewById<ImageView>(R.id.limitation_level_iv2);
            val iv3 = view.findViewById<ImageView>(R.id.limitation_level_iv3);
            val ivredMsg = view.findViewById<TextView>(R.id.limitation_level_red_msg);

            // Green tints all three icons, yellow two plus one grey, and red one plus two grey
            // while also showing the red message. mutate gives each icon its own drawable state,
            // so the tint does not reach other users of that drawable. MULTIPLY scales the icon's
            // colours by the tint. Any other value leaves the icons as they are.
            when (cashbackCoupon!!.limitationLevel) {
                "green" -> {
                    iv1.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_green),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv2.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_green),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv3.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_green),
                        PorterDuff.Mode.MULTIPLY
                    )

                }

                "yellow" -> {
                    iv1.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_yellow),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv2.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_yellow),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv3.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.grey_03),
                        PorterDuff.Mode.MULTIPLY
                    )

                }

                "red" -> {
                    iv1.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.cashback_deals_indicator_red),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv2.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.grey_03),
                        PorterDuff.Mode.MULTIPLY
                    )
                    iv3.drawable.mutate().setColorFilter(
                        requireContext().resources.getColor(R.color.grey_03),
                        PorterDuff.Mode.MULTIPLY
                    )
                    ivredMsg.visibility = View.VISIBLE

                }
            }
        }

        // Set up at once rather than in the callback, so the toolbar can close the dialog while
        // loading or after a failed load.
        initToolbar(view)
    }

    private fun reload(callback: (Cashback?) -> Unit) {
        // A new ApiCalls instance is created on every reload.
        with(ApiCalls()) {
            // The callback gets the status code, the branch and an unused third value; the fixed
            // string is passed to getBranchInfo as it stands.
            getBranchInfo({ statusCode, branch, _ ->
                if (HttpResult.isStatusOK(statusCode) && branch != null) {
                    val cashbackArray = branch.cashbackItems
                    // Ids are matched as strings. A null cashbackItems list or an id it lacks gives
                    // a null cashback.
                    val cashback = cashbackArray?.firstOrNull { it.id.toString() == cashbackId }
                    // Leaves the earlier offer in place when none matches.
                    if (cashback != null) {
                        cashbackCoupon = cashback
                    }

                    // The callback runs only for an OK status with a branch and a found cashback,
                    // while the dialog is still open. Otherwise no view content is filled.
                    if (context != null) cashback?.let(callback)
                }
                // Runs for every response, failed ones included, so the spinner is replaced by the
                // main container even when nothing was filled.
                loadingComponent.showSuccess()
            }, "9f6ebe1e-30d2-4461-8854-6323d27d2d94")
        }
    }

    private fun initToolbar(view: View) {
        // The navigation icon closes the dialog the same way as the close button.
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
    }
}
