/*
 * Renders a lookup form whose fields come from the hosting LookupActivity's lookupManager. On
 * submit it validates and converts the entered values and sends them through LookupViewModel's
 * requestLookUp on an IO coroutine. Two LiveData streams from the view model feed back into the
 * fragment. lookupResult copies HIDDEN field values from the returned JSON into
 * lookupManager.formValues, and lookupStatus drives a progress dialog, then either finishes the
 * activity, navigates to the OTP screen or shows an error dialog. Date and gender fields are never
 * typed into: a date picker or a choice list fills them, and a gender choice's index is kept in
 * the field layout's tag.
 */
package io.talbevo.sdk.lookup.view

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.ActionOnlyNavDirections
import androidx.viewbinding.ViewBindings
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import app.identity.TalbevoBaseActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import app.identity.ApiErrorHandler
import app.identity.ClearableTextInputEditText
import app.identity.FieldInput
import app.identity.FieldType
import app.identity.FormField
import app.identity.LookupFormBinding
import app.identity.requestLookUp
import app.identity.LookupViewModel
import app.identity.LookupViewModelFactory
import app.identity.MaskedTextWatcher
import app.identity.OcrStatus
import app.identity.R
import app.identity.Status
import app.identity.StringMapTypeToken
import app.identity.ToolbarBinding
import app.identity.TraceExecutor
import app.identity.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Must be hosted by a LookupActivity: almost every step casts activity to it, and tracing and
 * error handling also cast it to TalbevoBaseActivity, so any other host fails with
 * ClassCastException.
 */
class LookupFormFragment : Fragment() {

    companion object {
        /**
         * Zero, used as every field margin, as the defStyleAttr of the date and gender EditTexts,
         * and as the message argument to showFieldError when that argument is ignored.
         */
        const val DEFAULT_INT = 0
    }

    /**
     * Scoped to this fragment and built by a factory from the SDK's networkRequestManager;
     * observeViewModel subscribes to its lookupResult and lookupStatus.
     */
    val viewModel: LookupViewModel by viewModels(
        factoryProducer = {
            LookupViewModelFactory(TalbevoSDK.appContainer.networkRequestManager)
        }
    )

    /**
     * The error dialog last shown by showLookupError, kept so the dialog's own button can dismiss
     * it.
     */
    var dialog: Dialog? = null
    /**
     * Set in onCreateView and read with !! everywhere after, so nothing may touch it before the
     * view exists.
     */
    var binding: LookupFormBinding? = null
    /**
     * One entry per rendered field, in the order of lookupManager.currentFields; onSubmitClick
     * walks it and compares its size with the count of valid values.
     */
    val fieldViews: ArrayList<FieldInput> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as LookupActivity).showSystemBars()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.fragment_lookup_form, null, false)
        // Bind the form views; a missing one is reported by its resource name
        var id = R.id.btnSubmit
        // Lookups run in the order submit button, container, title, toolbar, and id is reassigned
        // before each one, so on fall-through it holds the first view not found.
        val btnSubmit = ViewBindings.findChildViewById<Button>(view, id)
        if (btnSubmit != null) {
            id = R.id.container
            val formContainer = ViewBindings.findChildViewById<LinearLayout>(view, id)
            if (formContainer != null) {
                id = R.id.title
                val title = ViewBindings.findChildViewById<TextView>(view, id)
                if (title != null) {
                    id = R.id.toolbar
                    val toolbar = ViewBindings.findChildViewById<View>(view, id)
                    if (toolbar != null) {
                        val toolbarBinding = ToolbarBinding.bind(toolbar)
                        // The inflated root must be a LinearLayout, or this cast throws.
                        binding = LookupFormBinding(
                            view as LinearLayout,
                            btnSubmit,
                            formContainer,
                            title,
                            toolbarBinding
                        )
                        return binding!!.root
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observers are tied to viewLifecycleOwner, so they stop with this view and are attached
        // again when the view is recreated.
        observeViewModel()

        binding!!.toolbar.backButton.setOnClickListener {
            onBackButtonClick(it)
        }

        binding!!.btnSubmit.setOnClickListener {
            onSubmitClick(it)
        }

        // documentType.description is used as a string resource id.
        binding!!.title.text =
            getString((activity as LookupActivity).lookupManager.documentType.description)

        // A view made again for the same fragment renders its fields anew, without the old ones.
        fieldViews.clear()
        (activity as LookupActivity).lookupManager.currentFields
            .forEach { formField: FormField ->
                when (formField.type) {
                    // STRING and NUMBER build the same clearable field; NUMBER differs only in its
                    // watcher class and a numeric input type.
                    FieldType.STRING -> {
                        val editText = ClearableTextInputEditText(
                            ContextThemeWrapper(
                                context,
                                R.style.uq_lookup_text_field_style
                            )
                        )

                        // A null maxLength leaves the field unlimited while typing; onSubmitClick
                        // still checks both length bounds.
                        formField.maxLength?.let {
                            editText.filters = arrayOf(InputFilter.LengthFilter(it))
                        }

                        // fieldViews keeps this TextInputLayout, not the EditText, and values are
                        // read back through its editText.
                        val textInputLayout = TextInputLayout(requireActivity())
                        textInputLayout.addView(editText)
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        ViewUtils.dpToPx(15)
                        params.setMargins(
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT
                        )

                        textInputLayout.layoutParams = params
                        // label is a string resource id.
                        editText.hint = getString(formField.label)

                        editText.onEditorAction(EditorInfo.IME_ACTION_NEXT)

                        // The field's format is passed as the watcher's mask; how the text is
                        // masked is decided inside MaskedTextWatcher.
                        editText.addTextChangedListener(
                            TextFieldWatcher(
                                editText,
                                textInputLayout,
                                formField.format
                            )
                        )

                        binding!!.container.addView(textInputLayout)

                        fieldViews.add(FieldInput(formField, textInputLayout))
                    }

                    FieldType.NUMBER -> {
                        val editText = ClearableTextInputEditText(
                            ContextThemeWrapper(
                                context,
                                R.style.uq_lookup_text_field_style
                            )
                        )

                        formField.maxLength?.let {
                            editText.filters = arrayOf(InputFilter.LengthFilter(it))
                        }

                        val textInputLayout = TextInputLayout(requireActivity())
                        textInputLayout.addView(editText)
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        ViewUtils.dpToPx(15)
                        params.setMargins(
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT
                        )

                        textInputLayout.layoutParams = params
                        editText.hint = getString(formField.label)

                        editText.addTextChangedListener(
                            NumberFieldWatcher(
                                editText,
                                textInputLayout,
                                formField.format
                            )
                        )

                        // Brings up a digits keyboard; the value is still read and sent as a
                        // string.
                        editText.inputType = InputType.TYPE_CLASS_NUMBER

                        binding!!.container.addView(textInputLayout)

                        fieldViews.add(FieldInput(formField, textInputLayout))
                    }

                    // Date fields cannot take focus, so no keyboard opens; a tap opens the date
                    // picker, which writes the formatted date into the field.
                    FieldType.DATE -> {
                        val editText: EditText = EditText(
                            ContextThemeWrapper(
                                context,
                                R.style.uq_lookup_text_field_style
                            ), null, DEFAULT_INT
                        )
                        val textInputLayout = TextInputLayout(requireActivity())
                        textInputLayout.addView(editText)
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        ViewUtils.dpToPx(15)
                        params.setMargins(
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT
                        )

                        textInputLayout.layoutParams = params
                        // Calendar icon at the end side of the field, the right side in
                        // left-to-right layouts.
                        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            resources.getDrawable(R.drawable.calendar_icon, null),
                            null
                        )

                        editText.hint = getString(formField.label)
                        editText.addTextChangedListener(
                            CalendarFieldWatcher(
                                editText,
                                textInputLayout,
                                formField.format
                            )
                        )

                        editText.isSingleLine = true
                        editText.isFocusable = false
                        editText.isFocusableInTouchMode = false
                        // With focus disabled, this click is the only way the field gets a value.
                        editText.setOnClickListener {
                            onDateFieldClick(textInputLayout, it)
                        }

                        binding!!.container.addView(textInputLayout)

                        fieldViews.add(FieldInput(formField, textInputLayout))
                    }

                    // Gender works like the date field but opens a list dialog; the index of the
                    // choice goes into textInputLayout.tag, and the visible text is only for the
                    // user. Types other than these four, HIDDEN among them, get no view and never
                    // enter fieldViews.
                    FieldType.GENDER -> {
                        val editText: EditText = EditText(
                            ContextThemeWrapper(
                                context,
                                R.style.uq_lookup_text_field_style
                            ), null, DEFAULT_INT
                        )
                        val textInputLayout = TextInputLayout(requireActivity())
                        textInputLayout.addView(editText)
                        val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        ViewUtils.dpToPx(15)
                        params.setMargins(
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT,
                            DEFAULT_INT
                        )
                        textInputLayout.layoutParams = params

                        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            resources.getDrawable(R.drawable.arrow_down_icon, null),
                            null
                        )

                        editText.hint = getString(formField.label)
                        editText.addTextChangedListener(
                            ArrowFieldWatcher(
                                editText,
                                textInputLayout,
                                formField.format
                            )
                        )

                        editText.isFocusable = false
                        editText.isFocusableInTouchMode = false
                        editText.setOnClickListener {
                            onGenderFieldClick(textInputLayout, it)
                        }

                        binding!!.container.addView(textInputLayout)
                        fieldViews.add(FieldInput(formField, textInputLayout))
                    }

                    else -> {}
                }
            }
    }

    /**
     * Must run after the view exists, since viewLifecycleOwner throws before onCreateView has
     * returned a view.
     */
    fun observeViewModel() {
        viewModel.lookupResult.observe(viewLifecycleOwner, this::forwardFormData)
        viewModel.lookupStatus.observe(viewLifecycleOwner, this::forwardStatus)
    }

    /**
     * Parses the result as a JSON object of string to string, then asks lookupManager.next() for
     * the next step's fields. For each HIDDEN field whose name is a key in the result, it stores
     * that value in lookupManager.formValues. For example, a result of {"ref":"A1"} with a next
     * step holding a HIDDEN field named ref sets formValues["ref"] to "A1", while a visible field
     * named ref is left alone.
     */
    private fun forwardFormData(data: String?) {
        val map: Map<String, String> = Gson().fromJson(
            data ?: "",
            StringMapTypeToken().type
        )
        val fields: List<FormField> =
            (activity as LookupActivity).lookupManager.next()
        if (fields.isNotEmpty()) {
            for (field in fields) {
                val fieldName = field.name
                if (map.containsKey(fieldName) && field.type == FieldType.HIDDEN) {
                    (activity as LookupActivity).lookupManager.formValues[fieldName] =
                        map[fieldName] ?: ""
                }
            }
        }
    }

    /**
     * Maps each status step to a screen action. LOADING shows a progress dialog in
     * childFragmentManager, DONE finishes the activity or moves on, and ERROR dismisses the dialog
     * and hands the error to ApiErrorHandler.
     */
    private fun forwardStatus(status: Status) {
        when (status.step) {
            OcrStatus.LOADING -> {
                // onSubmitClick posts LOADING just before the request starts, so this dialog is up
                // while the request runs.
                CustomProgressDialog.ProgressDialogManager.showProgress(
                    childFragmentManager,
                    getString(R.string.uq_lookup_check_sending_status)
                )
            }

            OcrStatus.DONE -> {
                // With no following step the activity finishes with RESULT_OK and an empty intent.
                // Otherwise the flow moves on to the OTP screen, without this screen's progress dialog.
                if ((activity as LookupActivity).lookupManager.next().isEmpty()) {
                    val resultIntent = Intent()
                    activity?.setResult(Activity.RESULT_OK, resultIntent)
                    activity?.finish()
                } else {
                    CustomProgressDialog.ProgressDialogManager.dismissCurrent()
                    (activity as LookupActivity).navController.navigate(
                        ActionOnlyNavDirections(
                            R.id.action_lookup_to_otp
                        )
                    )
                }
            }

            OcrStatus.ERROR -> {
                CustomProgressDialog.ProgressDialogManager.dismissCurrent()
                // An ERROR status is expected to carry its error; a null one throws here.
                val error = status.error!!
                val handler = ApiErrorHandler(requireContext())
                // shouldShowError = false shows no toast. A null result means the handler did not end
                // the activity, and only then does an ApiException get the lookup dialog.
                val errorStatus = handler.handleError(
                    requireActivity() as TalbevoBaseActivity,
                    error,
                    shouldShowError = false
                )
                if (errorStatus == null) {
                    // Errors that are not ApiException get nothing beyond what the handler itself
                    // did.
                    when (error) {
                        is ApiException -> {
                            showLookupError(error)
                        }
                    }
                }
            }
        }
    }

    private fun onBackButtonClick(view: View) {
        // Delegates to the activity's back handling; the clicked view is not used.
        activity?.onBackPressed()
    }

    /**
     * Builds each field's value by type. For GENDER, tag 0 becomes M and any other index becomes
     * F. DATE is converted from the display format to the field's own dateFormat, and other types
     * take the text as typed. Every field is validated and has its error shown or cleared, so all
     * errors appear at once. Only when every field passes does it trace the start, store the
     * values and launch the request.
     */
    private fun onSubmitClick(view: View) {
        // LinkedHashMap keeps the fieldViews order in the values that are stored and sent.
        val formValues = LinkedHashMap<String, String>()

        fieldViews.forEach { fieldView ->
            val field = fieldView.field
            val inputLayout = fieldView.inputLayout
            val finalValue = when (field.type) {
                FieldType.GENDER -> {
                    // The tag is the position set by showGenderDialog; an untouched field has no
                    // tag, gives an empty string and so fails validation.
                    inputLayout.tag?.let { gender -> if (gender.toString().toInt() == 0) "M" else "F" }
                        .orEmpty()
                }

                FieldType.DATE -> {
                    // For example, with a display format of dd/MM/yyyy and a field dateFormat of
                    // yyyy-MM-dd, 05/03/1990 becomes 1990-03-05. Text that does not match the
                    // display format makes parse throw ParseException.
                    if (inputLayout.editText?.text.toString().isNotEmpty()) {
                        SimpleDateFormat(
                            getString(R.string.uq_lookup_date_format_text),
                            Locale.ENGLISH
                        ).parse(inputLayout.editText?.text.toString())?.let {
                            SimpleDateFormat(field.dateFormat, Locale.ENGLISH).format(it)
                        } ?: inputLayout.editText?.text.toString()
                    } else inputLayout.editText?.text.toString()
                }

                else -> inputLayout.editText?.text.toString()
            }

            // Length is checked before trimming and space removal. With a minLength of 11, "123
            // 456 7890" (12 characters) passes and is stored as "1234567890" (10 characters),
            // while "12345678 9" (10 characters) fails.
            val isValid = finalValue.isNotEmpty() &&
                    ((field.minLength == null || finalValue.length >= field.minLength) &&
                            (field.maxLength == null || finalValue.length <= field.maxLength))

            if (!isValid) {
                // feedback is the string resource id of the message shown under the field.
                showFieldError(inputLayout, true, field.feedback)
            } else {
                showFieldError(inputLayout, false, DEFAULT_INT)
                // Removes every space, not only those at the ends.
                formValues[field.name] = finalValue.trim().replace(" ", "")
            }
        }

        // Any invalid field leaves formValues short, so nothing is sent and the error texts stay
        // on screen. Duplicate field names also make the sizes differ, since a later value
        // replaces an earlier one.
        if (formValues.size != fieldViews.size) return

        // Records the lookup start in two places: it submits the trace to the TraceExecutor and
        // passes it to the SDK's traceRecorder with the activity's token.
        Trace(
            (activity as LookupActivity).sessionId,
            TraceCategory.LOOKUP,
            TraceEvent.START,
            TraceStatus.SUCCESS,
            TracePage.LOOKUP,
            documentType = (activity as LookupActivity).lookupManager.documentType
        ).let {
            TraceExecutor.getInstance().submit(it)
            TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, it)
        }
        (activity as LookupActivity).lookupManager.formValues = formValues.toMutableMap()
        // Token, session id and endpoint are read here on the main thread, so the IO coroutine
        // does not reach into the activity.
        val token = (activity as LookupActivity).token
        val sessionId = (activity as LookupActivity).sessionId
        val endpoint = (activity as LookupActivity).lookupManager.endpoint
        // Posting LOADING is what brings up the progress dialog through forwardStatus.
        viewModel.lookupStatus.postValue(Status(OcrStatus.LOADING, null))
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // Runs in viewModelScope, so the request continues if only the view is destroyed and
            // is cancelled when the view model is cleared.
            viewModel.requestLookUp(token, sessionId, endpoint, formValues)
        }
    }

    private fun onDateFieldClick(textInputLayout: TextInputLayout, view: View) {
        // onSubmitClick parses date fields with this same display format, so the picker's output
        // has to parse back with it.
        val dateFormat = getString(R.string.uq_lookup_date_format_text)
        showDatePicker(textInputLayout, requireContext(), dateFormat)
    }

    private fun onGenderFieldClick(textInputLayout: TextInputLayout, view: View) {
        // Option order matters: position 0 is submitted as M and any other position as F.
        showGenderDialog(
            R.array.uq_lookup_gender_options,
            textInputLayout,
            requireContext()
        )
    }

    /**
     * With error true, errorMessage must be a valid string resource id; with false it is ignored.
     * Clearing also removes the edit text's own error and its compound drawables, which takes away
     * the calendar or arrow icon on date and gender fields.
     */
    fun showFieldError(layout: TextInputLayout, error: Boolean, errorMessage: Int) {
        if (error) {
            layout.isErrorEnabled = true
            layout.error = getString(errorMessage)
        } else {
            layout.isErrorEnabled = false
            layout.error = null

            layout.editText?.let {
                it.error = null
                it.setCompoundDrawables(null, null, null, null)
            }
        }
    }

    /**
     * Fills a shared alert layout with a message chosen from errorMessage and shows it as a
     * non-cancelable dialog. It then records a COMPLETE/FAILURE trace whose status code follows
     * the same three cases as the message.
     */
    fun showLookupError(exception: ApiException) {
        val view = layoutInflater.inflate(
            R.layout.uq_core_alert_scan,
            null
        )

        view.findViewById<TextView>(R.id.title).visibility = View.GONE

        // ID_NOT_FOUND and INVALID_INPUT get lookup-specific texts; any other message is mapped to
        // a string by ApiErrorHandler.toErrorStringRes.
        view.findViewById<TextView>(R.id.description).text = when (exception.errorMessage) {
            "ID_NOT_FOUND" -> {
                getString(R.string.uq_lookup_error_id_not_found)
            }

            "INVALID_INPUT" -> {
                getString(R.string.uq_lookup_error_invalid_input)
            }

            else -> {
                getString(ApiErrorHandler.toErrorStringRes(exception))
            }
        }
        view.findViewById<Button>(R.id.btnContinue).also {
            it.setOnClickListener { view -> onAlertDismissClick(view) }
            it.text = getString(R.string.uq_lookup_alert_btn)
        }

        Dialog(
            requireActivity(),
            R.style.uq_dialog_theme
        ).apply {
            setContentView(view)
            // Back press cannot close it, so the button through onAlertDismissClick is the way
            // out.
            setCancelable(false)
            // A transparent window lets only the inflated layout's own background show.
            window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }.also {
            // Kept so onAlertDismissClick can reach the dialog that is showing.
            this.dialog = it
            it.show()
        }

        Trace(
            (activity as LookupActivity).sessionId,
            TraceCategory.LOOKUP,
            TraceEvent.COMPLETE,
            TraceStatus.FAILURE,
            TracePage.LOOKUP,
            documentType = (activity as LookupActivity).lookupManager.documentType,
            statusCode = when {
                exception.errorMessage.equals("ID_NOT_FOUND") -> {
                    TraceStatusCode.LOOKUP_ID_NOT_FOUND
                }

                exception.errorMessage.equals("INVALID_INPUT") -> {
                    TraceStatusCode.LOOKUP_INVALID_INPUT
                }

                else -> {
                    TraceStatusCode.UNEXPECTED_ERROR
                }
            }
        ).let {
            TraceExecutor.getInstance().submit(it)
            TalbevoSDK.appContainer.traceRecorder.record((activity as TalbevoBaseActivity).token, it)
        }
    }

    private fun onAlertDismissClick(view: View) {
        dialog?.dismiss()
    }

    /**
     * Opens on today's date each time, whatever the field already holds. A chosen date is
     * formatted with dateFormat in the device's default locale. The field's error is then cleared
     * and its text set, which also runs its CalendarFieldWatcher.
     */
    fun showDatePicker(
        textInputLayout: TextInputLayout,
        context: Context,
        dateFormat: String
    ) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(
            ContextThemeWrapper(
                context,
                R.style.uq_lookup_date_picker_style
            ),
            { _, selectedYear, selectedMonth, selectedDay ->
                val selectedDate = Calendar.getInstance()
                // The picker's month is zero-based like Calendar's, so it is passed through
                // unchanged; the time of day stays at the current time.
                selectedDate.set(selectedYear, selectedMonth, selectedDay)
                val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
                val formattedDate: String = formatter.format(selectedDate.time)
                showFieldError(textInputLayout, false, DEFAULT_INT)
                textInputLayout.editText?.setText(formattedDate)
            },
            year,
            month,
            day
        ).show()
    }

    fun showGenderDialog(
        optionsRes: Int,
        textInputLayout: TextInputLayout,
        context: Context
    ) {
        // The options come from the layout's resources, and the tapped position indexes this same
        // array.
        val genderOptions = textInputLayout.resources.getStringArray(optionsRes)
        val arrayAdapter = GenderOptionsAdapter(
            context,
            genderOptions,
            R.layout.uq_dialog_item,
            R.id.text_view
        )

        AlertDialog.Builder(context).setAdapter(
            arrayAdapter
        ) { _, position ->
            val selectedGender = genderOptions[position]
            // Setting the text runs the field's ArrowFieldWatcher before the tag below is updated.
            textInputLayout.editText?.setText(selectedGender)
            showFieldError(textInputLayout, false, DEFAULT_INT)
            textInputLayout.tag = position
        }.create().show()
    }


    /**
     * Each row layout must hold divider_view and text_view. The divider is hidden on the last row
     * only, so with three options rows 0 and 1 show it and row 2 does not.
     */
    class GenderOptionsAdapter(
        context: Context,
        items: Array<String?>,
        resource: Int,
        textViewResourceId: Int
    ) : ArrayAdapter<String?>(context, resource, textViewResourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View = super.getView(position, convertView, parent)
            view.findViewById<View>(R.id.divider_view)
                .setVisibility(if (position < count - 1) View.VISIBLE else View.GONE)
            return view
        }
    }

    /**
     * Adds no behaviour to MaskedTextWatcher; attached to STRING fields.
     */
    class TextFieldWatcher(
        editText: ClearableTextInputEditText,
        textInputLayout: TextInputLayout,
        mask: String?
    ) : MaskedTextWatcher(editText, textInputLayout, mask)

    /**
     * Adds no behaviour to MaskedTextWatcher; attached to NUMBER fields.
     */
    class NumberFieldWatcher(
        editText: ClearableTextInputEditText,
        textInputLayout: TextInputLayout,
        mask: String?
    ) : MaskedTextWatcher(editText, textInputLayout, mask)

    /**
     * Adds no behaviour to MaskedTextWatcher; attached to GENDER fields, whose text is set from
     * the choice dialog.
     */
    class ArrowFieldWatcher(
        text: EditText,
        textInputLayout: TextInputLayout,
        mask: String?
    ) : MaskedTextWatcher(text, textInputLayout, mask)

    /**
     * Adds no behaviour to MaskedTextWatcher; attached to DATE fields, whose text is set from the
     * date picker.
     */
    class CalendarFieldWatcher(
        text: EditText,
        textInputLayout: TextInputLayout,
        mask: String?
    ) : MaskedTextWatcher(text, textInputLayout, mask)
}
