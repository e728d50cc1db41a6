// Stand-in for Banner 1.4's image loader: makes each page's ImageView and fills it.
package com.youth.banner.loader

import android.content.Context
import android.widget.ImageView

abstract class ImageLoader {
    abstract fun displayImage(context: Context?, path: Any?, imageView: ImageView?)

    open fun createImageView(context: Context?, path: Any?): ImageView = ImageView(context)
}
