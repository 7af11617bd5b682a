/*
 * Groups the compile-time base addresses of the three gyms, which the pager adapter passes to each
 * page.
 */
package com.dalvevel.taichunggym.constant

class Constant {

    object GymUrl {

        const val CHAOMA = "https://cmcsc.cyc.org.tw/api"

        const val NORTH = "http://tndcsc.com.tw/"

        const val NANTUN = "https://www.ntsports.com.tw/parser.php/"
    }
}
