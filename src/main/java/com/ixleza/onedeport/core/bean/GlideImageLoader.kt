/*
 * Banner image loader. Each path must be a BannerEntity, or the cast throws ClassCastException.
 * Its ad_code is bound into a plain ImageView through xUtils, which must be initialised first.
 */
package com.ixleza.onedeport.core.bean

import android.content.Context
import android.widget.ImageView

import com.youth.banner.loader.ImageLoader

import org.xutils.x

class GlideImageLoader : ImageLoader() {

    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        //具体方法内容自己去选择，次方法是为了减少banner过多的依赖第三方包，所以将这个权限开放给使用者去选择
        x.image().bind(imageView, (path as BannerEntity).ad_code)
    }

    override fun createImageView(context: Context?, path: Any?): ImageView {
        return ImageView(context)
    }
}
