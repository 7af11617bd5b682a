/*
 * Builds a three-tab screen: tab labels come from string resources and go into the pager adapter,
 * which creates one page per label, and then the tab strip is bound to the pager. A banner ad is
 * loaded at startup, and its pause, resume and destroy calls follow the activity lifecycle.
 * setupView has to run after setContentView because it finds its views in that layout.
 */
package com.dalvevel.taichunggym

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.dalvevel.taichunggym.adapter.gymAdapter

class MainActivity : AppCompatActivity() {

    lateinit var ad_view: AdView
    private lateinit var adapter: gymAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var titles: Array<CharSequence>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupView()

    }

    private fun setupView() {

        // The length of this array becomes the adapter's page count, so three entries give pager
        // positions 0 to 2.
        titles = arrayOf(resources.getString(R.string.gym1), resources.getString(R.string.gym2), resources.getString(R.string.gym3))

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        adapter = gymAdapter(supportFragmentManager, titles)

        viewPager = findViewById(R.id.layout_main_viewPager)
        ad_view = findViewById(R.id.ad_view)

        viewPager.adapter = adapter
        tabLayout = findViewById(R.id.layout_main_tabLayout)
        //設定標題
        tabLayout.tabMode = TabLayout.MODE_FIXED
        //設定標題排列
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        //關聯tabLayout和viewPage
        tabLayout.setupWithViewPager(viewPager)

        ad_view.loadAd(AdRequest.Builder().build())

    }

    override fun onPause() {
        super.onPause()
        // Pauses the ad only while a request is still loading; otherwise the view is left as it
        // is.
        if (ad_view.isLoading) {
            ad_view.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (ad_view.isLoading) {
            ad_view.resume()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad view once the activity is finished.
        ad_view.destroy()
    }

}
