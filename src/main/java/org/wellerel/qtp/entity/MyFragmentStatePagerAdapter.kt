/*
 * Serves a fixed list of fragments to a ViewPager, one fragment per page, and titles each page
 * from string resources; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's
 * fragment is resumed.
 */
package org.wellerel.qtp.entity

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import org.wellerel.qtp.R

@Suppress("DEPRECATION")
class MyFragmentStatePagerAdapter(fm: FragmentManager,
                                  private var fragmentList: List<Fragment>,
                                  private val context: Context): FragmentPagerAdapter(fm,  BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    /**
     * Only two titles exist, record then image, so fragmentList may hold at most two fragments or
     * getPageTitle goes out of bounds.
     */
    private val tabTitles = arrayOf(R.string.tab_text_record,R.string.tab_text_image)
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.getString(tabTitles[position])
    }

}
