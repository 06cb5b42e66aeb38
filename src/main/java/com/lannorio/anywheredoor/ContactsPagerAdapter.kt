/*
 * Supplies the two tabs of a ViewPager2, contacts and call history, with their titles.
 * createFragment returns the fragment instances given to the constructor rather than creating new
 * ones, and throws for any position other than 0 or 1, while getTabTitle returns an empty string
 * for such positions.
 */
package com.lannorio.anywheredoor

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ContactsPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val contactsFragment: ContactsFragment,
    private val callHistoryFragment: CallHistoryFragment
) : FragmentStateAdapter(fragmentActivity) {

    companion object {
        const val TAB_CONTACTS = 0
        const val TAB_CALL_HISTORY = 1
        const val TAB_COUNT = 2
    }

    override fun getItemCount(): Int = TAB_COUNT

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            TAB_CONTACTS -> contactsFragment
            TAB_CALL_HISTORY -> callHistoryFragment
            else -> throw IllegalArgumentException("Invalid tab position: $position")
        }
    }

    fun getTabTitle(position: Int): String {
        return when (position) {
            TAB_CONTACTS -> "通讯录"
            TAB_CALL_HISTORY -> "通话记录"
            else -> ""
        }
    }
}
