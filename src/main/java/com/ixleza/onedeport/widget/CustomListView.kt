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
 * A ListView that shows a loading footer and asks for the next page when a drag or fling comes to
 * rest with its last row in view.
 */
class CustomListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs), AbsListView.OnScrollListener {

    private var listener: CustomListViewListener? = null
    private val footer = TextView(context)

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

    /** Page p has arrived, so no load is pending. */
    fun setPage(p: Int) {
        hideFooterView()
    }

    fun hideFooterView() {
        footer.visibility = View.GONE
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    // Each drag ends in one idle state, so one drag asks once, whatever the list's offset was.
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition >= count - 1 && footer.visibility != View.VISIBLE) {
            footer.visibility = View.VISIBLE
            listener?.onLoadingMore()
        }
    }
}
