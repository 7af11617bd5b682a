/*
 * Shows the current and maximum number of people in a chosen venue's gym and swimming pool,
 * fetched from the web when the button is pressed. The spinner is filled from the "gymname"
 * argument array. A selection stores the name and the URL found at the same index of "gymurl", and
 * the click handler reads both fields to pick one of three fetchers by the name's prefix. Each
 * fetcher loads in the background, pulls out four strings and passes them to setData on the UI
 * thread. setData fills the views, stamps the refresh time and may show an interstitial ad.
 */
package com.dalvevel.taichunggym

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.dalvevel.taichunggym.mode.gymModel
import com.dalvevel.taichunggym.utils.HTMLParser

import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

//體育場館人數Fragment
class GymFragment : Fragment() {

    private lateinit var spinner: Spinner//下拉選單
    /**
     * Built only when the fragment has arguments; otherwise it stays null and the spinner gets no
     * items.
     */
    private var gymList: ArrayAdapter<String>? = null
    /**
     * Written by the spinner listener and read by the click handler; its prefix decides which
     * fetcher runs.
     */
    private var selectedGymName: String? = null
    /**
     * Address for the selected venue, taken from the same array index as selectedGymName.
     */
    private var url: String? = null
    private lateinit var gym_num: TextView
    private lateinit var gym_maxnum: TextView
    private lateinit var swim_num: TextView
    private lateinit var swim_maxnum: TextView
    private lateinit var button: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var refrashtime: TextView
    /**
     * Throttle flag for the interstitial: false while one has been scheduled in the last 15
     * seconds.
     */
    private var loadAd: Boolean = true
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Shared by every getPeopleUse call; the other fetchers use URL.readText instead.
     */
    var client = OkHttpClient()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Resets the throttle each time the view is rebuilt, so the first refresh after creation
        // may show an ad.
        loadAd = true
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = resources.getString(R.string.interstitial_ad_unit_id)
        // The ad is requested here, once per view creation, so it can be ready by the first
        // refresh.
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        button = view.findViewById(R.id.button)
        spinner = view.findViewById(R.id.spinner)
        gym_num = view.findViewById(R.id.txtView_gymUseNum)
        val gymtitle = view.findViewById<TextView>(R.id.titl1useNum)
        gym_maxnum = view.findViewById(R.id.txtView_gymSizeNum)
        swim_num = view.findViewById(R.id.txtView_swimUseNum)
        swim_maxnum = view.findViewById(R.id.txtView_swimSizeNum)
        button = view.findViewById(R.id.button)
        progressBar = view.findViewById(R.id.progressBar1)
        refrashtime = view.findViewById(R.id.refrashTime)




        val args = this.arguments

// 下拉選單元件 ( Spinner ) 建立
        if (args != null){
            // "gymname" and "gymurl" are parallel arrays: index i of one names the venue whose
            // page is at index i of the other.
            val gymArr = args.getStringArray("gymname")
            val gymAdapter = ArrayAdapter<String>(
                context,
                R.layout.spinnertext,
                gymArr)
            gymAdapter.setDropDownViewResource(R.layout.spinnertext)
            gymList = gymAdapter
        }
        spinner.adapter = gymList

// 設定項目被選取時
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                if(arguments != null){
                    // Position 2, for example, gives gymurl[2] as the address and gymname[2] as
                    // the name used for the prefix check.
                    url = arguments!!.getStringArray("gymurl")!![position]
                    selectedGymName = arguments?.getStringArray("gymname")!![position]
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Falls back to the first venue in both arrays.
                selectedGymName = arguments!!.getStringArray("gymname")!![0]
                url = arguments!!.getStringArray("gymurl")!![0]
            }
        }

        button.setOnClickListener{
            try {
                // A null context makes the check return false, which leads to the connection
                // toast.
                if(isNetworkStatusAvailable(context)) {
                    progressBar.visibility = View.VISIBLE
                    // Prefix "北區" uses the HTML font parser and "南屯" uses the comma-separated text
                    // parser. Any other name uses the JSON endpoint.
                    if(selectedGymName!!.startsWith("北區")){
                        parsePeopleUse2(url!!)
                    }
                    else if(selectedGymName!!.startsWith("南屯")){
                        parsePeopleUse1(url!!)
                    }
                    else{
                        getPeopleUse(url)
                    }
                }
                else{
                    Toast.makeText(activity, "連線異常，請先確認網路連線或稍後再試", Toast.LENGTH_LONG ).show()
                }
            }
            catch (e:Exception){
                // Only catches errors raised here on the UI thread, such as a null selectedGymName
                // before any selection. Errors inside the background fetches are handled there.
                Toast.makeText(activity, "連線異常，請稍後再試", Toast.LENGTH_LONG ).show()
            }
        }

        return view
    }

    /**
     * Returns true only when an active network exists and reports connected; a missing service or
     * network gives false.
     */
    fun isNetworkStatusAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.let {
            val netInfos = it.activeNetworkInfo
            netInfos?.let {
                if (netInfos.isConnected)
                    return true
            }
        }
        return false
    }

    fun getPeopleUse(url:String?){
        val request = Request.Builder().url(url).build()
        // enqueue runs the request asynchronously, and both callbacks run off the main thread.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 回呼在背景執行緒，Toast 需回到主執行緒顯示
                activity?.runOnUiThread {
                    Toast.makeText(activity, "數據異常，請先確認網路連線或稍後再試", Toast.LENGTH_SHORT ).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is read into a string before parsing.
                val body = response?.body()?.string()
                val gson = Gson()//gson主程式
                // An error status or an empty body gives no model and is shown as a failure.
                val gymValues = (if (response.isSuccessful) gson.fromJson(body, gymModel::class.java) else null)
                    ?: return onFailure(call, IOException("HTTP " + response.code()))
                activity?.runOnUiThread(Runnable {
                    // Each array holds the current count first and the maximum second. For
                    // example, gym = [" 35 ", "100"] gives "35人" and "100人", and a null array
                    // shows "-".
                    val gymUse = if(gymValues.gym!=null) gymValues.gym!![0].trim()+"人" else "-"
                    val gymMax = if(gymValues.gym!=null) gymValues.gym!![1].trim()+"人" else "-"
                    val swimUse = if(gymValues.swim!=null) gymValues.swim!![0].trim()+"人" else  "-"
                    val swimMax = if(gymValues.swim!=null) gymValues.swim!![1].trim()+"人" else "-"
                    setData(gymUse,gymMax,swimUse,swimMax)
                })
            }
        })
    }

    fun setData(gymUse:String,gymMax:String,swimUse:String,swimMax:String){
        // Results arrive after a network delay. If the fragment has been detached by then,
        // resources and context are no longer usable, so the update is dropped.
        if (!isAdded) return
        progressBar.visibility = View.GONE
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss")// 設置日期格式
        val date = simpleDateFormat.format(Calendar.getInstance().time)// 獲取當前時間
        gym_num.text = gymUse
        gym_num.setTextColor(ContextCompat.getColor(context!!,R.color.colorAccent))
        gym_maxnum.text = gymMax
        gym_maxnum.setTextColor(Color.BLUE)
        swim_num.text = swimUse
        swim_maxnum.text= swimMax
        swim_num.setTextColor(ContextCompat.getColor(context!!,R.color.colorAccent))
        swim_maxnum.setTextColor(Color.BLUE)
        refrashtime.text = resources.getString(R.string.refrashTime) + " " + date
        if (loadAd==true){
            loadAd = false
            // If the ad has finished loading, it appears 3 seconds after the numbers are shown.
            Handler().postDelayed({
                if (mInterstitialAd != null && mInterstitialAd.isLoaded())
                    mInterstitialAd.show()
            }, 3000)
            // Reopens the throttle after 15 seconds. A refresh at 0 s schedules an ad, one at 10 s
            // schedules nothing, and one at 20 s schedules again.
            Handler().postDelayed({
                loadAd=true
            }, 15_000)
        }
    }

    fun parsePeopleUse(url:String?){
        // URL.readText blocks, so the download runs on its own thread. Only the parsing and view
        // updates run on the UI thread.
        Thread(Runnable {
            val stringURL=try { URL(url).readText() } catch (e: IOException) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, "數據異常，請先確認網路連線或稍後再試", Toast.LENGTH_SHORT ).show()
                }
                // Ends the thread without calling setData, so a failed download changes no
                // figures.
                return@Runnable
            }
            activity?.runOnUiThread(Runnable {
                // Each block holds two spans, the current count first and the maximum second. A
                // missing span shows "-".
                val gymElements = HTMLParser.getElementsByClass(stringURL,"gym_flow").select("span")
                val gymUse = gymElements.getOrNull(0)?.text() ?: "-"
                val gymMax = gymElements.getOrNull(1)?.text() ?: "-"
                val swimElements = HTMLParser.getElementsByClass(stringURL,"swimming_flow").select("span")
                val swimUse = swimElements.getOrNull(0)?.text() ?: "-"
                val swimMax = swimElements.getOrNull(1)?.text() ?: "-"
                setData(gymUse,gymMax,swimUse,swimMax)
            })
        }).start()
    }

    fun parsePeopleUse1(url:String?) {
        Thread(Runnable {
            val stringURL=try { URL(url).readText() } catch (e: IOException) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, "數據異常，請先確認網路連線或稍後再試", Toast.LENGTH_SHORT ).show()
                }
                return@Runnable
            }
            // Both values start as "0" and stay so when the body is empty. The UI runnable
            // overwrites them.
            var swim: String = "0"
            var gym: String = "0"
            activity?.runOnUiThread(Runnable {
                if(stringURL.isNotEmpty()) {
                    // The body is comma-separated with the pool count first and the gym count
                    // second. For example, "42,17" gives a swim count of "42" and a gym count of
                    // "17".
                    val list = stringURL.split(",")
                    swim = list[0]
                    gym = list[1]
                }
                val gymUse = gym
                // The maximum is fixed text, not read from the response.
                val gymMax = "120"
                val swimUse = swim
                val swimMax = "200"
                setData(gymUse,gymMax,swimUse,swimMax)
            })
        }).start()
    }

    fun parsePeopleUse2(url:String?) {
        Thread(Runnable {
            val stringURL=try { URL(url).readText() } catch (e: IOException) {
                activity?.runOnUiThread {
                    Toast.makeText(activity, "數據異常，請先確認網路連線或稍後再試", Toast.LENGTH_SHORT ).show()
                }
                return@Runnable
            }
            activity?.runOnUiThread(Runnable {
                // Selects font elements that are direct children of p inside elements with class
                // "w3_agile_logo".
                val elements = HTMLParser.getElementsByClass(stringURL,"w3_agile_logo").select("p > font")
                var gymUse = "-"
                var swimUse ="-"
                if(elements.size>0) {
                    // The first match is the pool count and the second is the gym count; with no
                    // matches both stay "-".
                    swimUse = elements[0].text()
                    gymUse = elements[1].text()
                }
                // Both maxima are fixed text; only the two current counts come from the page.
                val gymMax = "180"
                val swimMax = "350"
                setData(gymUse,gymMax,swimUse,swimMax)
            })
        }).start()
    }

    /**
     * These lifecycle overrides only call the base class. No state is saved or restored, and any
     * request still running continues after pause or destroy.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
