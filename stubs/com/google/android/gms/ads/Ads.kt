// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only the members that the app
// calls. A load finishes on a later turn of the main thread; nothing is fetched or shown but a
// grey banner, and each call the app makes is written to the log under the tag "Ads".
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    fun initialize(context: Context, appId: String) {
        Log.i("Ads", "initialize $appId")
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post { isLoading = false }
    }

    fun pause() = Log.i("Ads", "banner paused")

    fun resume() = Log.i("Ads", "banner resumed")

    fun destroy() = Log.i("Ads", "banner destroyed")
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    private var loaded = false

    fun loadAd(request: AdRequest) {
        // Here loading always succeeds on the next main-thread turn, whereas the real
        // InterstitialAd can fail to load and then stays unloaded.
        Handler(Looper.getMainLooper()).post { loaded = true }
    }

    fun isLoaded() = loaded

    fun show() = Log.i("Ads", "interstitial shown $adUnitId")
}
