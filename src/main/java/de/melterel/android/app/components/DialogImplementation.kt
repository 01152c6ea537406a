/*
 * Shows the app's dialogs: a terms dialog and a contact-form dialog stretched to full width, and a
 * bottom sheet offering gallery or camera receipt import. The two centered dialogs share
 * buildLayoutParams, which copies the dialog's current window attributes and changes only width
 * and height; the copy is assigned back after show(). Each bottom-sheet button starts its action
 * and then dismisses the sheet.
 */
package de.melterel.android.app.components

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.melterel.android.R
import de.melterel.android.app.cashbackHistory.ContactFormDialog
import de.melterel.android.app.profile.LoginDialogFragment
import de.melterel.android.app.profile.TermsDialog
import de.melterel.android.app.receiptUpload.ReceiptUploadFromCamera
import de.melterel.android.app.start.StartFragment
import de.melterel.android.model.AcceptanceModel
import de.melterel.android.model.CashbackContactModel
import kotlin.reflect.KFunction

class DialogImplementation : IDialog {
    override fun showAcceptanceDialog(context: Context, loginDialogFragment : LoginDialogFragment?, isMainActivity:Boolean, startFragment : StartFragment?, result : AcceptanceModel) {
        val termsDialog = TermsDialog(context, result, loginDialogFragment, isMainActivity, startFragment)
        val lpForDialog = buildLayoutParams(termsDialog)
        termsDialog.show()
        // Width and height are applied only after show(). The other fields keep the values
        // buildLayoutParams copied before show.
        termsDialog.window!!.attributes = lpForDialog
    }

    override fun showHistoryServiceDialog(context: Context, cashbackContactModel: CashbackContactModel) {
        val dialog = ContactFormDialog(context, cashbackContactModel)
        val lpForDialog = buildLayoutParams(dialog)
        dialog.show()
        dialog.window!!.attributes = lpForDialog
    }

    /**
     * Requires the dialog to already have a window; copyFrom keeps the other attributes, so
     * assigning the result later changes only the size.
     */
    private fun buildLayoutParams(dialog : Dialog) : WindowManager.LayoutParams {
        val lpForDialog = WindowManager.LayoutParams()
        lpForDialog.copyFrom(dialog.window!!.attributes)

        lpForDialog.width = WindowManager.LayoutParams.MATCH_PARENT
        lpForDialog.height = WindowManager.LayoutParams.WRAP_CONTENT
        return lpForDialog
    }


    /**
     * The gallery action is cast to a zero-argument function, so importImageWithDetect must take
     * no parameters or the click throws ClassCastException.
     */
    override fun showBottomDialog(inflater : LayoutInflater, context: Context, importImageWithDetect: KFunction<Unit>, promotionId : String, isRefund : Boolean) {
        val dialog = BottomSheetDialog(context)
        // Inflated without a parent because setContentView below makes the sheet its container.
        val view: View = inflater.inflate(R.layout.dialog_bottom_sheet, null)
        val galleryDialogButton: Button = view.findViewById(R.id.bottom_sheet_gallery_btn)
        val cameraDialogButton: Button = view.findViewById(R.id.bottom_sheet_camera_btn)

        galleryDialogButton.setOnClickListener {
            @Suppress("UNCHECKED_CAST")
            (importImageWithDetect as () -> Unit).invoke()
            dialog.dismiss()
        }

        cameraDialogButton.setOnClickListener {
            val cameraUploadFragment = ReceiptUploadFromCamera.createInstance(promotionId,isRefund)
            // context must be a FragmentActivity, since the camera fragment is shown through its
            // supportFragmentManager; any other Context fails this cast.
            cameraUploadFragment.show((context as FragmentActivity).supportFragmentManager, null)

            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }

}
