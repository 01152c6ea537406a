/*
 * Progress-and-result dialog built on UploadDialog: it inflates the receipt upload layout and
 * shows a waiting text, then later swaps the description for a success message and switches to its
 * end state.
 */
package de.melterel.android.app.profile

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import de.melterel.android.app.receiptUpload.UploadDialog

@SuppressLint("SetTextI18n")

class SuccessDialog(private val activity: Context) : UploadDialog(activity)
{
    private lateinit var textviewDescription : TextView
    private lateinit var textviewLoading : TextView


    /**
     * Builds its own view here and hands it to the overridden initUI, so both lateinit fields are
     * set before showSuccess can be called.
     */
    init {
        val mInflater: LayoutInflater = LayoutInflater.from(activity)
         val view:View = mInflater.inflate(
            de.melterel.android.R.layout.dialog_receipt_upload,
            null
        )
        this.initUI(view )
    }
    override fun initUI(view: View) {
        super.initUI(view)
        textviewDescription = view.findViewById(de.melterel.android.R.id.upload_dialog_description_message)
        textviewLoading = view.findViewById(de.melterel.android.R.id.receipt_dialog_loading_message)
        textviewLoading.setText("Bitte warten ...")
    }
    fun showSuccess(message:String )
    {
        textviewDescription.setText( message )
        this.showEndState( true )

    }

}
