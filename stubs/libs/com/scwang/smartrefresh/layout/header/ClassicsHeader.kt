// Stand-in for SmartRefreshLayout 1.x's classic header: a line of text shown while refreshing.
package com.scwang.smartrefresh.layout.header

import android.content.Context
import android.view.Gravity
import android.widget.TextView

class ClassicsHeader(context: Context) : TextView(context) {
    init {
        text = "正在刷新"
        gravity = Gravity.CENTER
        setPadding(0, 30, 0, 30)
    }
}
