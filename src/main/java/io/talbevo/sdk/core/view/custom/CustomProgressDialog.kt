package io.talbevo.sdk.core.view.custom

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBindings
import app.identity.ProgressDialogBinding
import app.identity.R

/**
 * A dialog fragment that shows a loading message.
 *
 * @see [DialogFragment]
 */
class CustomProgressDialog : DialogFragment() {
    private var timer: CountDownTimer? = null

    companion object ProgressDialogManager {
        /**
         * Holds the last dialog added here, so dismissCurrent needs no fragment manager; onDetach
         * clears it.
         */
        private var current: CustomProgressDialog? = null

        /**
         * Updates the message of the dialog found under the tag "dialog", shows it again when it
         * was dismissed and makes it current, or adds a new, non-cancelable dialog with the given
         * message under that tag.
         */
        fun showProgress(fragmentManager: FragmentManager, message: String) {
            val ft = fragmentManager.beginTransaction()
            // A fragment already registered under the tag "dialog" must be a DialogFragment, or
            // the cast below throws.
            val prev = fragmentManager.findFragmentByTag("dialog")
            if (prev != null) {
                // Before the dialog's view exists this is null; the "title" argument gives the
                // message to the view it makes when shown again.
                prev.view?.findViewById<TextView>(R.id.tvMessage)?.text = message
                prev.arguments?.putString("title", message)
                if (!prev.isAdded) (prev as DialogFragment).show(fragmentManager, "dialog")
                current = prev as CustomProgressDialog
            } else {
                ft.addToBackStack(null)
                val newFragment = CustomProgressDialog().apply {
                    arguments = Bundle().apply {
                        // Kept as an argument so onViewCreated can read it, including after the
                        // fragment is recreated.
                        putString("title", message)
                    }
                    isCancelable = false
                    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.uq_loading_dialog_style)
                }
                ft.add(newFragment, "dialog")
                current = newFragment

            }
            ft.commit()
        }

        fun dismissCurrent() {
            // Does nothing when no dialog is current. The dismissed dialog stops being current, as
            // one dismissed before it was attached is attached as not dismissed and would be
            // dismissed again, after its screen has stopped.
            current?.dismiss()
            current = null
        }
    }

    /**
     * When the fragment is created, its style is set.
     *
     * @param savedInstanceState: If the fragment is being re-created from a previous saved state, this is the state, otherwise, it is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set again here so a dialog recreated by the framework, which bypasses showProgress,
        // keeps the loading style.
        setStyle(STYLE_NO_TITLE, R.style.uq_loading_dialog_style)
    }

    /**
     * Called to create the fragment's view hierarchy.
     *
     * @param inflater: The LayoutInflater object that can be used to inflate the fragment's view hierarchy.
     * @param container: The parent view that the fragment's view hierarchy will be attached to, or null if it should not be attached to any parent view.
     * @param savedInstanceState: If the fragment is being re-created from a previous saved state, this is the state, otherwise, it is null.
     * @return The view hierarchy of the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.uq_core_fragment_custom_progress_dialog, null, false)
        val layout = view as RelativeLayout
        val tvMessage = R.id.tvMessage
        // Fails at once, naming the resource, if the layout lacks tvMessage.
        val messageView = ViewBindings.findChildViewById<TextView>(view, tvMessage)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(tvMessage))
        val binding = ProgressDialogBinding(layout, layout, messageView)
        return binding.root
    }

    /**
     * Called when the fragment's view hierarchy is being removed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer along with the view, so onFinish never writes to a destroyed TextView.
        timer?.cancel()
        timer = null
    }

    /**
     * Called when the fragment is being detached from its parent activity.
     */
    override fun onDetach() {
        super.onDetach()
        timer?.cancel()
        current = null
    }

    /**
     * Called immediately after onCreateView().
     *
     * @param view: The view hierarchy of the fragment.
     * @param savedInstanceState: If the fragment is being re-created from a previous saved state, this is the state, otherwise, it is null.
     */
    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no "title" argument, the default initiating text is shown.
        val title = arguments?.getString("title") ?: getString(R.string.uq_initiating_data)

        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = title
        // A new timer per view; the previous one was cancelled in onDestroyView.
        timer = ProgressTimer(tvMessage, this).start()
    }
}
