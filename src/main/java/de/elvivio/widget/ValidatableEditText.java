/*
 * In every constructor, a TextWatcher is attached that runs validate after each change to the
 * text. validate reads the current text and asks the validator for a result, or builds a valid one
 * when there is none. It then shows or clears the error through setError and passes the result to
 * the listener.
 */
package de.elvivio.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that validates its text on every change (typed or set): an invalid input shows the
 * validator's error message, and the listener gets each result. Without a validator every input is
 * valid.
 */
public class ValidatableEditText extends AppCompatEditText {

    /**
     * The only trigger this class itself sends to validators.
     */
    public enum ValidationTriggerEvent {
        TEXT_CHANGED
    }

    public interface InputValidator {
        InputValidationResult validate(String input, ValidationTriggerEvent triggerEvent);
    }

    public interface ValidationListener {
        void onValidation(InputValidationResult result);
    }

    /**
     * Immutable once built. The constructor takes a trigger event, but only validity, input and
     * message can be read back.
     */
    public static class InputValidationResult {

        private final boolean valid;
        private final String input;
        private final String errorMessage;

        public InputValidationResult(boolean valid, String input, ValidationTriggerEvent triggerEvent, String errorMessage) {
            this.valid = valid;
            this.input = input;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public String getInput() {
            return input;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private InputValidator inputValidator;
    private ValidationListener validationListener;

    public ValidatableEditText(Context context) {
        super(context);
        // Every constructor calls init, so the watcher is attached whichever constructor inflation
        // uses.
        init();
    }

    public ValidatableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValidatableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the change, so getText already holds the new text. Text set from XML
                // during the super constructor arrives before this watcher exists and is not
                // validated until the next change.
                validate(ValidationTriggerEvent.TEXT_CHANGED);
            }
        });
    }

    public void setInputValidator(InputValidator inputValidator) {
        // Setting a validator does not re-check the current text; the next change is validated
        // with it.
        this.inputValidator = inputValidator;
    }

    public void setValidationListener(ValidationListener validationListener) {
        this.validationListener = validationListener;
    }

    private void validate(ValidationTriggerEvent event) {
        // A null Editable becomes "", so validators never receive null.
        String input = getText() == null ? "" : getText().toString();
        InputValidationResult result = inputValidator != null
                ? inputValidator.validate(input, event)
                : new InputValidationResult(true, input, event, null);
        // setError(null) clears the error, so an invalid result with a null message shows no error
        // either.
        setError(result.isValid() ? null : result.getErrorMessage());
        // The listener hears every result, valid or not, after the error has been updated.
        if (validationListener != null) validationListener.onValidation(result);
    }
}
