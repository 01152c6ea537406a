/*
 * Full-screen modal for setting a new password. The new-password field carries a validator whose
 * result switches the submit button on or off. A click then compares it with the confirmation
 * field and starts the request only on a match. changePassword shows a SuccessDialog as a progress
 * indicator, whose dismissal also closes this fragment, and routes the server result either to a
 * success message or to error displays.
 */
package de.melterel.android.app.profile

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import de.elvivio.http.HttpResult
import de.elvivio.widget.ValidatableEditText
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.components.ModalFullScreenDialogFragment

class UpdatePasswordFragment : ModalFullScreenDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_update_password, container
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    fun initView(view: View) {
        val passwordEditText = view.findViewById<ValidatableEditText>(R.id.edit_text_new_password)
        val passswordConfirmEditText = view.findViewById<EditText>(R.id.edit_text_confirm_new_password)
        val btnSubmit = view.findViewById<Button>(R.id.button_submit)

        setPasswordValidator(passwordEditText)

        // Submit state follows the latest validation result of the new-password field only; its
        // state before the first validation comes from the layout.
        passwordEditText.setValidationListener(object : ValidatableEditText.ValidationListener {
            override fun onValidation(validationResult: ValidatableEditText.InputValidationResult) {
                btnSubmit.isEnabled = validationResult.isValid
            }
        })

        btnSubmit.setOnClickListener {
            // The confirmation field is checked only here, on click; a mismatch marks that field
            // and sends nothing, leaving the fragment open.
            if( passswordConfirmEditText.text.toString() != passwordEditText.text.toString()) {
                passswordConfirmEditText.error = resources.getString(R.string.change_password_not_matching_error )
            } else {
                changePassword( passwordEditText.text.toString() )
            }
        }
    }

    private fun setPasswordValidator(editText: ValidatableEditText) {
        editText.setInputValidator(object : ValidatableEditText.InputValidator {
            override fun validate(
                passwordInput: String,
                validationTriggerEvent: ValidatableEditText.ValidationTriggerEvent
            )
                    : ValidatableEditText.InputValidationResult {
                // The actual rule lives in StringValidation; the text below is just the error
                // attached to a failing result.
                return if (!StringValidation.isValidSecurePassword(passwordInput)) {
                    ValidatableEditText.InputValidationResult(
                        false,
                        passwordInput,
                        validationTriggerEvent,
                        "Das Passwort muss mindestens 8 Zeichen lang sein und mindestens ein Zeichen der folgenden Zeichenketten erhalten a-z, A-Z, 0-9"
                    )

                } else {
                    // A valid result carries no error message.
                    ValidatableEditText.InputValidationResult(
                        true, passwordInput, validationTriggerEvent, null
                    )
                }
            }
        })
    }

    @SuppressLint("WrongConstant")
    private fun changePassword(password: String) {
        // show progress dialog
        val progressDialog = SuccessDialog( requireContext()  )
        // Any dismissal of the progress dialog, by the user or by code, also closes this fragment.
        progressDialog.setOnDismissListener {
            dismiss()
        }
        progressDialog.show()
        // request password change
        ApiCalls().ChangePassword( password) { status, _, error ->
            if (HttpResult.isStatusOK(status)) {
                val msg = resources.getString( R.string.change_password_success_message )
                progressDialog.showSuccess( msg  )
                dismiss()

            } else {
                // On failure the error appears twice, in the progress dialog and in a separate
                // dialog; the fragment stays open until the progress dialog is dismissed.
                progressDialog.showError( error )
                ErrorResponse.showErrorDialog(
                    requireContext(),
                    error
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun createInstance() = UpdatePasswordFragment()
    }
}
