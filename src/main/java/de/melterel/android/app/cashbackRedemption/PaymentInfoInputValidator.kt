/*
 * Turns a string predicate into a ValidatableEditText validator, returning the input and trigger
 * event, with errorText attached only when the predicate rejects the input.
 */
package de.melterel.android.app.cashbackRedemption

import de.elvivio.widget.ValidatableEditText

class PaymentInfoInputValidator(private val errorText: String,
                                private val checkValidity: (input: String) -> Boolean)
    : ValidatableEditText.InputValidator {

    override fun validate(input: String, triggerEvent: ValidatableEditText.ValidationTriggerEvent
    ): ValidatableEditText.InputValidationResult {

        return if (checkValidity(input)) {
            ValidatableEditText.InputValidationResult(true, input, triggerEvent, null)
        } else {
            ValidatableEditText.InputValidationResult(false, input, triggerEvent, errorText)
        }
    }
}
