/*
 * Shows a user's profile in a full-screen dialog. Name and email are read-only. The birthdate can
 * be picked only when none is stored. The remittee, IBAN and BIC switch from plain text to edit
 * fields when tapped. Edits set the two update flags and enable the save button; saving sends the
 * birthdate and/or payment update through ApiCalls. Both callbacks share pendingUpdates and
 * updateFailed to decide when to hide the progress bar and dismiss. The IBAN is checked locally
 * with mod 97 on each change, and on the Done action the server check fills in the BIC.
 */
package de.melterel.android.app.profile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import de.elvivio.http.HttpResult;
import de.elvivio.widget.ValidatableEditText;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.api.ErrorResponse;
import de.melterel.android.app.cashbackRedemption.PaymentInformation;
import de.melterel.android.app.components.FullScreenDialogFragment;
import de.melterel.android.model.UserData;
import de.melterel.android.tracking.FirebaseTracking;
import de.melterel.android.util.Keyboard;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class UserDataFragment extends FullScreenDialogFragment implements View.OnClickListener {

    private static final String ARG_USER_DATA = "UserData";
    private static final String ARG_PAYMENT_INFO = "PaymentInfo";

    /**
     * Set only by the birthdate validation listener, so it is true only while the last validation
     * passed; a successful save clears it so the birthdate is not sent again.
     */
    boolean isBirthdateUpdated = false;
    /**
     * Each bank-field watcher overwrites this with whether its own field is non-empty, so it
     * reflects only the field changed most recently; a successful payment save clears it.
     */
    boolean isBankAccountUpated = false;
    /** Requests of the last save still on their way, and whether one of them failed. */
    private int pendingUpdates;
    private boolean updateFailed;

    /**
     * Both objects travel as Serializable arguments; onViewCreated requires both, so the fragment
     * has to be built through this method.
     */
    public static UserDataFragment createInstance(UserData userData, PaymentInformation paymentInformation) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_USER_DATA, userData);
        bundle.putSerializable(ARG_PAYMENT_INFO, paymentInformation);

        final UserDataFragment fragment = new UserDataFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_data, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FirebaseTracking.getInstance().trackScreen(getActivity(), R.string.tracking_screen_user_data);

        // requireArguments throws when no arguments were set, and requireNonNull throws when
        // either entry is absent.
        final UserData userData = (UserData) Objects.requireNonNull(requireArguments().getSerializable(ARG_USER_DATA));
        final PaymentInformation paymentInformation = (PaymentInformation) Objects.requireNonNull(requireArguments().getSerializable(ARG_PAYMENT_INFO));

        setText(v, R.id.text_firstname, userData.getFirstName());
        setText(v, R.id.text_lastname, userData.getLastName());
        setText(v, R.id.text_email, userData.getEmail());

        v.findViewById(R.id.button_reset_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdatePasswordFragment();
            }
        });

        initBankData(v, paymentInformation, userData);
    }

    private void showUpdatePasswordFragment() {
        UpdatePasswordFragment.createInstance().show(getParentFragmentManager(), null);
    }

    @SuppressWarnings("SameParameterValue")
    private static void setText(View parentView, int id, String text) {
        final View view = parentView.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Fills the read-only bank views, wires the birthdate field, the delete button, the three bank
     * edit fields and the save button; the listeners capture the local views, so this must run
     * once per created view.
     */
    private void initBankData(View v, PaymentInformation paymentInformation, UserData userData) {
        final TextView empfrageText = v.findViewById(R.id.empfanger);
        final EditText empfrageTextEdit = v.findViewById(R.id.empfanger_edit);
        final TextView ibanText = v.findViewById(R.id.iban);
        final EditText ibanTextEdit = v.findViewById(R.id.iban_edit);
        final TextView bicText = v.findViewById(R.id.bic);
        final EditText bicTextEdit = v.findViewById(R.id.bic_edit);
        final ProgressBar progressBar = v.findViewById(R.id.progress_bar);
        empfrageText.setText(paymentInformation.getRemittee());
        ibanText.setText(paymentInformation.getIban());
        bicText.setText(paymentInformation.getBic());
        // Tapping any of the three read-only bank views goes to onClick, which swaps all three to
        // their edit fields at once.
        empfrageText.setOnClickListener(this);
        ibanText.setOnClickListener(this);
        bicText.setOnClickListener(this);
        ValidatableEditText editText = v.findViewById(R.id.birthdate_text);
        Button saveButton = v.findViewById(R.id.button_save);

        // With no stored birthdate the field gets an edit icon, a date picker and an age
        // validator; otherwise the stored date only appears as a hint, e.g. 3 March 1990 as
        // "03.03.1990".
        if (userData.getBirthDate() == null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext(), R.drawable.ic_menu_edit), null);
            // Looks up the same birthdate view again, so editText still refers to that field, now
            // with the picker attached.
            editText = createBirthdayPicker(v);
            setBirthdayValidator(editText);
            editText.setValidationListener(new ValidatableEditText.ValidationListener() {
                @Override
                public void onValidation(ValidatableEditText.InputValidationResult result) {
                    // The save button and the flag follow the latest validation result, so only a
                    // valid birthdate is sent.
                    saveButton.setEnabled(result.isValid());
                    isBirthdateUpdated = result.isValid();
                }
            });
        } else {
            editText.setHint(DateFormat.format("dd.MM.yyyy", userData.getBirthDate()).toString());
        }

        TextView deleteAccountBtn = v.findViewById(R.id.btn_delete_account);
        deleteAccountBtn.setOnClickListener(view -> {
            new DeleteAccountDialog(getContext())
                    .show();
        });

        empfrageTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save becomes enabled on any change, even when the field was just emptied and the
                // flag went false.
                isBankAccountUpated = s.length() != 0;
                saveButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ibanTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isBankAccountUpated = s.length() != 0;
                saveButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke, so a partly typed IBAN already gets the error.
                if (!isIbanValid(s.toString())) {
                    ibanTextEdit.setError("IBAN not valid, please enter a valid one");
                }
            }
        });

        // Only the Done action is consumed; other actions return false so the system handles them.
        ibanTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Keyboard.hideKeyboard(v);
                    // On success with a BIC, the BIC field is filled and its error cleared; with
                    // no BIC it is emptied, and that setText passes through the BIC watcher,
                    // setting the bank flag from the new length.
                    new ApiCalls().isValidIban(ibanTextEdit.getText().toString(), (status, iban, errorResponse) -> {
                        if (HttpResult.isStatusOK(status)) {
                            if (iban != null) {
                                if (iban.getBic() != null) {
                                    bicTextEdit.setText(iban.getBic());
                                    bicTextEdit.setError(null);
                                }
                                else {
                                    bicTextEdit.setText("");
                                }
                            }
                        } else {
                            ErrorResponse.showErrorDialog(getContext(), errorResponse);
                        }
                    });

                    return true;
                }
                return false;
            }
        });
        bicTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isBankAccountUpated = s.length() != 0;
                saveButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateBic(s.toString())) {
                    bicTextEdit.setError(getResources().getString(R.string.cashback_redemption_form_bic_validation_error));
                }
            }
        });

        final ValidatableEditText finalEditText = editText;
        // Birthdate and payment updates can both be sent. The dialog closes once the last answer
        // is in and none failed; a saved part is not sent again.
        saveButton.setOnClickListener(view -> {
            // Counts the requests about to be sent, e.g. both flags true gives 2: the first answer
            // lowers it to 1 and does nothing more, the second lowers it to 0, hides the bar and
            // dismisses if neither failed. With no flag set, nothing is sent and the bar stays
            // hidden.
            pendingUpdates = (isBirthdateUpdated ? 1 : 0) + (isBankAccountUpated ? 1 : 0);
            updateFailed = false;
            progressBar.setVisibility(pendingUpdates > 0 ? View.VISIBLE : View.GONE);
            if (isBirthdateUpdated) {
                // The text is what the picker wrote in the default locale's date format;
                // updateBirthdate parses it back.
                updateBirthdate(finalEditText.getText().toString(), progressBar);
            }
            if (isBankAccountUpated) {
                String empfrage = empfrageTextEdit.getText().toString();
                String iban = ibanTextEdit.getText().toString();
                String bic = bicTextEdit.getText().toString();
                // The update is built from the three edit fields, not from the PaymentInformation
                // passed in.
                updatePaymentInfo(
                        new PaymentInformation(PaymentInformation.PaymentType.BANK_ACCOUNT, empfrage, iban, bic), progressBar);
            }
        });
    }

    /**
     * Checks the IBAN with the mod 97 check digit method.
     *
     * @param iban the IBAN to verify.
     * @return True when the IBAN is valid
     */
    private boolean isIbanValid(String iban) {
        // Only the trimmed length is checked first: 15 to 34 characters.
        iban = iban.trim();
        if (iban.length() < 15 || iban.length() > 34) {
            return false;
        }

        // Moves the first four characters, the country code and check digits, to the end, as the
        // mod 97 check requires.
        String newIBANNumber = iban.substring(4) + iban.substring(0, 4);
        long total = 0L;

        for (int i = 0; i < newIBANNumber.length(); i++) {
            // getNumericValue gives 0–9 for digits and 10–35 for letters A–Z in either case; other
            // characters give a negative value and are rejected.
            int charValue = Character.getNumericValue(newIBANNumber.charAt(i));
            if (charValue < 0 || charValue > 35) {
                return false;
            }
            // letters count as two digits, digits as one; the running total is reduced mod 97 to stay small
            total = charValue > 9 ? (100 * total + charValue) : (10 * total + charValue);
            // Reducing here keeps the remainder mod 97 unchanged while keeping the next step far
            // below long overflow: at most 999999999 × 100 + 35. Example: a total of 5 followed by
            // 'D' (13) becomes 513.
            if (total > 999999999) {
                total = total % 97L;
            }
        }
        // A correct IBAN leaves remainder 1 after the rearrangement.
        return (total % 97L == 1);
    }

    /**
     * Validates the entered BIC.
     *
     * @param bic the BIC to verify
     * @return True when BIC is valid
     */
    private boolean validateBic(String bic) {
        // A null BIC is rejected.
        if (bic == null) {
            return false;
        }
        // Only the length is checked: 8 characters, or 11 with branch code
        return bic.length() == 8 || bic.length() == 11;
    }

    private void updatePaymentInfo(PaymentInformation paymentInfo, ProgressBar progressBar) {
        // The counter drops before the status check, so failed answers also count toward
        // completion.
        new ApiCalls().sendUpdatePaymentInfoRequest(paymentInfo, (status, response, errorResponse) -> {
            if (--pendingUpdates == 0) progressBar.setVisibility(View.GONE);
            if (HttpResult.isStatusOK(status)) {
                isBankAccountUpated = false;
                // Only the last answer may dismiss, and only when no request of this save failed;
                // on failure the flag stays set, so the next save sends the payment again.
                if (pendingUpdates == 0 && !updateFailed) dismiss();
            } else {
                updateFailed = true;
                ErrorResponse.showErrorDialog(getContext(), errorResponse);
            }
        });
    }

    /**
     * Receives the root view from onClick, hides the three read-only containers, shows their edit
     * containers and focuses the remittee field; the edit fields are not prefilled here.
     */
    void showBankEditText(View view) {
        LinearLayout ibankToShow = view.findViewById(R.id.container_iban);
        LinearLayout ibanTextEditToShow = view.findViewById(R.id.container_iban_edit);
        LinearLayout bicToShow = view.findViewById(R.id.container_bic);
        LinearLayout bicEditToShow = view.findViewById(R.id.container_bic_edit);
        LinearLayout empfrageTextToShow = view.findViewById(R.id.container_empfrage);
        LinearLayout empfrageTextEditToShow = view.findViewById(R.id.container_empfrage_edit);

        final EditText empfrageTextEdit = view.findViewById(R.id.empfanger_edit);

        ibankToShow.setVisibility(View.GONE);
        ibanTextEditToShow.setVisibility(View.VISIBLE);
        bicToShow.setVisibility(View.GONE);
        bicEditToShow.setVisibility(View.VISIBLE);
        empfrageTextToShow.setVisibility(View.GONE);
        empfrageTextEditToShow.setVisibility(View.VISIBLE);

        empfrageTextEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // The three bank views share one action, so any of them opens all edit fields.
        switch (v.getId()) {
            case R.id.empfanger:
                showBankEditText(v.getRootView());
                break;
            case R.id.iban:
                showBankEditText(v.getRootView());
                break;
            case R.id.bic:
                showBankEditText(v.getRootView());
                break;
        }
    }

    /**
     * The calendar starts at the current date and keeps the last picked date, so reopening the
     * picker starts from it.
     */
    private ValidatableEditText createBirthdayPicker(View parentView) {
        final ValidatableEditText editText = parentView.findViewById(R.id.birthdate_text);
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.DATE, dayOfMonth);
                // DatePicker months are 0-based like Calendar.MONTH, so the value is stored
                // unchanged.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.YEAR, year);
                updateLabel();
            }

            void updateLabel() {
                // The label uses the default locale's date format, the same text updateBirthdate
                // later parses.
                editText.setText(SimpleDateFormat.getDateInstance().format(myCalendar.getTime()));
            }
        };
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        return editText;
    }

    private void setBirthdayValidator(ValidatableEditText editText) {
        // Invalid when StringValidation.isValidAge rejects the input for the limit of 16; the
        // result carries the input, the trigger and the error text.
        editText.setInputValidator(new ValidatableEditText.InputValidator() {
            @Override
            public ValidatableEditText.InputValidationResult validate(String input, ValidatableEditText.ValidationTriggerEvent triggerEvent) {
                boolean valid = true;
                String error = null;
                int ageLimit = 16; //Check: Minimum age must be 16

                if (!StringValidation.isValidAge(input, ageLimit)) {
                    valid = false;
                    error = "Dies ist ein Pflichtfeld";
                }
                return new ValidatableEditText.InputValidationResult(valid, input, triggerEvent, error);
            }
        });
    }

    private void updateBirthdate(String birthdate, ProgressBar progressBar) {
        // Turns the displayed date back into a Date and sends it as yyyy-MM-dd, e.g. 3 March 1990
        // becomes "1990-03-03".
        final Date birthDate = StringValidation.parseDateString(birthdate);
        final SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String date = myFormat.format(birthDate);
        new ApiCalls().updateBirthDate(date,
                (status, response, errorResponse) -> {
                    // Same counting as the payment callback: the counter drops on every answer,
                    // and only the last successful answer with no failure dismisses the dialog.
                    if (--pendingUpdates == 0) progressBar.setVisibility(View.GONE);
                    if (HttpResult.isStatusOK(status)) {
                        isBirthdateUpdated = false;
                        if (pendingUpdates == 0 && !updateFailed) dismiss();
                    } else {
                        updateFailed = true;
                        ErrorResponse.showErrorDialog(getContext(), errorResponse);
                    }
                });
    }

}
