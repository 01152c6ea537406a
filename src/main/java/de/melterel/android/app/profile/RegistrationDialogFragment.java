/*
 * Registration form shown as a full-screen dialog. Each input field has a validator, and its
 * validation listener copies the accepted value into one shared RegistrationData object, or clears
 * that value to null when the input is rejected. After every such change, updateRegisterButton
 * recomputes from those stored values and the terms checkbox whether the register button is
 * enabled. A click on the button adds the device identifier and sends the collected data through
 * ApiCalls.register. On success this dialog closes and RegistrationSuccessFragment is shown;
 * otherwise an error dialog appears.
 */
package de.melterel.android.app.profile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.widget.UrlMovementMethod;
import de.elvivio.widget.ValidatableEditText;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.api.ErrorResponse;
import de.melterel.android.app.components.CachingWebViewDialogFragment;
import de.melterel.android.app.components.ModalFullScreenDialogFragment;
import de.melterel.android.model.RegistrationData;
import de.melterel.android.tracking.FacebookTracking;
import de.melterel.android.tracking.FirebaseTracking;
import de.melterel.android.util.DeviceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Used to display a form to register a new user.
 */
public class RegistrationDialogFragment extends ModalFullScreenDialogFragment {

    /**
     * Terms checkbox with no data field of its own; its checked state is read directly each time
     * the button state is recomputed.
     */
    private CheckBox agb_check_box;
    /**
     * Marketing checkbox; its state only feeds the consent flag and plays no part in whether
     * registration is possible.
     */
    private CheckBox marketing_check_box;
    /**
     * Form data built up field by field; it is created in onViewCreated, so every listener and
     * updateRegisterButton rely on onViewCreated having run first.
     */
    private RegistrationData registrationCredentials;
    /**
     * Kept as a field because updateRegisterButton and the salutation listener toggle it long
     * after onViewCreated returns.
     */
    private Button button_register;

    public RegistrationDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_registration);

        final ValidatableEditText edit_text_first_name = view.findViewById(R.id.edit_text_first_name);
        final ValidatableEditText edit_text_last_name = view.findViewById(R.id.edit_text_last_name);
        final ValidatableEditText edit_text_email = view.findViewById(R.id.edit_text_email);
        final ValidatableEditText edit_text_password = view.findViewById(R.id.edit_text_password);
        // The birthday field opens a date picker on click instead of being typed into, and the
        // picker writes the formatted date back into the field.
        final ValidatableEditText edit_text_birthday = createBirthdayPicker(view);
        TextView text_agb = view.findViewById(R.id.text_agb);
        button_register = view.findViewById(R.id.button_register);
        agb_check_box = view.findViewById(R.id.checkbox_accept_agb);
        marketing_check_box = view.findViewById(R.id.checkbox_accept_marketing);

        // Must exist before createSalutationSpinner runs and before the validation listeners are
        // attached, since their callbacks write into it.
        registrationCredentials = new RegistrationData();

        createSalutationSpinner(view);

        // Handle clicks on the links inside the terms text
        text_agb.setMovementMethod(new UrlMovementMethod(new UrlMovementMethod.OnUrlClickedCallback() {
            @Override
            public void onUrlClicked(String url) {
                // The privacy and terms links are matched by exact string against the configured
                // URLs and shown inside the app, each with a bundled raw resource passed alongside
                // the remote URL.
                if (url.equals(getString(R.string.privacy_url))){
                    LegalFragment.createInstance(
                            url,
                            LegalFragment.getUrlForRawFile(getContext(), R.raw.datenschutz),
                            "Datenschutz",
                            true
                    ).show(getFragmentManager(), null);
                } else if (url.equals(getString(R.string.terms_url))){
                    CachingWebViewDialogFragment.createInstance(
                            url,
                            CachingWebViewDialogFragment.getUrlForRawFile(getContext(), R.raw.nutzungsbedingungen),
                            "Nutzungsbedingungen")
                            .show(getFragmentManager(), null);
                } else {
                    // Any other link goes to whichever activity handles ACTION_VIEW for that URI.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
        }));

        // All five fields follow the same pattern: the validator decides, the listener stores the
        // accepted value or null, then the button is recomputed, so a field that turns invalid
        // immediately disables registration.
        setNotEmptyValidator(edit_text_first_name);
        edit_text_first_name.setValidationListener(new ValidatableEditText.ValidationListener() {
            @Override
            public void onValidation(ValidatableEditText.InputValidationResult result) {
                if(result.isValid()) {
                    registrationCredentials.setFirstName(result.getInput());
                } else {
                    registrationCredentials.setFirstName(null);
                }
                updateRegisterButton();
            }
        });

        setNotEmptyValidator(edit_text_last_name);
        edit_text_last_name.setValidationListener(new ValidatableEditText.ValidationListener() {
            @Override
            public void onValidation(ValidatableEditText.InputValidationResult result) {
                if(result.isValid()) {
                    registrationCredentials.setLastName(result.getInput());
                } else {
                    registrationCredentials.setLastName(null);
                }
                updateRegisterButton();
            }
        });

        setEmailAddressValidator(edit_text_email);
        edit_text_email.setValidationListener(new ValidatableEditText.ValidationListener() {
            @Override
            public void onValidation(ValidatableEditText.InputValidationResult result) {
                if(result.isValid()) {
                    registrationCredentials.setEmailAddress(result.getInput());
                } else {
                    registrationCredentials.setEmailAddress(null);
                }
                updateRegisterButton();
            }
        });

        setBirthdayValidator(edit_text_birthday);
        edit_text_birthday.setValidationListener(new ValidatableEditText.ValidationListener() {
            @Override
            public void onValidation(ValidatableEditText.InputValidationResult result) {
                if(result.isValid()) {
                    // The validated text is parsed again with the same locale date format to store
                    // a Date; updateRegisterButton only checks that this Date is non-null.
                    Date date = StringValidation.parseDateString(result.getInput());
                    registrationCredentials.setBirthdayDate(date);
                } else {
                    registrationCredentials.setBirthdayDate(null);
                }
                updateRegisterButton();
            }
        });

        setPasswordValidator(edit_text_password);
        edit_text_password.setValidationListener(new ValidatableEditText.ValidationListener() {
            @Override
            public void onValidation(ValidatableEditText.InputValidationResult result) {
                if(result.isValid()) {
                    registrationCredentials.setPassword(result.getInput());
                } else {
                    registrationCredentials.setPassword(null);
                }
                updateRegisterButton();
            }
        });

        // Only toggles the button; acceptance of the terms is not written into the form data.
        agb_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateRegisterButton();
            }
        });

        // Consent is stored on every toggle; if the box is never touched, the value stays whatever
        // RegistrationData starts with.
        marketing_check_box.setOnCheckedChangeListener((buttonView, isChecked) -> {
            registrationCredentials.setMarketingConsent(isChecked);
        });

        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The device identifier is added only at submit time, not while the form is being
                // filled in.
                registrationCredentials.setIdentifier(new DeviceUtils().getDeviceId(getContext()));
                // Taken now: the answer may come after this form was closed.
                final FragmentManager fragmentManager = getParentFragmentManager();
                // Asynchronous request; the handler may run after the form is gone, which is why
                // the fragment manager was captured beforehand.
                new ApiCalls().register(registrationCredentials, new APIResultHandler<Void>() {
                    @Override
                    public void done(int statusCode, Void result, Throwable error) {
                        // On success the entered email address is logged with a register event,
                        // the form is dismissed, and the success dialog is shown through the
                        // captured manager.
                        if (HttpResult.isStatusOK(statusCode)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("email", registrationCredentials.getEmailAddress());
                            FacebookTracking.getInstance().logEvent("register", bundle);

                            RegistrationDialogFragment.this.dismiss();
                            RegistrationSuccessFragment registrationSuccessFragment
                                    = new RegistrationSuccessFragment();
                            // Closing the success dialog calls dismiss on this form a second time.
                            registrationSuccessFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    RegistrationDialogFragment.this.dismiss();
                                }
                            });
                            registrationSuccessFragment.show(fragmentManager, null);

                        } else {
                            // Any status outside the OK range shows an error dialog built from the
                            // Throwable passed to done, using the clicked view's context.
                            ErrorResponse.showErrorDialog(view.getContext(), error);
                        }
                    }
                });
            }
        });

        // Runs once while every data field is still null, so the button starts disabled.
        updateRegisterButton();
    }

    /**
     * Returns the birthday field after wiring it to a DatePickerDialog. The Calendar is shared by
     * the picker callback and the click handler, so reopening the picker starts at the last chosen
     * date, or at today on first use.
     */
    private ValidatableEditText createBirthdayPicker(View view) {
        final Calendar myCalendar = Calendar.getInstance();
        final ValidatableEditText editText = view.findViewById(R.id.text_view_birthday_picker);
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker and Calendar both count months from zero, so the month passes through
                // unchanged.
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.YEAR, year);

                updateLabel();
            }

            private void updateLabel() {
                // Uses the default locale's default date style; StringValidation.parseDateString
                // uses the same format, which lets this text be parsed back into a Date.
                DateFormat dateInstance = SimpleDateFormat.getDateInstance();
                editText.setText(dateInstance.format(myCalendar.getTime()));
            }
        };

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each click and seeded from the shared Calendar.
                new DatePickerDialog(
                        getContext(),
                        date,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        return editText;
    }

    private void setPasswordValidator(ValidatableEditText edit_text_password) {
        edit_text_password.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(
                    String input,
                    ValidatableEditText.ValidationTriggerEvent eventType) {
                // Rejected input gets an error message and accepted input leaves it null; the
                // result always carries the raw input and trigger event so the listener can store
                // the value.
                boolean isValid = StringValidation.isValidSecurePassword(input);
                String errorMessage = null;
                if (!isValid) {
                    errorMessage = getString(R.string.input_field_email_error_incorrect_password);
                }
                return new ValidatableEditText.InputValidationResult(isValid, input, eventType, errorMessage);
            }
        });
    }

    private void setBirthdayValidator(ValidatableEditText edit_text_birthday) {
        edit_text_birthday.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(
                    String input,
                    ValidatableEditText.ValidationTriggerEvent eventType){
                // Requires the parsed date to lie at least 16 years before now; text that cannot
                // be parsed also fails, and both cases show the same required-field message.
                boolean isValid = StringValidation.isValidAge(input, 16);
                String errorMessage = null;
                if(!isValid) {
                    errorMessage = "Dies ist ein Pflichtfeld";
                }
                return new ValidatableEditText.InputValidationResult(isValid, input, eventType, errorMessage);
            }
        });
    }

    private void setNotEmptyValidator(ValidatableEditText editText) {
        editText.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(
                    String input,
                    ValidatableEditText.ValidationTriggerEvent eventType){
                // Whitespace-only input counts as non-empty and passes.
                boolean isValid = !input.isEmpty();
                String errorMessage = null;
                if(!isValid) {
                    errorMessage = "Dies ist ein Pflichtfeld";
                }
                return new ValidatableEditText.InputValidationResult(isValid, input, eventType, errorMessage);
            }
        });
    }

    private void setEmailAddressValidator(ValidatableEditText edit_text_email) {
        edit_text_email.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(
                    String input,
                    ValidatableEditText.ValidationTriggerEvent eventType){
                // Delegates to StringValidation, which rejects empty input before matching the
                // platform email pattern.
                boolean isValid = StringValidation.isValidEmailAddress(input);
                String errorMessage = null;
                if(!isValid) {
                    errorMessage = "Bitte gib eine gültige E-Mail Adresse ein";

                }
                return new ValidatableEditText.InputValidationResult(isValid, input, eventType, errorMessage);
            }
        });
    }

    /**
     * Fills the salutation spinner with a placeholder at position 0 followed by three options, and
     * maps each selection onto the form data; onViewCreated ignores the returned spinner.
     */
    private android.widget.Spinner createSalutationSpinner(View view) {
        android.widget.Spinner spinner = view.findViewById(R.id.spinner_salutation);

        java.lang.String[] spinnerArray = { "Anrede", requireContext().getResources().getString(R.string.gender_woman), requireContext().getResources().getString(R.string.gender_man), "Divers" };
        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(spinnerArray));
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<String>(this.getContext(), R.layout.spinner_item, arrayList) {
            @Override
            public boolean isEnabled(int position){
                // The placeholder at position 0 cannot be picked from the drop-down list.
                if(position == 0){
                    return false;
                }
                else{
                    return true;
                }
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                // Drop-down rows follow the same colour rule as the selected view: the white_02
                // colour for the placeholder and black for real options.
                if(position == 0){
                    mTextView.setTextColor(getContext().getResources().getColor(R.color.white_02));
                }
                else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };

        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The callback can arrive without a view; in that case nothing is stored or
                // recomputed.
                if(view != null) {
                    TextView selectedText = view.findViewById(R.id.text_view_spinner_item);
                    // Position 0 stores null and disables the button; the updateRegisterButton
                    // call below then sets the button again from the fields that method checks.
                    if(position == 0){
                        selectedText.setTextColor(getContext().getResources().getColor(R.color.white_02));
                        button_register.setEnabled(false);
                        registrationCredentials.setSalutation(null);
                    } else if(position == 3){
                        selectedText.setTextColor(Color.BLACK);
                        registrationCredentials.setSalutation("");
                    }
                    else{
                        selectedText.setTextColor(Color.BLACK);
                         registrationCredentials.setSalutation(selectedText.getText().toString());
                    }
                    updateRegisterButton();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(adapter);
        return spinner;
    }


    /**
     * Enables the button only when a birthday Date, an email, a first name, a last name and a
     * password are stored and the terms box is checked; TextUtils.isEmpty treats null and empty
     * alike, which matches the listeners storing null for invalid input.
     */
    private void updateRegisterButton() {
        boolean enableButton = (
                registrationCredentials.getBirthdayDate() != null &&
                        !TextUtils.isEmpty(registrationCredentials.getEmailAddress()) &&
                        !TextUtils.isEmpty(registrationCredentials.getFirstName()) &&
                        !TextUtils.isEmpty(registrationCredentials.getLastName()) &&
                        !TextUtils.isEmpty(registrationCredentials.getPassword()) &&
                        agb_check_box.isChecked());

        button_register.setEnabled(enableButton);
    }

    private boolean allInputFieldsValid() {
        return false;
    }



    /**
     * Same full-screen dialog style as ToInboxFragment.
     */
    @Override
    public int getTheme() {
        return R.style.Dialog_Theme_Fullscreen;
    }
}
