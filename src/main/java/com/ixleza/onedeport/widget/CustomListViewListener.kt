/*
 * CustomListView calls onLoadingMore when a scroll comes to rest at its last row.
 */
package com.ixleza.onedeport.widget

interface CustomListViewListener {
    fun onLoadingMore()
}
