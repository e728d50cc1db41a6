/*
 * Fills a grid of Goods cells that show an image, a name, a price, a struck-through original price
 * and an add-to-cart icon. Views are recycled through a HoldView kept in each cell's tag. Every
 * field and the click listener are rebound on each getView call. Tapping the icon opens the spec
 * dialog through DialogFragmentHelper with the FragmentManager handed in by setFM. fm stays null
 * until setFM is called, and that null is what the helper receives.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.graphics.Paint
import android.support.v4.app.FragmentManager
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.ImageUtil

import org.xutils.x

class GvIndexTwoAdapter(var context: Context, var list: MutableList<Goods>) : BaseAdapter() {
    /**
     * Read only when an icon is tapped, so whatever setFM stored last at that moment is used.
     */
    var fm: FragmentManager? = null
    fun setFM(fm: FragmentManager) {
        this.fm = fm
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var holdView: HoldView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_index_three, null)
            holdView = HoldView(view)
            view.tag = holdView
        } else {
            view = convertView
            holdView = convertView.tag as HoldView
        }
        holdView.content.setText(list.get(position).name);
        // Prices are concatenated as is after the ￥ sign, with no number formatting.
        holdView.price.setText("￥" + list.get(position).price);
        holdView.cost_price.setText("￥" + list.get(position).fales_price);
        // Strike-through is added to the paint's flags, so anti-aliasing stays on.
        var paint: TextPaint = holdView.cost_price.getPaint();
        // OR-ing the flag again on a recycled view that already has it changes nothing.
        paint.setFlags(paint.getFlags() or Paint.STRIKE_THRU_TEXT_FLAG); //删除线，文本中间  STRIKE_THRU_TEXT_FLAG
        x.image().bind(holdView.img, list.get(position).image, ImageUtil.getOptions())
        // A new listener replaces the old one on every bind, so a recycled cell's icon refers to
        // its current position rather than the row it showed before.
        holdView.iv_add_cart.setOnClickListener {
            // The item is looked up when the tap happens, so if the list changed since the bind,
            // whatever item now sits at that index is shown.
            DialogFragmentHelper.showSpecDialog(fm, list.get(position))
        }
        return view;
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    override fun getCount(): Int {
        return list.size;
    }

    class HoldView(view: View) {
        var img: ImageView = view.findViewById(R.id.iv_img)
        var iv_add_cart: ImageView = view.findViewById(R.id.iv_add_cart)
        var content: TextView = view.findViewById(R.id.tv_content)
        var price: TextView = view.findViewById(R.id.tv_price)
        var cost_price: TextView = view.findViewById(R.id.tv_cost_price)
    }
}
