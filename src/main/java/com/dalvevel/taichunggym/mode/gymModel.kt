/*
 * Holds optional gym, swim and ice string lists; all three start null, and only this class can set
 * them.
 */
package com.dalvevel.taichunggym.mode

import java.util.ArrayList

class gymModel {

     var gym : ArrayList<String>? = null
    private set

     var swim : ArrayList<String>? = null
    private set
     var ice : ArrayList<String>? = null
    private set


}
