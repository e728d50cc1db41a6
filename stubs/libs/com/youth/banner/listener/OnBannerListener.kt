// Stand-in for Banner 1.4's page tap listener.
package com.youth.banner.listener

fun interface OnBannerListener {
    fun OnBannerClick(position: Int)
}
