/*
 * Feeds a grid or list with one cell per Goods entry, showing its image and name. getView inflates
 * item_index_one only when no recycled view is offered, caches the looked-up child views in a
 * HoldView stored as the view's tag, and rebinds both fields on every call.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.util.ImageUtil

import org.xutils.x

class GvIndexAdapter(var context: Context, var list: MutableList<Goods>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var holdView: HoldView
        // A recycled view already carries its HoldView in the tag, so findViewById runs only once
        // per inflated cell.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_index_one, null)
            holdView = HoldView(view)
            view.tag = holdView
        } else {
            view = convertView
            holdView = convertView.tag as HoldView
        }
        // The image is bound on each call, because a recycled cell still shows the previous row's
        // picture until it is replaced.
        x.image().bind(holdView.img, list.get(position).image, ImageUtil.getOptions())
        holdView.content.setText(list.get(position).name);
        return view
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    /**
     * Ids are just positions, so an item's id changes whenever entries are inserted or removed
     * before it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    class HoldView(view: View) {
        var img: ImageView = view.findViewById(R.id.iv_img)
        var content: TextView = view.findViewById(R.id.tv_content)
    }
}
