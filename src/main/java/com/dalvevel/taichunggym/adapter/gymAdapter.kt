/*
 * Supplies the pager's pages. Each position gets a new GymFragment, and its arguments hold a
 * one-element name array and URL array chosen by that position. Page count and page titles both
 * come from Titles. Titles must be set through the two-argument constructor before the pager asks
 * for either.
 */
package com.dalvevel.taichunggym.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dalvevel.taichunggym.GymFragment
import com.dalvevel.taichunggym.constant.Constant

class gymAdapter : FragmentPagerAdapter {

    lateinit var Titles: Array<CharSequence>

    constructor(fragmentManager: FragmentManager) : super(fragmentManager)

    constructor(fm: FragmentManager, mTitles: Array<CharSequence>) : this(fm) {

        Titles = mTitles
    }

    override fun getItem(position: Int): Fragment {

        // Any position other than 0, 1 or 2 keeps these empty arrays, so that page's fragment gets
        // empty name and URL arrays.
        var gymName = arrayOf<String>()

        var gymUrl = arrayOf<String>()

        if (position == 0) {

            gymName = arrayOf("朝馬運動中心 ")

            gymUrl = arrayOf(Constant.GymUrl.CHAOMA)

        } else if (position == 1) {

            gymName = arrayOf("北區運動中心 ")

            gymUrl = arrayOf(Constant.GymUrl.NORTH)

        } else if (position == 2) {

            gymName = arrayOf("南屯運動中心 ")

            gymUrl = arrayOf(Constant.GymUrl.NANTUN)

        }

        val fragment = GymFragment()

        val bundle = Bundle()

        bundle.putStringArray("gymname", gymName)

        bundle.putStringArray("gymurl", gymUrl)

        fragment.arguments = bundle

        return fragment
    }

    override fun getCount(): Int {

        // This count limits the positions passed to getItem and getPageTitle; with three titles,
        // positions 0 to 2 are used.
        return Titles.size

    }

    override fun getPageTitle(position: Int): CharSequence {

        return Titles[position]
    }


}
