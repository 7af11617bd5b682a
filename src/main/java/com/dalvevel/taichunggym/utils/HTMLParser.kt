/*
 * Parses a whole HTML string with Jsoup and returns every element that carries the given class
 * name.
 */
package com.dalvevel.taichunggym.utils

import org.jsoup.Jsoup
import org.jsoup.select.Elements

//HTML 頁面解析
object HTMLParser {

    fun getElementsByClass(html: String, className: String): Elements {
        return Jsoup.parse(html).getElementsByClass(className)
    }
}
