/*
 * Supplies a fixed list of fragments to a ViewPager and keeps only the current page resumed. When
 * the pager asks for a page, the fragment is told its one-based page number and the total.
 */
package app.identity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import io.talbevo.sdk.core.view.BaseFragment

class ScreenPagerAdapter(fragmentManager: FragmentManager, val fragments: ArrayList<BaseFragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        val fragment = fragments[position]
        // For example, position 0 in a list of three fragments becomes page 1 of 3.
        fragment.setPageInfo(position + 1, fragments.size)
        return fragment
    }

    override fun getCount(): Int = fragments.size

}
