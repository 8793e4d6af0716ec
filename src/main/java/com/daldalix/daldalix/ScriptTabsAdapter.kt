/*
 * Supplies a fixed list of fragments to a pager, one page per fragment, with titles taken from the
 * given list or, when none is given, a Read title for page 0 and an Edit title for page 1.
 */
package com.daldalix.daldalix

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ScriptTabsAdapter(fm: FragmentManager,
                        val fragments: MutableList<Fragment>,
                        private val context: Context,
                        val titles: MutableList<CharSequence>?)
    : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The fallback applies only when titles is null; a non-null list is indexed directly, so
        // it needs an entry for every position.
        return titles?.get(position) ?: when (position) {
            0 -> context.resources.getString(R.string.readTab)
            1 -> context.resources.getString(R.string.editTab)
            else -> null
        }
    }

    override fun getItem(pos: Int): Fragment {
        return fragments[pos]
    }

}
