/*
 * Shows a swipeable help screen for reading a passport. onCreateView inflates the layout and
 * checks that the page indicator, toolbar and view pager exist, in that order, and throws with the
 * resource name of the first one missing. onViewCreated then builds four HelpInfoAnimationFragment
 * pages, each given a title string and an animation resource through the "title" and "anim"
 * arguments. It places them in a ScreenPagerAdapter on the child fragment manager and wires the
 * back button to the activity's back handling.
 */
package io.talbevo.sdk.reader.passport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView

import androidx.viewbinding.ViewBindings

import io.talbevo.sdk.core.view.BaseFragment
import io.talbevo.sdk.core.view.help.HelpInfoAnimationFragment

import app.identity.R
import app.identity.ScreenPagerAdapter
import app.identity.ToolbarBinding

internal class PassportReadHelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent, so the view comes back unattached for the fragment manager to
        // add.
        val view = layoutInflater.inflate(R.layout.uq_read_activity_passport_help, null, false)

        // The layout must contain all of these views
        var missingId = R.id.pageIndicatorView
        if (ViewBindings.findChildViewById<PageIndicatorView>(view, missingId) != null) {
            missingId = R.id.toolbar
            val toolbar = ViewBindings.findChildViewById<View>(view, missingId)
            if (toolbar != null) {
                ToolbarBinding.bind(toolbar)
                missingId = R.id.viewPager
                if (ViewBindings.findChildViewById<ViewPager>(view, missingId) != null) {
                    // The root is cast to FrameLayout, so the layout's root must be a FrameLayout
                    // or this throws ClassCastException.
                    return view as FrameLayout
                }
            }
        }
        // Example: with no toolbar in the layout, missingId is R.id.toolbar and the message ends
        // with its full name in the form package:id/toolbar.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has returned, so the view lookups in setupHelpPages find the
        // inflated layout.
        setupHelpPages()
    }

    private fun setupHelpPages() {
        val pages = arrayListOf<BaseFragment>()

        run {
            val title = R.string.uq_read_passport_help_page2_title
            // This page passes a drawable ID, while the next three pass raw animation IDs, all as
            // a plain int under the same "anim" key.
            val animation = R.drawable.uq_read_passport_ic_remove_cover
            val fragment = HelpInfoAnimationFragment()
            val bundle = Bundle()
            bundle.putInt("title", title)
            bundle.putInt("anim", animation)
            fragment.arguments = bundle
            pages.add(fragment)
        }

        run {
            val title = R.string.uq_read_passport_help_page3_title
            val animation = R.raw.uq_animation_read_passport_nfc_help_1
            val fragment = HelpInfoAnimationFragment()
            val bundle = Bundle()
            bundle.putInt("title", title)
            bundle.putInt("anim", animation)
            fragment.arguments = bundle
            pages.add(fragment)
        }

        run {
            val title = R.string.uq_read_passport_help_page4_title
            val animation = R.raw.uq_animation_read_passport_nfc_help_2
            val fragment = HelpInfoAnimationFragment()
            val bundle = Bundle()
            bundle.putInt("title", title)
            bundle.putInt("anim", animation)
            fragment.arguments = bundle
            pages.add(fragment)
        }

        run {
            val title = R.string.uq_read_passport_help_page5_title
            val animation = R.raw.uq_animation_read_passport_nfc_help_3
            val fragment = HelpInfoAnimationFragment()
            val bundle = Bundle()
            bundle.putInt("title", title)
            bundle.putInt("anim", animation)
            fragment.arguments = bundle
            pages.add(fragment)
        }

        // childFragmentManager ties the page fragments to this fragment's lifecycle rather than to
        // the activity's.
        val adapter = ScreenPagerAdapter(childFragmentManager, pages)

        view?.findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter

        // If the layout has no btnBack, the safe call skips the listener without error.
        view?.findViewById<ImageButton>(R.id.btnBack)?.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }
}
