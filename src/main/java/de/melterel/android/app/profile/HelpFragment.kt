/*
 * Full-screen form for help or contact requests. createInstance puts a FormType into the
 * arguments, and onCreate reads it back and keeps it as a string. initUI then shows either a
 * contact variant, which hides a card and a section header, or a help variant. The send button
 * checks that all five text fields are filled, that the email matches the platform email pattern
 * and that a salutation is chosen. It then builds a HelpFormModel and posts it while a
 * SuccessDialog is shown; the dialog later receives the success message or the error.
 */
package de.melterel.android.app.profile

import android.os.Bundle
import android.os.Parcelable
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import de.elvivio.http.HttpResult
import de.elvivio.json.JsonUtils
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.components.ModalFullScreenDialogFragment
import de.melterel.android.model.FormType
import de.melterel.android.model.HelpFormModel
import de.melterel.android.util.DeviceUtils
import java.io.Serializable

class HelpFragment: ModalFullScreenDialogFragment() {

    /**
     * onCreate sets this to the FormType's toString. When the fragment has no arguments, type
     * stays null and this becomes the string "null", which initUI treats as the help variant.
     */
    private var formType: String = ""

    companion object {
        private const val FORM_TYPE: String = "FormType"

        @JvmStatic
        fun createInstance(type: FormType): HelpFragment {

            val args = Bundle()
            // The value is stored with putSerializable, so FormType is Serializable, and
            // onCreate's second branch reads it unless FormType is also Parcelable.
            args.putSerializable(FORM_TYPE, type)

            val fragment = HelpFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // read the form type from the arguments; a missing value is an error when arguments exist
        val args = arguments
        var type: FormType? = null
        if (args != null) {
            if (args.containsKey(FORM_TYPE)) {
                // The Bundle getter is chosen by FormType's runtime type. Parcelable is checked
                // first, then Serializable, and otherwise the value is parsed from a JSON string.
                type = when {
                    Parcelable::class.java.isAssignableFrom(FormType::class.java) ->
                        args.getParcelable<Parcelable>(FORM_TYPE) as FormType
                    Serializable::class.java.isAssignableFrom(FormType::class.java) ->
                        args.getSerializable(FORM_TYPE) as FormType
                    else ->
                        JsonUtils.readFromContent(args.getString(FORM_TYPE), FormType::class.java) as FormType
                }
            }
            // This throws IllegalStateException when arguments exist but lack the key. With no
            // arguments at all, the check is skipped.
            checkNotNull(type) { "Bundle value '$FORM_TYPE' not found" }
        }
        formType = type.toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI(view)

    }

    private fun initToolbar(view: View){
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)

        toolbar.navigationIcon?.setTint(
                requireContext().resources.getColor(R.color.white01)
        )

        toolbar.setNavigationOnClickListener { dismiss() }
    }

    private fun initUI(view: View){

        val salutationRadioGroup  = view.findViewById<RadioGroup>(R.id.salutation_help_rg)
        val maleRadioBt  = view.findViewById<RadioButton>(R.id.radio1)
        val femaleRadioBt  = view.findViewById<RadioButton>(R.id.radio2)
        val firstNameET = view.findViewById<EditText>(R.id.first_name_help_et)
        val lastNameET = view.findViewById<EditText>(R.id.last_name_help_et)
        val emailET = view.findViewById<EditText>(R.id.email_help_et)
        val subjectET = view.findViewById<EditText>(R.id.subject_help_et)
        val messageET = view.findViewById<EditText>(R.id.message_help_et)
        val sendBT = view.findViewById<Button>(R.id.send_help_bt)
        val section = view.findViewById<TextView>(R.id.textView8)
        val cardView = view.findViewById<CardView>(R.id.cardView3)
        val title = view.findViewById<TextView>(R.id.title)

        // Only FORM_CONTACT's string selects the contact variant. Every other value, including
        // "null", gets the help variant.
        if(formType == FormType.FORM_CONTACT.toString()){
            cardView.visibility = View.GONE
            section.visibility = View.GONE
            title.text = requireActivity().resources.getString(R.string.profile_section_contact_text)
        }else{
            section.text = requireActivity().resources.getString(R.string.help_dialog_section_header)
            cardView.visibility = View.VISIBLE
            title.text = requireActivity().resources.getString(R.string.profile_section_help_text)
        }


        initToolbar(view)

        // Each hasText call sets or clears the error on its own field. Because && short-circuits,
        // checking stops at the first empty field, so the fields after it keep whatever error
        // state an earlier attempt left.
        sendBT.setOnClickListener {

            //Firstname - Required
            //Lastname - Required
            //Email - Required
            //Subject - Required
            //Message - Required
            if(hasText(firstNameET)
                    && hasText(lastNameET)
                    && hasText(emailET)
                    && hasText(subjectET)
                    && hasText(messageET)){

                // The pattern is matched against the untrimmed text, so an address with
                // surrounding spaces passes hasText but fails here.
                if(!Patterns.EMAIL_ADDRESS.matcher(emailET.text).matches()){
                    emailET.error = requireActivity().resources.getString(R.string.input_field_email_error_invalid_email)
                    return@setOnClickListener
                }else{
                    emailET.error = null
                }

                if(salutationRadioGroup.checkedRadioButtonId == -1){
                    // no radio buttons are checked
                    Toast.makeText(context, requireActivity().resources.getString(R.string.gender_choose_error_message)
                            , Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }


                // The check above guarantees one button is checked, so any choice other than the
                // male button yields the woman string.
                val salutation = if(maleRadioBt.isChecked) requireContext().resources.getString(R.string.gender_man)
                else requireContext().resources.getString(R.string.gender_woman)

                val deviceId = DeviceUtils().getDeviceId(context)


                val helpFormModel = HelpFormModel(
                        formType,
                        salutation,
                        firstNameET.text.toString(),
                        lastNameET.text.toString(),
                        emailET.text.toString(), deviceId,
                        subjectET.text.toString(),
                        messageET.text.toString())

                sendForm(helpFormModel)

            }
        }
    }

    /**
     * The error is cleared first, so a field fixed since the last attempt loses its message. Input
     * made only of whitespace counts as empty.
     */
    private fun hasText(v: EditText): Boolean{

        val text: String = v.text.toString().trim()

        v.error = null

        if(text.isEmpty()) {
            v.error = requireContext().resources.getString(R.string.empty_field_error_message)
            return false
        }
        return true
    }

    private fun sendForm(helpFormModel: HelpFormModel){

        // The dialog is shown before the request starts. Its dismiss listener dismisses this
        // fragment too, however the dialog is closed.
        val dialog = SuccessDialog(
                requireContext()
        )
        dialog.setOnDismissListener {
            dismiss()
        }
        dialog.show()

        ApiCalls().sendHelpForm(helpFormModel){
            httpStatus, response, error ->
            if(HttpResult.isStatusOK(httpStatus)){
                // On success, both the response and its value are asserted non-null, and the
                // fragment is dismissed right after the message is passed to the dialog.
                dialog.showSuccess(response!!.value!!.successMessage.toString())
                dismiss()

            }else{
                dialog.showError(error)
                // On failure the error goes to the shown dialog and to a separate error dialog.
                // context!! throws if the fragment is no longer attached when the response
                // arrives.
                ErrorResponse.showErrorDialog(context!!, error)
            }
        }
    }

    override fun getTheme(): Int = R.style.Dialog_Theme_Fullscreen
}
