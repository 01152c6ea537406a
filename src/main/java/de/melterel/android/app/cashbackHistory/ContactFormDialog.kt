/*
 * A titleless dialog whose send button follows the message field: text that is blank or only
 * whitespace disables it. A send copies the trimmed text into the shared contact model and posts
 * that model through ApiCalls, with the button disabled while the request runs. A success status
 * shows a toast and dismisses; any other status re-enables the button and shows the error from the
 * response.
 */
package de.melterel.android.app.cashbackHistory

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.model.CashbackContactModel

/**
 * Support form about one receipt or payout: the typed message goes into the model's text and is
 * sent as a support request. The dialog closes once the request succeeds.
 */
class ContactFormDialog(context: Context, private val model: CashbackContactModel) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since a window feature can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_contact_form)

        // Without a deal title, the payout string fills the title format instead.
        findViewById<TextView>(R.id.text_title).text = context.getString(R.string.contact_form_title,
                model.dealTitle ?: context.getString(R.string.contact_form_payout))
        val message = findViewById<EditText>(R.id.edit_text_message)
        val sendButton = findViewById<Button>(R.id.button_send)
        // Checked on every edit, e.g. "  " disables sending and " a" enables it.
        message.doAfterTextChanged { sendButton.isEnabled = !it.isNullOrBlank() }
        findViewById<View>(R.id.button_cancel).setOnClickListener { dismiss() }

        sendButton.setOnClickListener {
            // Disabled at once, so a second tap cannot post the same form again while the request
            // is running.
            sendButton.isEnabled = false
            model.text = message.text.toString().trim()
            ApiCalls().sendContactForm(model) { code, _, error ->
                if (HttpResult.isStatusOK(code)) {
                    Toast.makeText(context, R.string.contact_form_sent, Toast.LENGTH_LONG).show()
                    dismiss()
                } else {
                    // Enabled again so the same text can be resent after the error dialog.
                    sendButton.isEnabled = true
                    ErrorResponse.showErrorDialog(context, error)
                }
            }
        }
    }
}
