// Stand-in for SmartRefreshLayout 1.x's api package: the layout interface and the default header/footer creators.
package com.scwang.smartrefresh.layout.api

import android.content.Context
import android.view.View

interface RefreshLayout {
    fun setEnableLoadMore(enabled: Boolean)
    fun finishRefresh()
}

interface DefaultRefreshHeaderCreator {
    fun createRefreshHeader(context: Context, layout: RefreshLayout): View
}

fun interface DefaultRefreshFooterCreator {
    fun createRefreshFooter(context: Context, layout: RefreshLayout): View
}
