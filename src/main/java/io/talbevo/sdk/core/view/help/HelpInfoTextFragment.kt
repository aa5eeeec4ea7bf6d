package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.identity.CameraHelpBinding
import app.identity.R
import io.talbevo.sdk.core.view.BaseFragment

/**
 * Fragment that shows a help page with a title, a description, an optional image and the page number.
 * @see [Fragment]
 */
class HelpInfoTextFragment: BaseFragment() {
    private var title: Int? = null
    private var titleString: String? = null
    private var description: Int? = null
    private var descriptionString: String? = null
    private var image: Int? = null
    /**
     * Set by setPageInfo, which a recreated page does not get again, so they are carried through
     * the instance state; they start at 0.
     */
    private var pageNumber: Int = 0
    private var totalPages: Int = 0
    /**
     * Public, and null between onDestroyView and the next onCreateView.
     */
    var binding: CameraHelpBinding? = null

    /**
     * Function setPageInfo(): Sets the current pageNumber and total number of pages of this fragment
     *
     * @param pageNumber: The number of the page on which to set the information.
     * @param totalPages: The total number of pages to handle all the information.
     */
    override fun setPageInfo(pageNumber: Int, totalPages: Int) {
        this.pageNumber = pageNumber
        this.totalPages = totalPages
    }

    /**
     * Called when the fragment is being created.
     *
     * @param savedInstanceState: Bundle object containing the fragment's previously saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            pageNumber = it.getInt("page_number")
            totalPages = it.getInt("total_pages")
        }
        arguments?.let {
            titleString = it.getString("title_string")
            // Absent int keys read as 0, which onViewCreated treats as "use the string" for title
            // and description and as "no image" for image.
            title = it.getInt("title")
            description = it.getInt("description")
            descriptionString = it.getString("description_string")
            image = it.getInt("image")
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater: The LayoutInflater object that can be used to inflate views in the fragment.
     * @param container: The parent view that the fragment's UI should be attached to.
     * @param savedInstanceState: Bundle object containing the fragment's previously saved state.
     *
     * @return The root view of the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = CameraHelpBinding.bind(layoutInflater.inflate(R.layout.uq_core_fragment_help_info_text, null, false))
        return binding?.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page_number", pageNumber)
        outState.putInt("total_pages", totalPages)
    }

    /**
     * This method is called immediately before onDestroy() is called. It is responsible for freeing up resources allocated by the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     *
     * @param view: The fragment's UI hierarchy.
     * @param savedInstanceState: Bundle object containing the fragment's previously saved state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.apply {
            // null when there were no arguments, 0 means use titleString, any other value is a
            // string resource id.
            this@apply.title.text = when(this@HelpInfoTextFragment.title) {
                null -> null
                0 -> titleString
                else -> getString(this@HelpInfoTextFragment.title!!)
            }
            // Same rule as the title, with descriptionString as the fallback.
            this@apply.description.text = when(this@HelpInfoTextFragment.description) {
                null -> null
                 0 -> descriptionString
                else -> getString(this@HelpInfoTextFragment.description!!)
            }
            this@HelpInfoTextFragment.image?.let{
                // 0 skips setImageResource, keeping whatever image the layout defines.
                if (it != 0) {
                    this@apply.image.setImageResource(it)
                }
            }
            // Values fill the format in that order, e.g. 2 and 5; both are 0 if setPageInfo was
            // never called.
            this@apply.pageNumber.text = String.format(getString(R.string.uq_page_number), this@HelpInfoTextFragment.pageNumber, totalPages)
            this@apply.pageNumber.visibility = View.VISIBLE
        }

    }
}
