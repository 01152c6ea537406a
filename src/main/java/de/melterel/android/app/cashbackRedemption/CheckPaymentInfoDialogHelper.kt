/*
 * Shows a dialog with the payee name, IBAN and BIC and, on confirm, first uploads the payment info
 * and only if that succeeds requests a payout. Both calls report through callbacks that share the
 * dialog's views captured in show. While requests run, the dialog cannot be cancelled and the
 * cancel button is disabled. Success swaps the dialog content for a finish layout and arranges for
 * onUploadFinished to run when the dialog closes. Either failure shows an inline message and
 * brings back the confirm button.
 */
package de.melterel.android.app.cashbackRedemption

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.model.getAcardoErrorMessage
import de.melterel.android.util.toIBANFormat
import de.melterel.android.util.toBICFormat

object CheckPaymentInfoDialogHelper {

    @JvmStatic
    fun show(context: Context, info: PaymentInformation, onUploadFinished: (() -> Unit)) {
        // A single dialog is reused, with its content replaced on success instead of a second
        // dialog being opened.
        val dialog = AlertDialog.Builder(context).create()
        val layoutInflater = LayoutInflater.from(context)
        val dialogContent = layoutInflater.inflate(R.layout.dialog_cashback_validation, null)
        dialogContent.findViewById<TextView>(R.id.cashback_validation_name).text = info.remittee
        dialogContent.findViewById<TextView>(R.id.cashback_validation_iban).text = info.iban?.toIBANFormat()
        dialogContent.findViewById<TextView>(R.id.cashback_validation_bic).text = info.bic?.toBICFormat()

        // The success layout is inflated up front; its finish button closes the same dialog.
        val dialogFinish = layoutInflater.inflate(R.layout.dialog_cashback_validation_success, null)
        dialogFinish.findViewById<Button>(R.id.finish_button).setOnClickListener {
            dialog.dismiss()
        }

        val cancelButton = dialogContent.findViewById<Button>(R.id.cancel_button).also {
            it.setOnClickListener {
                dialog.dismiss()
            }
        }
        val confirmButton = dialogContent.findViewById<Button>(R.id.confirm_button)
        val progressBar = dialogContent.findViewById<ProgressBar>(R.id.progress_bar)

        val errorMessage = dialogContent.findViewById<TextView>(R.id.error_message)

        confirmButton.setOnClickListener {
            errorMessage.visibility = View.GONE
            confirmButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            // Locking cancel prevents the dialog from closing while the chained requests are still
            // running.
            dialog.setCancelable(false)
            cancelButton.isEnabled = false

            // The payout request is nested inside this callback, so it is sent only after the info
            // update returned an OK status.
            ApiCalls().sendUpdatePaymentInfoRequest(info) { code, _, exc ->
                if (HttpResult.isStatusOK(code)) {
                    // send payout request
                    ApiCalls().sendPayoutRequest(info) { payoutCode, _, payoutError ->
                        dialog.setCancelable(true)
                        cancelButton.isEnabled = true

                        if (HttpResult.isStatusOK(payoutCode)) {
                            // setContentView replaces the whole content, removing the confirm and
                            // cancel buttons.
                            dialog.setContentView(dialogFinish)

                            // Set only on payout success, so cancelling or failing never calls
                            // onUploadFinished.
                            dialog.setOnDismissListener {
                                onUploadFinished()
                            }

                            RatingManager.increaseScoreAndRequestRating(
                                RatingEvent.CASHBACK_PAYOUT,
                                dialog.ownerActivity
                            )
                        } else {
                            onPayoutError(payoutError, errorMessage, confirmButton, progressBar)
                        }
                    }

                } else {
                    // Update failure restores cancellation here; the payout failure branch already
                    // did so before its check.
                    dialog.setCancelable(true)
                    cancelButton.isEnabled = true

                    onPayoutError(exc, errorMessage, confirmButton, progressBar)
                }
            }
        }

        // The content must be set before show for the dialog to display it.
        dialog.setView(dialogContent)
        dialog.show()
    }

    /**
     * Shared by both failure paths; if no message is found or it is empty, the error view shows
     * whatever text it already had.
     */
    private fun onPayoutError(error: Throwable?, errorMessage: TextView, confirmButton: Button, progressBar: ProgressBar) {
        errorMessage.visibility = View.VISIBLE

        getAcardoErrorMessage(error)?.let {
            if (it.isNotEmpty())
                errorMessage.text = it
        }

        confirmButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }
}
