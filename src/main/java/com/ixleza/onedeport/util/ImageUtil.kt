/*
 * Holds one set of image-loading options, built on first use. It crops images to fill the view and
 * shows gray_99 while loading and when loading fails.
 */
package com.ixleza.onedeport.util

import android.widget.ImageView
import com.ixleza.onedeport.R
import org.xutils.image.ImageOptions

class ImageUtil {
    companion object {
        private val imageOptions: ImageOptions by lazy {
            ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.color.gray_99)
                .setFailureDrawableId(R.color.gray_99)
                .build()
        }

        //列表和详情绑定图片用的配置
        fun getOptions(): ImageOptions {
            return imageOptions
        }
    }
}
