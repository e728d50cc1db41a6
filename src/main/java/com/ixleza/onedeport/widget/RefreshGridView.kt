package com.ixleza.onedeport.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.GridView

/**
 * A GridView that asks for more when it is scrolled to its bottom row.
 */
class RefreshGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs), AbsListView.OnScrollListener {

    private var listener: OnRefreshListener? = null
    private var isLoading = false
    // Scroll offset at the last scroll event; a layout that doesn't scroll keeps it.
    private var lastOffset = 0

    init {
        setOnScrollListener(this)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun finishLoadMore() {
        isLoading = false
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (computeVerticalScrollOffset() != lastOffset) {
            lastOffset = computeVerticalScrollOffset()
            if (firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading) {
                isLoading = true
                listener?.onLoadingMore()
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
}
