// Stand-in for ImmersionBar: a transparent status bar over the content, its font colour and the keyboard mode.
package com.gyf.barlibrary

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

class ImmersionBar private constructor(private var activity: Activity?) {
    private var darkFont = false
    private var keyboard = false

    fun statusBarDarkFont(dark: Boolean) = apply { darkFont = dark }

    fun keyboardEnable(enable: Boolean) = apply { keyboard = enable }

    fun init() {
        val window = activity?.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags
        if (keyboard) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun destroy() {
        activity = null
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = ImmersionBar(activity)
    }
}
