/*
 * Maps each pager position to a fresh page fragment: 0 publish, 1 my orders, 2 messages, and any
 * other position settings.
 */
package com.velnevex.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velnevex.app.ui.MessagesFragment
import com.velnevex.app.ui.MyOrdersFragment
import com.velnevex.app.ui.PublishOrderFragment
import com.velnevex.app.ui.SettingsFragment

/**
 * The main screen's four pages, in the order of the bottom navigation items.
 */
class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    /**
     * Must equal the bottom navigation's item count; the main-screen test checks each item selects
     * the page at the same index.
     */
    override fun getItemCount() = 4

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> PublishOrderFragment()
        1 -> MyOrdersFragment()
        2 -> MessagesFragment()
        else -> SettingsFragment()
    }
}
