/*
 * Shows the saved payee name, IBAN and BIC passed in through the arguments, and lets the user
 * either request a payout to that account or switch to the payment form. onCreate reads the value
 * that createInstance stored under the bundle key. The view is filled from that value, and the
 * submit path sends a normalized copy through ApiCalls. On success it shows a confirmation dialog
 * whose dismissal also closes this fragment; on failure it shows an error dialog.
 */
package de.melterel.android.app.cashbackRedemption

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.elvivio.app.putValue
import de.elvivio.http.HttpResult
import de.elvivio.json.JsonUtils
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.components.ModalFullScreenDialogFragment
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.util.toIBANFormat
import de.melterel.android.util.toBICFormat
import java.io.Serializable
import kotlin.reflect.KClass

class CashbackRedemptionWithPreviousPaymentFragment : ModalFullScreenDialogFragment() {

    /**
     * Null when the fragment has no arguments; the views then show empty text and the payout is
     * sent with null fields.
     */
    private var paymentInfo: PaymentInformation? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // With arguments present but the key missing, the elvis at the end throws
        // IllegalStateException, so the fragment must be built through createInstance.
        if (args == null) {
            paymentInfo = null

        } else {

            @Suppress("UNCHECKED_CAST")
            paymentInfo = (if (args.containsKey(PAYMENT_INFO_DATA)) {

                // The read method is chosen by what PaymentInformation implements, and Parcelable
                // is tried before Serializable, so a type implementing both is read as a
                // Parcelable.
                if (Parcelable::class.java.isAssignableFrom(PaymentInformation::class.java)) {
                    requireNotNull(args.getParcelable<Parcelable>(
                        PAYMENT_INFO_DATA
                        ) as PaymentInformation
                    )

                } else if (Serializable::class.java.isAssignableFrom(PaymentInformation::class.java)) {
                    requireNotNull(args.getSerializable(PAYMENT_INFO_DATA) as PaymentInformation)

                } else {
                    // Plain bundle types are read directly, anything else is stored as JSON
                    val valueClass: KClass<*> = PaymentInformation::class
                    // PaymentInformation matches none of the primitive or String cases here, so
                    // this branch always parses the stored string as JSON into PaymentInformation.
                    when (valueClass) {
                        String::class -> args.getString(PAYMENT_INFO_DATA) as PaymentInformation
                        Int::class -> args.getInt(PAYMENT_INFO_DATA) as PaymentInformation
                        Long::class -> args.getLong(PAYMENT_INFO_DATA) as PaymentInformation
                        Float::class -> args.getFloat(PAYMENT_INFO_DATA) as PaymentInformation
                        Boolean::class -> args.getBoolean(PAYMENT_INFO_DATA) as PaymentInformation
                        else -> JsonUtils.readFromContent(args.getString(
                                PAYMENT_INFO_DATA), PaymentInformation::class.java) as PaymentInformation
                    }
                }

            } else {
                null
            } ?: throw IllegalStateException("Bundle value '${PAYMENT_INFO_DATA}' not found"))
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cashback_redemption_with_previous_payment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call skips a view the layout lacks, and a null field leaves the text empty.
        view.findViewById<TextView>(R.id.cashback_validation_name)?.apply {
            text = paymentInfo?.remittee
        }

        view.findViewById<TextView>(R.id.cashback_validation_iban)?.apply {
            // Only the displayed text is reformatted; submit builds its request from the raw
            // stored IBAN.
            text = paymentInfo?.iban?.toIBANFormat()
        }

        view.findViewById<TextView>(R.id.cashback_validation_bic)?.apply {
            text = paymentInfo?.bic?.toBICFormat()
        }

        // No safe call here, so the layout must contain this button.
        view.findViewById<Button>(R.id.button_change_payment_info).apply {
            setOnClickListener {
                onChangePaymentInfoButtonClicked()
            }
        }

        val submitButton = view.findViewById<Button>(R.id.button_submit)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        submitButton.apply {
            setOnClickListener {
                onSubmitButtonClicked(submitButton, progressBar)
            }
        }
    }


    /**
     * Dismissing the form also dismisses this fragment, so the user returns past both screens. It
     * is shown on the parent manager, beside this fragment.
     */
    private fun onChangePaymentInfoButtonClicked() {
        CashbackRedemptionFormFragment
            .createInstance(null, true)
            .apply {
                setOnDismissListener { this@CashbackRedemptionWithPreviousPaymentFragment.dismiss() }
                show(this@CashbackRedemptionWithPreviousPaymentFragment.parentFragmentManager, null)
            }
    }

    private fun onSubmitButtonClicked(submitButton: Button, progressBar: ProgressBar) {

        // Always sends a bank-account type and strips every space from the IBAN, so " DE12 3456 "
        // becomes "DE123456"; remittee and BIC lose only leading and trailing blanks.
        val payoutInfo = PaymentInformation(
            paymentType = PaymentInformation.PaymentType.BANK_ACCOUNT,
            remittee = paymentInfo?.remittee?.trim(),
            iban = paymentInfo?.iban?.replace(" ", ""),
            bic = paymentInfo?.bic?.trim()
        )

        // Without a context (fragment detached) nothing is sent and the button stays as it is.
        context?.let { context ->
            submitButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE

            // The callback restores the button and hides the progress bar on both outcomes before
            // branching.
            ApiCalls().sendPayoutRequest(payoutInfo) { code, _, exc ->

                submitButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE

                if (HttpResult.isStatusOK(code)) {
                    val successDialog = AlertDialog.Builder(context)
                        .setView(R.layout.dialog_cashback_validation_success)
                        .setOnDismissListener {
                            // Closing the success dialog by any means also dismisses this
                            // fragment.
                            dismiss()
                        }
                        .create()

                    // The dialog's views exist only after show, so the finish button is looked up
                    // afterwards and its listener is skipped when the layout lacks it.
                    successDialog.show()
                    val finishButton = successDialog.findViewById<Button>(R.id.finish_button)
                    if (finishButton != null) {
                        finishButton.setOnClickListener {
                            successDialog.dismiss()
                        }
                    }

                    // activity may be null here if the fragment has been detached during the
                    // request.
                    RatingManager.increaseScoreAndRequestRating(RatingEvent.CASHBACK_PAYOUT, activity)

                } else {
                    ErrorResponse.showErrorDialog(context, exc)
                }
            }
        }
    }


    companion object {
        /**
         * Bundle key shared by createInstance, which writes the value, and onCreate, which reads
         * it.
         */
        private const val PAYMENT_INFO_DATA = "CashbackRedemptionPaymentInfo"


        /**
         * The only shown way to set arguments with the key onCreate requires.
         */
        @JvmStatic
        fun createInstance(paymentInfo: PaymentInformation): CashbackRedemptionWithPreviousPaymentFragment {
            return CashbackRedemptionWithPreviousPaymentFragment().apply {
                arguments = Bundle().apply {
                    putValue(PAYMENT_INFO_DATA, paymentInfo)
                }
            }
        }
    }
}
