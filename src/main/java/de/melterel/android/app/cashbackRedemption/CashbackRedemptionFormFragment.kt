/*
 * A full-screen modal form collects an account holder name, IBAN and BIC for a cashback redemption
 * and passes them to a confirmation dialog. createInstance packs the user data and a wording flag
 * into the arguments bundle, onCreate reads them back, and onViewCreated sets the texts, wires the
 * validators and pre-fills the name. Each field's validation listener writes an input and validity
 * pair into a property whose setter re-checks the submit button. Submitting builds
 * PaymentInformation from the current values and dismisses this fragment when the dialog's
 * callback runs.
 */
package de.melterel.android.app.cashbackRedemption

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import de.elvivio.app.putValue
import de.elvivio.json.JsonUtils
import de.elvivio.widget.ValidatableEditText
import de.melterel.android.R
import de.melterel.android.app.components.ModalFullScreenDialogFragment
import de.melterel.android.model.UserData
import de.melterel.android.util.isValidBIC
import de.melterel.android.util.isValidIBAN
import java.io.Serializable
import kotlin.reflect.KClass

class CashbackRedemptionFormFragment : ModalFullScreenDialogFragment() {

    private var useUpdatePaymentInfoWording: Boolean = false

    private var userData: UserData? = null

    /**
     * Each of the three field properties holds the latest input and whether it passed validation.
     * Assigning any one of them re-checks the button against all three flags. Before the view
     * exists, that check does nothing because view is null.
     */
    private var name: Pair<String, Boolean> = Pair("", false)
        set(value) {
            field = value
            checkSubmitButton(name.second, iban.second, bic.second)
        }

    private var iban: Pair<String, Boolean> = Pair("", false)
        set(value) {
            field = value
            checkSubmitButton(name.second, iban.second, bic.second)
        }

    private var bic: Pair<String, Boolean> = Pair("", false)
        set(value) {
            field = value
            checkSubmitButton(name.second, iban.second, bic.second)
        }

    /**
     * The payment info is rebuilt from the current field values on every read and is always of
     * bank account type, so it reflects whatever was last validated.
     */
    private val paymentInfo: PaymentInformation
        get() {
            return PaymentInformation(
                PaymentInformation.PaymentType.BANK_ACCOUNT,
                name.first,
                iban.first,
                bic.first
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the user data in the form it was stored in: Parcelable, Serializable, primitive or JSON
        userData = arguments?.let { bundle ->
            val data: UserData? = if (bundle.containsKey(USER_DATA_KEY)) {
                // The branch is chosen from UserData's class alone, so the same branch runs on
                // every call. Parcelable is tested first and wins over Serializable if UserData is
                // both. Only a type matching neither falls through to the primitive or JSON
                // readers.
                when {
                    Parcelable::class.java.isAssignableFrom(UserData::class.java) ->
                        bundle.getParcelable<Parcelable>(USER_DATA_KEY) as UserData
                    Serializable::class.java.isAssignableFrom(UserData::class.java) ->
                        bundle.getSerializable(USER_DATA_KEY) as UserData
                    else -> {
                        val kClass: KClass<*> = UserData::class
                        when (kClass) {
                            String::class -> bundle.getString(USER_DATA_KEY) as UserData
                            Int::class -> bundle.getInt(USER_DATA_KEY) as UserData
                            Long::class -> bundle.getLong(USER_DATA_KEY) as UserData
                            Float::class -> bundle.getFloat(USER_DATA_KEY) as UserData
                            Boolean::class -> bundle.getBoolean(USER_DATA_KEY) as UserData
                            else -> JsonUtils.readFromContent(
                                bundle.getString(USER_DATA_KEY),
                                UserData::class.java
                            ) as UserData
                        }
                    }
                }
            } else {
                null
            }
            // A missing key throws, but createInstance always stores one, so only arguments built
            // some other way fail here. If arguments itself is null, userData simply stays null
            // and nothing is thrown.
            data ?: throw IllegalStateException("Bundle value '$USER_DATA_KEY' not found")
        }

        // The flag falls back to false when there are no arguments or the key is absent.
        useUpdatePaymentInfoWording =
            arguments?.getBoolean(SHOULD_UPDATE_PAYMENT_INFO_ONLY_KEY) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_cashback_redemption, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag only switches wording: the title and button texts change, but the fields and
        // validation stay the same.
        val titleId = if (useUpdatePaymentInfoWording) {
            R.string.cashback_redemption_form_title_update_info
        } else {
            R.string.cashback_redemption_form_title
        }
        view.findViewById<TextView>(R.id.toolbar_title).setText(titleId)

        val buttonTextId = if (useUpdatePaymentInfoWording) {
            R.string.cashback_redemption_form_submit_button_update_info
        } else {
            R.string.cashback_redemption_form_submit_button_title
        }
        view.findViewById<Button>(R.id.button_submit)
            .apply {
                setText(buttonTextId)
                setOnClickListener { showInputCheckDialog() }
            }

        // Setup input fields
        val nameEditText = view.findViewById<ValidatableEditText>(R.id.edit_text_name)
        val ibanEditText = view.findViewById<ValidatableEditText>(R.id.edit_text_iban)
        val bicEditText = view.findViewById<ValidatableEditText>(R.id.edit_text_bic)

        // Validators and listeners are attached before the name is pre-filled, so later edits flow
        // through the property setters.
        setupValidatableTextEdits(nameEditText, ibanEditText, bicEditText)

        // Pre-filled value
        val userFullName = "${userData?.firstName} ${userData?.lastName}".trim()
        // The pre-filled name is marked valid when non-blank without waiting for a listener. For
        // example, first name "A" and an empty last name give "A " trimmed to "A", which counts as
        // valid.
        name = Pair(userFullName, userFullName.isNotBlank())
        nameEditText.setText(userFullName)
    }

    private fun checkSubmitButton(
        isNameValidated: Boolean,
        isIbanValidated: Boolean,
        isBicValidated: Boolean
    ) {
        // The button is enabled only while the name, IBAN and BIC flags are all true.
        view?.findViewById<Button>(R.id.button_submit)
            ?.isEnabled = isNameValidated && isIbanValidated && isBicValidated
    }

    private fun showInputCheckDialog() {
        // With no attached context, the tap shows nothing.
        context?.let {
            CheckPaymentInfoDialogHelper.show(
                it,
                paymentInfo
            ) { dismiss() }
        }
    }

    private fun setupValidatableTextEdits(
        nameEditText: ValidatableEditText,
        ibanEditText: ValidatableEditText,
        bicEditText: ValidatableEditText
    ) {
        val context = nameEditText.context

        // Name
        nameEditText.run {
            setInputValidator(
                PaymentInfoInputValidator(
                    context.getString(R.string.cashback_redemption_form_name_validation_error),
                    { input -> input.isNotBlank() }
                )
            )
            // The name is stored exactly as typed, inner spaces included.
            setValidationListener { validationResult ->
                name = Pair(validationResult.input, validationResult.isValid)
            }
        }

        // IBAN
        ibanEditText.run {
            setInputValidator(
                PaymentInfoInputValidator(
                    context.getString(R.string.cashback_redemption_form_iban_validation_error),
                    { input -> isValidIBAN(input) }
                )
            )
            setValidationListener { validationResult ->
                iban = Pair(validationResult.input.replace(" ", ""), validationResult.isValid)
            }
        }

        // BIC
        bicEditText.run {
            setInputValidator(
                PaymentInfoInputValidator(
                    context.getString(R.string.cashback_redemption_form_bic_validation_error),
                    { input -> isValidBIC(input) }
                )
            )
            setValidationListener { validationResult ->
                bic = Pair(validationResult.input.replace(" ", ""), validationResult.isValid)
            }
        }
    }

    companion object {
        private const val SHOULD_UPDATE_PAYMENT_INFO_ONLY_KEY = "CashbackRedemptionIsUpdatePaymentInfoMode"
        private const val USER_DATA_KEY = "CashbackRedemptionUserData"

        @JvmStatic
        @JvmOverloads
        fun createInstance(
            userData: UserData? = null,
            useUpdatePaymentInfoWording: Boolean = false
        ): CashbackRedemptionFormFragment =
            CashbackRedemptionFormFragment().apply {
                // A null userData is replaced with a default UserData(), so the key is always
                // present when onCreate reads it back.
                arguments = Bundle().apply {
                    putValue(
                        USER_DATA_KEY,
                        userData ?: UserData()
                    )
                    putBoolean(
                        SHOULD_UPDATE_PAYMENT_INFO_ONLY_KEY,
                        useUpdatePaymentInfoWording
                    )
                }
            }
    }
}
