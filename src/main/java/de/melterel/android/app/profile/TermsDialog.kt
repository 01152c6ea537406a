/*
 * Modal dialog that shows the acceptance texts from an AcceptanceModel and sends the user's
 * acceptance to the server. The submit button unlocks only when both checkboxes are ticked. A
 * successful request closes the dialog and then either syncs favorites before closing the login
 * dialog or reloads the start fragment. A failed request shows an error and leaves the dialog
 * open.
 */
package de.melterel.android.app.profile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.start.StartFragment
import de.melterel.android.model.AcceptanceModel
import de.melterel.android.model.Branch

/**
 * The dialog responsible for accepting the terms by the user
 */
class TermsDialog(
    context: Context,
    var acceptanceModel: AcceptanceModel,
    var loginDialogFragment: LoginDialogFragment?,
    var ismainActivity: Boolean,
    var startFragment: StartFragment?
) :
    Dialog(context) {

    init {
        // Back press and outside touches cannot close it, so a successful submit is the only way
        // out.
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_terms_condition)
        // Must run after setContentView, because the findViewById lookups resolve against that
        // layout.
        initUI(acceptanceModel, loginDialogFragment)
    }

    private fun initUI(acceptanceModel: AcceptanceModel, loginDialogFragment: LoginDialogFragment?) {
        val checkbox1 = findViewById<CheckBox>(R.id.checkbox1)
        val checkbox2 = findViewById<CheckBox>(R.id.checkBox2)
        val submitBtn = findViewById<Button>(R.id.submitBtn)
        val termSalutationTv = findViewById<TextView>(R.id.terms_dialog_salutation)
        val termStatementTv = findViewById<TextView>(R.id.terms_dialog_statment)
        val termDecIntroTv = findViewById<TextView>(R.id.terms_dialog_intro)
        val termOutroTv = findViewById<TextView>(R.id.terms_dialog_outro)

        termSalutationTv.text = acceptanceModel.salutation
        termStatementTv.text = acceptanceModel.statement
        termDecIntroTv.text = acceptanceModel.declarationIntro
        termOutroTv.text = acceptanceModel.declarationOutro

        // Each listener reads the other box, so unchecking either one disables submit again.
        checkbox1.setOnCheckedChangeListener { compoundButton, isChecked ->
            submitBtn.isEnabled = isChecked && checkbox2.isChecked
        }

        checkbox2.setOnCheckedChangeListener { compoundButton, isChecked ->
            submitBtn.isEnabled = isChecked && checkbox1.isChecked
        }

        submitBtn.setOnClickListener { view ->
            ApiCalls().setAcceptance { status, _, error ->
                if (HttpResult.isStatusOK(status)) {
                    this.dismiss()
                    // The login dialog case wins even when ismainActivity is also true; with
                    // neither, only this dialog closes.
                    when {
                        // sync favorites, then close the login dialog
                        loginDialogFragment != null -> {
                            Branch.syncFavorites {
                                loginDialogFragment.dismiss()
                            }
                        }
                        // refresh the current page
                        ismainActivity -> {
                            // Callers passing ismainActivity true without a login dialog must
                            // supply a non-null startFragment, or this throws.
                            startFragment!!.reload()
                        }
                    }
                } else {
                    ErrorResponse.showErrorDialog(context, error)
                }
            }
        }


    }
}
