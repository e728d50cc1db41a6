// Stand-in for the Baidu map SDK initializer: keeps the application context.
package com.baidu.mapapi

import android.content.Context

object SDKInitializer {
    var context: Context? = null
        private set

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }
}
