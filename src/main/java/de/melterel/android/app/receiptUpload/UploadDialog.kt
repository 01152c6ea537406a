/*
 * Shows a dialog that cannot be cancelled while a receipt upload runs, then switches it to a
 * success or failure frame. The constructor inflates the layout and calls initUI, which links
 * three frames to a loading component, starts in the loading state and builds the dialog. Callers
 * then call show, and later showSuccess or showError. Both of these go through showEndState, which
 * lets the user dismiss the dialog.
 */
package de.melterel.android.app.receiptUpload

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.melterel.android.R
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager

open class UploadDialog(private val activity: Context) {
    private lateinit var dialog: AlertDialog
    private lateinit var textViewFailureTitle : TextView
    private lateinit var textViewFailureMessage : TextView
    private lateinit var loadingComponent: StatefulLoadingComponent

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_receipt_upload, null)
        // initUI is open and called from init, so an override runs before a subclass's own
        // properties are initialized.
        initUI(view)
    }

    open fun initUI(view: View) {
        textViewFailureMessage = view.findViewById<TextView>(R.id.receipt_dialog_message_failure)
        textViewFailureTitle = view.findViewById<TextView>(R.id.receipt_dialog_title_failure)
        // The failure title starts visible. showEndState hides it only when the error carries its
        // own message.
        textViewFailureTitle.visibility = View.VISIBLE
        loadingComponent = StatefulLoadingComponent().apply {
            loadingBehaviour = ViewStateBehaviour(view.findViewById(R.id.loading_frame))
            successBehaviour = ViewStateBehaviour(view.findViewById(R.id.success_frame))
            errorBehaviour = ViewStateBehaviour(view.findViewById(R.id.failure_frame))
        }
        loadingComponent.showLoading()
        dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .create()
    }

    fun show() {
        dialog.show()
    }

    fun showSuccess(){
        // The safe cast yields null when the context is not an Activity, and that null is still
        // passed to the rating call.
        RatingManager.increaseScoreAndRequestRating(RatingEvent.UPLOAD_RECEIPT, activity as? Activity)
        showEndState(true)
    }

    fun showError(error: Throwable?){
        showEndState(false, error)
    }

    fun setOnDismissListener(action: ((DialogInterface) -> Unit)){
        dialog.setOnDismissListener(action)
    }

    fun showEndState(isSuccess: Boolean, error: Throwable? = null){
        // Only the end state makes the dialog cancellable and enables the close button. If the
        // button is not found, the safe call skips this setup.
        dialog.setCancelable(true)
        val button = dialog.findViewById<Button>(R.id.button_close)
        button?.apply {
            isEnabled = true
            setOnClickListener { dialog.dismiss() }
        }
        if (isSuccess){
            loadingComponent.showSuccess()
        }
        else{
            // The generic failure title is hidden when ErrorResponse reports a message for this
            // error, and shown otherwise.
            textViewFailureTitle.visibility = if(ErrorResponse.hasErrorMessage(error)) View.GONE else View.VISIBLE
            textViewFailureMessage.text = ErrorResponse.getErrorMessage(activity, error)
            loadingComponent.showError()
        }
    }

}
