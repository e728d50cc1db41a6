package com.ixleza.onedeport.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * A ListView that shows a loading footer and asks for the next page when it is scrolled to its
 * last row.
 */
class CustomListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs), AbsListView.OnScrollListener {

    private var listener: CustomListViewListener? = null
    private val footer = TextView(context)
    // Scroll offset at the last scroll event; a layout that doesn't scroll keeps it.
    private var lastOffset = 0

    init {
        footer.text = "正在加载..."
        footer.gravity = Gravity.CENTER
        footer.setPadding(0, 30, 0, 30)
        footer.visibility = View.GONE
        val box = LinearLayout(context)
        box.addView(footer, LinearLayout.LayoutParams(-1, -2))
        addFooterView(box, null, false)
        setOnScrollListener(this)
    }

    fun setOnRefreshListener(listener: CustomListViewListener) {
        this.listener = listener
    }

    fun setPage(p: Int) {
        if (p == 0) lastOffset = 0
    }

    fun hideFooterView() {
        footer.visibility = View.GONE
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (computeVerticalScrollOffset() != lastOffset) {
            lastOffset = computeVerticalScrollOffset()
            if (firstVisibleItem + visibleItemCount >= totalItemCount && footer.visibility != View.VISIBLE) {
                footer.visibility = View.VISIBLE
                listener?.onLoadingMore()
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
}
