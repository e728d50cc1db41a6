// Stand-in for Banner 1.4: swipeable pages, one ImageView per item from the ImageLoader; a tap reports the page's position.
package com.youth.banner

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var loader: ImageLoader? = null
    private var listener: OnBannerListener? = null
    private val items = ArrayList<Any?>()
    private val pages = object : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun getItemPosition(obj: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = loader!!.createImageView(context, items[position])
            loader!!.displayImage(context, items[position], view)
            view.setOnClickListener { listener?.OnBannerClick(position) }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }

    fun setImageLoader(imageLoader: ImageLoader) = apply { loader = imageLoader }

    fun setOnBannerListener(listener: OnBannerListener) = apply { this.listener = listener }

    fun start() = apply { adapter = pages }

    fun update(imageUrls: List<*>) {
        items.clear()
        items.addAll(imageUrls)
        pages.notifyDataSetChanged()
    }
}
