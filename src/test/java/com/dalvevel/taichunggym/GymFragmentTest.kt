/*
 * Robolectric tests that drive GymFragment through MainActivity's three tabs against the local
 * CentreSites server. counts writes the numbers to serve into a temporary file named by the
 * sites.counts property. The server rereads that file on every request, so counts must come before
 * the refresh it is meant for. page opens a tab and returns its fragment. refresh clicks the
 * button, polls until the progress bar is gone, and then reads the four count fields.
 */
package com.dalvevel.taichunggym

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.dalvevel.taichunggym.constant.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import sites.CentreSites
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GymFragmentTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun startSites() = CentreSites.start()

    /** Has the sites stand-in serve these counts. */
    private fun counts(text: String) {
        val file = folder.newFile()
        file.writeText(text)
        System.setProperty("sites.counts", file.path)
    }

    /** Opens MainActivity on the tab and returns the GymFragment that gymAdapter made for it. */
    private fun page(tab: Int): GymFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling for a second lets the pager attach the selected tab's fragment before the tag
        // lookup, and the cast throws if that fragment is not a GymFragment.
        activity.findViewById<TabLayout>(R.id.layout_main_tabLayout).getTabAt(tab)!!.select()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val tag = "android:switcher:${R.id.layout_main_viewPager}:$tab"
        return activity.supportFragmentManager.findFragmentByTag(tag) as GymFragment
    }

    private fun waitFor(done: () -> Boolean) {
        // The reads finish on other threads in real time, so this sleeps 20 ms at a time and runs
        // whatever they posted to the main looper, failing after 10 s of wall time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
    }

    /**
     * The text is taken as displayed, so suffixes such as 人 stay in the compared strings.
     */
    private fun shown(page: GymFragment) =
        listOf(R.id.txtView_gymUseNum, R.id.txtView_gymSizeNum, R.id.txtView_swimUseNum, R.id.txtView_swimSizeNum)
            .map { "${page.view!!.findViewById<TextView>(it).text}" }

    /** Presses refresh and returns gym in use, gym capacity, pool in use, pool capacity. */
    private fun refresh(page: GymFragment): List<String> {
        page.view!!.findViewById<View>(R.id.button).performClick()
        // Every refresh path must end with the progress bar set to GONE, or this fails as timed
        // out.
        waitFor { page.view!!.findViewById<View>(R.id.progressBar1).visibility == View.GONE }
        return shown(page)
    }

    @Test
    fun eachTabListsItsGymInItsSpinner() {
        // The trailing spaces are part of the names and must match the selected spinner items
        // exactly.
        listOf("朝馬運動中心 ", "北區運動中心 ", "南屯運動中心 ").forEachIndexed { tab, name ->
            assertEquals(name, page(tab).view!!.findViewById<Spinner>(R.id.spinner).selectedItem)
        }
    }

    @Test
    fun refreshChaomaReadsJsonAndShowsDashForMissingArray() {
        val page = page(0)
        // The server's split gives "35 " and " 80", yet the page must show 35人 and 80人.
        counts("gym=35 , 80\nswim=12,200")
        assertEquals(listOf("35人", "80人", "12人", "200人"), refresh(page))
        assertTrue("${page.view!!.findViewById<TextView>(R.id.refrashTime).text}".matches(Regex("更新時間 \\d\\d:\\d\\d:\\d\\d")))
        // With no swim line the JSON carries no swim array, so both pool fields show -.
        counts("gym=35,80")
        assertEquals(listOf("35人", "80人", "-", "-"), refresh(page))
    }

    @Test
    fun refreshNorthReadsFontsWithFixedCapacities() {
        val page = page(1)
        counts("gym=35,80\nswim=12,200")
        // The capacities stay 180 and 350 whatever is served, and an empty file turns only the
        // in-use fields into -.
        assertEquals(listOf("35", "180", "12", "350"), refresh(page))
        counts("")
        assertEquals(listOf("-", "180", "-", "350"), refresh(page))
    }

    @Test
    fun refreshNantunReadsCommaBodyWithFixedCapacities() {
        val page = page(2)
        counts("gym=35,80\nswim=12,200")
        assertEquals(listOf("35", "120", "12", "200"), refresh(page))
        counts("")
        // On this page an empty body shows 0, not -, for both in-use fields.
        assertEquals(listOf("0", "120", "0", "200"), refresh(page))
    }

    @Test
    fun refreshErrorsShowToasts() {
        val page = page(0)
        // Nothing is expected to listen on port 1, so the read fails and must end in the
        // data-error toast.
        page.getPeopleUse("http://localhost:1/")
        waitFor { ShadowToast.getTextOfLatestToast() == "數據異常，請先確認網路連線或稍後再試" }
        val connectivity = page.activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the toast appears at once, so it is checked without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        page.view!!.findViewById<View>(R.id.button).performClick()
        assertEquals("連線異常，請先確認網路連線或稍後再試", ShadowToast.getTextOfLatestToast())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // A GymFragment added directly, not made by the adapter, gives a different connection
        // toast.
        val unnamed = GymFragment()
        page.fragmentManager!!.beginTransaction().add(android.R.id.content, unnamed).commitNow()
        unnamed.view!!.findViewById<View>(R.id.button).performClick()
        assertEquals("連線異常，請稍後再試", ShadowToast.getTextOfLatestToast())
        counts("")
        val reads = listOf({ page.getPeopleUse(Constant.GymUrl.NANTUN) }, // an empty body
            { page.parsePeopleUse("http://localhost:1/") }, { page.parsePeopleUse1("http://localhost:1/") },
            { page.parsePeopleUse2("http://localhost:1/") })
        for (read in reads) {
            ShadowToast.reset()
            read()
            waitFor { ShadowToast.getTextOfLatestToast() == "數據異常，請先確認網路連線或稍後再試" }
        }
    }

    @Test
    fun pageReadEndingAfterDetachCrashesNothing() {
        counts("gym=35,80\nswim=12,200")
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // A fragment that was never attached starts a read. Anything thrown on other threads
        // within the next second lands in crashes, and the old handler is restored before the
        // assertion.
        GymFragment().parsePeopleUse2(Constant.GymUrl.NORTH)
        Thread.sleep(1000)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun interstitialShowsThreeSecondsAfterFirstRefreshOncePerFifteen() {
        val page = page(0)
        counts("gym=35,80\nswim=12,200")
        val shown = { ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("interstitial shown") } }
        refresh(page)
        // In looper time there is nothing at 2.9 s and one show at 3.0 s. A refresh inside that
        // window adds none through 15 s, while one at about 15 s shows again 3 s later.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(0, shown())
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, shown())
        refresh(page)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(1, shown())
        refresh(page)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(2, shown())
    }

    @Test
    fun parsePeopleUseReadsFlowSpans() {
        val page = page(0)
        val html = folder.newFile()
        html.writeText("<div class=gym_flow><span>20</span><span>90</span></div>" +
            "<div class=swimming_flow><span>7</span><span>150</span></div>")
        // A file URI feeds local markup to the read. The numbers come from the spans in the
        // gym_flow and swimming_flow divs, with no unit added, and an empty page gives - in all
        // four fields.
        page.parsePeopleUse(html.toURI().toString())
        waitFor { shown(page) == listOf("20", "90", "7", "150") }
        html.writeText("")
        page.parsePeopleUse(html.toURI().toString())
        waitFor { shown(page) == listOf("-", "-", "-", "-") }
    }
}
