package com.ixleza.onedeport.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.GridView

/**
 * A GridView that asks for more when a drag or fling comes to rest with its bottom row in view.
 */
class RefreshGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs), AbsListView.OnScrollListener {

    private var listener: OnRefreshListener? = null
    private var isLoading = false

    init {
        setOnScrollListener(this)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun finishLoadMore() {
        isLoading = false
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    // Each drag ends in one idle state, so one drag asks once; layout passes report no state.
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition >= count - 1 && !isLoading) {
            isLoading = true
            listener?.onLoadingMore()
        }
    }
}
