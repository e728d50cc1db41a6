/*
 * RefreshGridView calls onLoadingMore when its bottom row comes to rest.
 */
package com.ixleza.onedeport.widget

interface OnRefreshListener {
    fun onLoadingMore()

    fun onDownPullRefresh()
}
