// The start, not a test (mvn test does not run it; the README says how): opens the app in
// Robolectric, its Android host here, from the manifest's launcher, selects the tab named by
// -Dtab (a title or 0..2), presses its refresh button with -Drefresh against the sites stand-in,
// then prints what the screen shows and saves it to target/screen.png.
package com.dalvevel.taichunggym

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import sites.CentreSites
import java.io.File
import java.time.Duration

/**
 * NATIVE graphics makes draw produce real pixels, and the qualifiers fix the screen at 360x640 dp.
 * At the xhdpi factor of 2, that gives a 720x1280 px screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        CentreSites.start()
        val app = RuntimeEnvironment.getApplication()
        // The activity class comes from the manifest's launcher entry, and the !! throws if the
        // package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.layout_main_tabLayout)
        // -Dtab matches either a tab's title or its index as text and defaults to 0. A value that
        // matches neither makes first throw NoSuchElementException.
        val name = System.getProperty("tab", "0")
        val tab = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .first { it.text == name || it.position.toString() == name }
        tab.select()
        // Idling for a second lets the pager attach the chosen tab's page before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (System.getProperty("refresh") != null) {
            val page = (activity as FragmentActivity).supportFragmentManager
                .findFragmentByTag("android:switcher:${R.id.layout_main_viewPager}:${tab.position}")!!.view!!
            page.findViewById<View>(R.id.button).performClick()
            // The wait ends when the progress bar stops being VISIBLE, a toast appears, or 10 s
            // pass. It asserts nothing, so after a timeout the screen is still printed and saved
            // as it is.
            val end = System.currentTimeMillis() + 10_000
            while (page.findViewById<View>(R.id.progressBar1).visibility == View.VISIBLE
                && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist, because opening the stream does not create it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        show(screen, screen.width)
        println("Screen saved to target/screen.png")
    }

    /** Prints the text of each shown view that lies on the screen (not on a page beside it). */
    private fun show(view: View, width: Int) {
        val place = IntArray(2)
        view.getLocationOnScreen(place)
        // Views left of the screen or at x of width and beyond are skipped along with all their
        // children. With a width of 720 px, a neighbouring pager page that starts at x=720 prints
        // nothing.
        if (!view.isShown || place[0] !in 0 until width) return
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), width)
    }
}
