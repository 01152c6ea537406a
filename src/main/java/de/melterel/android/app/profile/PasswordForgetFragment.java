/*
 * Asks the API to send a password reset email for the entered address. The field's validator
 * stores the text, marks it invalid with an error message when it is not a valid email address,
 * and enables the reset button only for a valid address. On an OK response, a success dialog opens
 * if this fragment is still attached; any other status shows an error dialog.
 */
package de.melterel.android.app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.widget.ValidatableEditText;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.api.ErrorResponse;
import de.melterel.android.app.components.ModalFullScreenDialogFragment;
import de.melterel.android.tracking.FirebaseTracking;

public class PasswordForgetFragment extends ModalFullScreenDialogFragment {

    /**
     * Starts empty, which is not a valid address, so the button starts disabled.
     */
    private String email = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_forget, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_password_forget);

        ValidatableEditText emailText = view.findViewById(R.id.edit_text_email);

        final View buttonReset = view.findViewById(R.id.button_reset_password);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword(email);
            }
        });

        emailText.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(String text, ValidatableEditText.ValidationTriggerEvent event) {
                String errorMessage = null;
                boolean isValid = true;
                email = text;
                // An invalid address still gets stored, but it is flagged with a message and keeps
                // the button disabled.
                if (!StringValidation.isValidEmailAddress(email)) {
                    errorMessage = "Bitte gib eine g\u00fcltige E-Mail Adresse ein";
                    isValid = false;
                }
                updateResetButton(buttonReset, email);
                return new ValidatableEditText.InputValidationResult(isValid, email, event, errorMessage);
            }
        });

        // Sets the button state before any input.
        updateResetButton(buttonReset, email);
    }

    private static void updateResetButton(View buttonReset, String email) {
        buttonReset.setEnabled(StringValidation.isValidEmailAddress(email));
    }

    private void resetPassword(String email) {
        // Guards the call; the button's state normally already requires a valid address.
        if (email.isEmpty()) {
            return;
        }
        new ApiCalls().resetPassword(email, new APIResultHandler<Void>() {
            @Override
            public void done(int statusCode, Void aVoid, Throwable throwable) {
                if (HttpResult.isStatusOK(statusCode)) {
                    // The response can arrive after the fragment has been detached, when
                    // getActivity() would return null.
                    if (isAdded()) {
                        // Shown through the activity's fragment manager rather than this
                        // fragment's.
                        new PasswordResetSuccessFragment().show(getActivity().getSupportFragmentManager(), null);
                    }
                } else {
                    ErrorResponse.showErrorDialog(getContext(), throwable);
                }
            }
        });
    }

    @Override
    public int getTheme() {
        return R.style.Dialog_Theme_Fullscreen;
    }

}
