/*
 * Lets the user log in with an email and a password, and links to registration, password reset and
 * an external web page. The field validators always accept the input. They only copy the text into
 * fields and enable the login button once both fields are non-empty. A successful login stores the
 * token and then asks for the terms acceptance. If both terms are accepted, favorites are synced
 * and the dialog closes afterwards; if not, a terms dialog opens. Any failed request shows an
 * error dialog.
 */
package de.melterel.android.app.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.widget.ValidatableEditText;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.api.ErrorResponse;
import de.melterel.android.app.components.ModalFullScreenDialogFragment;
import de.melterel.android.model.AcceptanceModel;
import de.melterel.android.model.Branch;
import de.melterel.android.model.LoginResponse;
import de.melterel.android.tracking.FirebaseTracking;
import de.melterel.android.util.DeviceUtils;

public class LoginDialogFragment extends ModalFullScreenDialogFragment {

    /**
     * Both start empty, so the first updateLoginButton call disables the button until the
     * validators receive text.
     */
    private String password = "";
    private String email = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_login);

        ValidatableEditText emailField = view.findViewById(R.id.edit_text_email);
        ValidatableEditText passwordField = view.findViewById(R.id.edit_text_password);

        final Button loginButton = view.findViewById(R.id.button_login);

        view.findViewById(R.id.login_facebook_text).setOnClickListener(v -> {
            // Opens an external browser page and passes this device's id as the deviceIdentifier
            // query parameter.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cashback.example/migration/?deviceIdentifier=" + new DeviceUtils().getDeviceId(getContext()))));
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the values the validators last stored, not text read from the fields at
                // click time.
                login(email, password);
            }
        });

        emailField.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(String text, ValidatableEditText.ValidationTriggerEvent event) {
                email = text;
                updateLoginButton(loginButton, email, password);
                // Always valid with no error message. The validator is only a hook to capture the
                // text and refresh the button.
                return new ValidatableEditText.InputValidationResult(true, text, event, null);
            }
        });

        passwordField.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(String text, ValidatableEditText.ValidationTriggerEvent event) {
                password = text;
                updateLoginButton(loginButton, email, password);
                return new ValidatableEditText.InputValidationResult(true, text, event, null);
            }
        });

        // Sets the button state before the user types anything.
        updateLoginButton(loginButton, email, password);

        final Button registrationButton = view.findViewById(R.id.button_registration);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegistrationDialogFragment().show(getFragmentManager(), null);
            }
        });

        final Button resetButton = view.findViewById(R.id.button_password_lost);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PasswordForgetFragment().show(getFragmentManager(), null);
            }
        });
    }

    private static void updateLoginButton(Button loginButton, String email, String password) {
        // For example, email "a@b" with an empty password leaves the button disabled.
        loginButton.setEnabled(!email.isEmpty() && !password.isEmpty());
    }

    private void login(String email, String password) {
        // Returns early only when both values are empty.
        if (email.isEmpty() && password.isEmpty()) {
            return;
        }
        new ApiCalls().login(email, password, new APIResultHandler<LoginResponse>() {
            @Override
            public void done(int statusCode, LoginResponse loginResponse, Throwable throwable) {
                if (HttpResult.isStatusOK(statusCode) && loginResponse != null) {
                    // The token is stored before the acceptance request is issued.
                    ApiCalls.setToken(loginResponse.getToken());

                    new ApiCalls().getAcceptance(new APIResultHandler<AcceptanceModel>() {
                        @Override
                        public void done(int statusCode, AcceptanceModel model, Throwable throwable) {
                            if (HttpResult.isStatusOK(statusCode) && model != null) {
                                // If either flag is null, nothing more happens. The dialog stays
                                // open and no message is shown.
                                if (model.getDpr() != null && model.getTos() != null) {
                                    if (model.getDpr() && model.getTos()) {
                                        // The dialog is dismissed only after favorites have
                                        // synced, through the callback passed here.
                                        Branch.syncFavorites(LoginDialogFragment.this::dismiss);
                                    } else {
                                        showTermsDialog(model);
                                    }
                                }
                            } else {
                                // Also reached on an OK status with a null model.
                                ErrorResponse.showErrorDialog(getContext(), throwable);
                            }
                        }
                    });
                } else {
                    ErrorResponse.showErrorDialog(getContext(), throwable);
                }
            }
        });
    }

    private void showTermsDialog(AcceptanceModel model) {
        TermsDialog termsDialog = new TermsDialog(getContext(), model, this, false, null);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starts from the dialog's current window attributes, then widens the window to the full
        // width and fits its height to the content.
        params.copyFrom(termsDialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        termsDialog.show();
        // Applied after show().
        termsDialog.getWindow().setAttributes(params);
    }

    @Override
    public int getTheme() {
        return R.style.Dialog_Theme_Fullscreen;
    }

}
