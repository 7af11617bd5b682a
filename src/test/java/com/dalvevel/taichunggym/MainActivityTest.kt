/*
 * Robolectric checks on MainActivity that read the ad calls it makes from the log lines the Ads
 * classes write under the tag "Ads".
 */
package com.dalvevel.taichunggym

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.dalvevel.taichunggym.adapter.gymAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun adLog() = ShadowLog.getLogsForTag("Ads").map { it.msg }

    @Test
    fun opensThreeFixedTabsOverGymAdapterWithAds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.layout_main_tabLayout)
        assertEquals(listOf("朝馬", "北區", "南屯"), (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text}" })
        assertEquals(TabLayout.MODE_FIXED, tabs.tabMode)
        assertEquals(TabLayout.GRAVITY_FILL, tabs.tabGravity)
        assertTrue(activity.findViewById<ViewPager>(R.id.layout_main_viewPager).adapter is gymAdapter)
        // The only proof that MobileAds.initialize was called with the app id is its log line.
        assertTrue(adLog().contains("initialize ca-app-pub-0000000000000000~0000000000"))
    }

    @Test
    fun pausesAndResumesBannerOnlyWhileLoading() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        assertTrue(controller.get().ad_view.isLoading)
        controller.pause().resume()
        controller.visible().pause().resume()
        // Across the resume, pause-resume and visible-pause-resume sequence, exactly these banner
        // calls must be logged, in this order.
        assertEquals(listOf("banner resumed", "banner paused", "banner resumed"), adLog().filter { it.startsWith("banner") })
    }
}
