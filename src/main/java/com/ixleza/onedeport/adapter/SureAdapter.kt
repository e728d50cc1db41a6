/*
 * Adapts a list of Goods for a BaseAdapter-backed list, showing each item's image, name, spec,
 * price, struck-through fales_price and quantity. getView reuses convertView when one is passed
 * in, and keeps a HoldView in the view's tag so the child views are found only once per inflated
 * row. getItem returns the Goods at that position, and getItemId is simply the position.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.graphics.Paint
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

class SureAdapter(var context:Context,var list:List<Goods>) :BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view:HoldView
        val itemView:View
        // A new row is inflated only when no view is offered for reuse. Otherwise the tag must be
        // the HoldView attached in this branch, or the cast fails.
        if (convertView==null){
            itemView= LayoutInflater.from(context).inflate(R.layout.item_sure,null)
            view= HoldView(itemView)
            itemView.tag=view
        }else{
            itemView=convertView
            view= itemView.tag as HoldView
        }
        x.image().bind(view.iv_img, list.get(position).image, ImageUtil.getOptions())
        view.tv_name.text=list.get(position).name
        view.tv_spec.text=list.get(position).spec
        view.tv_price.text="￥"+list.get(position).price
        view.tv_sale.text="￥"+list.get(position).fales_price
        // Because the flag is OR'd in, applying it again to a reused row leaves the flags
        // unchanged.
        val paint = view.tv_sale.getPaint()
        // Strike-through is added to the paint's flags, so anti-aliasing stays on.
        paint.setFlags(paint.getFlags() or Paint.STRIKE_THRU_TEXT_FLAG)

        // The quantity is prefixed with "x ", so a number of 3 shows as "x 3".
        view.tv_number.text="x "+list.get(position).number
        return itemView
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int{
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Plain holder for the six child views. It is stored in the row's tag rather than extending a
     * ViewHolder type.
     */
    class HoldView{
        var iv_img: ImageView
        var tv_name:TextView
        var tv_spec:TextView
        var tv_price:TextView
        var tv_sale:TextView
        var tv_number:TextView
        constructor(view: View){
            iv_img = view.findViewById<ImageView>(R.id.iv_img)
            tv_name = view.findViewById<TextView>(R.id.tv_name)
            tv_spec = view.findViewById<TextView>(R.id.tv_spec)
            tv_price = view.findViewById<TextView>(R.id.tv_price)
            tv_sale= view.findViewById<TextView>(R.id.tv_sale)
            tv_number= view.findViewById<TextView>(R.id.tv_number)
        }
    }
}
