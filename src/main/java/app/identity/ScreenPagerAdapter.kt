package app.identity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.k0_2
import io.talbevo.sdk.core.view.BaseFragment

// Behavior 1: only the current fragment is resumed.
class ScreenPagerAdapter(fragmentManager: FragmentManager, val fragments: ArrayList<BaseFragment>) :
    k0_2(fragmentManager, 1) {

    override fun o(position: Int): Fragment {
        val fragment = fragments[position]
        // Page numbers are 1-based: position 0 of 3 fragments is reported as page 1 of 3.
        fragment.setPageInfo(position + 1, fragments.size)
        return fragment
    }

    override fun c(): Int = fragments.size

}
