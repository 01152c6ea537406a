/*
 * Confirmation dialog for deleting the account. The confirm button follows the switch, and a click
 * sends the delete request. On an OK status the dialog closes, the stored token is cleared and the
 * app's launch activity is started again in a fresh task. Any other status shows an error dialog
 * and leaves this dialog open.
 */
package de.melterel.android.app.profile

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse

class DeleteAccountDialog(context: Context): Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.dialog_delete_account)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        initUI()

    }

    private fun initUI() {

        val switch = this.findViewById<SwitchCompat>(R.id.dialog_delete_account_switch)
        val confirmButton = this.findViewById<Button>(R.id.dialog_delete_account_button)

        // Until the switch first changes, the button keeps whatever enabled state the inflated
        // layout gives it.
        switch.setOnCheckedChangeListener { _, isChecked ->
            confirmButton.isEnabled = isChecked
        }

        confirmButton.setOnClickListener {
            ApiCalls().deleteAccount { statusCode, _, error ->
                if (HttpResult.isStatusOK(statusCode)) {
                    dismiss()
                    logoutAndRestartApp()
                }else {
                    ErrorResponse.showErrorDialog(context, error)
                }
            }
        }

    }

    private fun logoutAndRestartApp() {
        ApiCalls.setToken(null)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // makeRestartActivityTask builds an intent that clears the existing task, so the launch
        // activity starts as its new root after the token is gone.
        val restartIntent = Intent.makeRestartActivityTask(intent.component)
        context.startActivity(restartIntent)
    }

}
