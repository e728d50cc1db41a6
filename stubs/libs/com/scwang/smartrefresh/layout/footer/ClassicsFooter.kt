// Stand-in for SmartRefreshLayout 1.x's classic footer: a line of text shown when loading more is enabled.
package com.scwang.smartrefresh.layout.footer

import android.content.Context
import android.view.Gravity
import android.widget.TextView

class ClassicsFooter(context: Context) : TextView(context) {
    init {
        text = "加载更多"
        gravity = Gravity.CENTER
        setPadding(0, 30, 0, 30)
    }
}
