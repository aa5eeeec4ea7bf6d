package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import app.identity.HelpInfoAnimationBinding
import app.identity.R
import io.talbevo.sdk.core.view.BaseFragment
import pl.droidsonroids.gif.GifImageView

/**
 * A fragment that displays a help animation.
 *
 * The properties can be specified in the arguments of the fragment.
 *
 *
 * @property pageNumber The page number of the current help page.
 * @property totalPages The total number of pages in the help flow.
 * @property title The title of the current help page.
 * @property titleString The title string of the current help page.
 * @property animation The animation resource for the current help page.
 */
class HelpInfoAnimationFragment : BaseFragment() {
    private var binding: HelpInfoAnimationBinding? = null
    private var title: Int? = null
    private var titleString: String? = null
    private var animation: Int? = null

    /**
     * Set by setPageInfo rather than arguments, so they are carried through the instance state
     * instead.
     */
    private var pageNumber: Int = 0
    private var totalPages: Int = 0
    /**
     * Sets the number of this page and the total number of pages.
     *
     * @param pageNumber: The number of this page.
     * @param totalPages: The total number of pages.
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
        // Restores values given to setPageInfo, which live outside the arguments and would
        // otherwise reset to 0 on recreation.
        savedInstanceState?.let {
            pageNumber = it.getInt("page_number")
            totalPages = it.getInt("total_pages")
        }

        arguments?.let {
            // getInt yields 0 for an absent "title", which selects titleString in onViewCreated;
            // an absent "anim" likewise yields 0 and is still passed to setImageResource.
            title = it.getInt("title")
            titleString = it.getString("title_string")
            animation = it.getInt("anim")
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
        val view = layoutInflater.inflate(R.layout.uq_core_fragment_help_info_animation, null, false)
        val layout = view as RelativeLayout
        // missingId follows the view being looked up, so the exception names the first one absent.
        var missingId = R.id.ivAnimation
        val ivAnimation = ViewBindings.findChildViewById<GifImageView>(view, missingId)
        if (ivAnimation != null) {
            missingId = R.id.page_number
            val pageNumberView = ViewBindings.findChildViewById<TextView>(view, missingId)
            if (pageNumberView != null) {
                missingId = R.id.title
                val titleView = ViewBindings.findChildViewById<TextView>(view, missingId)
                if (titleView != null) {
                    binding = HelpInfoAnimationBinding(layout, ivAnimation, pageNumberView, titleView)
                    return binding!!.root
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * This method is called immediately before onDestroy() is called. It is responsible for freeing up resources allocated by the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Saves the page number and the total number of pages.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match those read in onCreate.
        outState.putInt("page_number", pageNumber)
        outState.putInt("total_pages", totalPages)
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
            title.text = when (this@HelpInfoAnimationFragment.title) {
                null -> null
                0 -> titleString
                else -> getString(this@HelpInfoAnimationFragment.title!!)
            }
            this@HelpInfoAnimationFragment.animation?.let {
                animation.setImageResource(it)
            }
            // pageNumber and totalPages fill the format in that order, e.g. 2 and 5; both are 0 if
            // setPageInfo was never called.
            page_number.text = String.format(getString(R.string.uq_page_number), pageNumber, totalPages)
            page_number.visibility = View.VISIBLE

        }
    }
}
