package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.identity.CameraHelpBinding
import app.identity.R

/**
 * Fragment that shows a help page with a title, a description and an optional image.
 * @see [Fragment]
 */
class HelpFragment : Fragment() {

    private var title: String? = null
    private var description: String? = null
    private var image: Int? = null
    /**
     * Public so ImageSizeListener can reach the image; null between onDestroyView and the next
     * onCreateView.
     */
    var binding: CameraHelpBinding? = null

    /**
     * Called when the fragment is being created.
     *
     * @param savedInstanceState: Bundle object containing the fragment's previously saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title_string")
            description = it.getString("description_string")
            // getInt yields 0 when "image" is absent, which onViewCreated treats as no image.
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
        // binding is set in onCreateView, which runs just before this.
        binding!!.apply {
            this@apply.title.setAllCaps(false)
            this@apply.title.text = this@HelpFragment.title
            this@apply.description.text = this@HelpFragment.description
            this@apply.description.gravity = Gravity.CENTER
            // An image resource of 0 means that the page has no image
            this@HelpFragment.image.let {
                // Without arguments image stays null: it passes this check, sets no resource, but
                // still gets the sizing listener.
                if (it != 0) {
                    it?.let { imageRes -> this@apply.image.setImageResource(imageRes) }
                    // Deferred to a layout pass, since the width is 0 until the image is measured.
                    this@apply.image.viewTreeObserver.addOnGlobalLayoutListener(ImageSizeListener(this@apply.image, this@HelpFragment))
                }
            }
        }

    }
}
